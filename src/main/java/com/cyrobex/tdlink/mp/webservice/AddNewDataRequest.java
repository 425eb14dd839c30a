/*
 * Builds the XML body of an AddNewData request for one patient case. The constructor only copies
 * its arguments into fields. buildAddNewDataXml then lays out a template whose %s slots are filled
 * in one String.format call with the XML-escaped fields, so the order of placeholders in the
 * template and the order of arguments in that call must stay in step. The optional PSAID and
 * PDiaType elements change the template, and the two format calls differ only by the trailing
 * diaType argument.
 */
package com.cyrobex.tdlink.mp.webservice;

import android.text.TextUtils;

public class AddNewDataRequest {
    public String account;
    public String password;
    public String patientId;
    public String patientAccount;
    public String patientPassword;
    public String birthday;
    public String sex;
    public String email;
    public String height;
    public String getUpTime;
    public String breakfastTime;
    public String lunchTime;
    public String dinnerTime;
    public String sleepTime;
    public String firstName;
    public String lastName;
    public String diaType;
    /**
     * When true, the PDiaType element is left out of the XML and diaType is never used.
     */
    private boolean noDiaType;

    public AddNewDataRequest(String account, String password, String patientId, String patientAccount, String patientPassword, String birthday, String sex,
                             String email, String height, String getUpTime, String breakfastTime, String lunchTime, String dinnerTime, String sleepTime, String firstName, String lastName, String diaType, boolean isDuplicated, boolean isHighFrequency, boolean noDiaType) {
        this.account = account;
        this.password = password;
        this.patientId = patientId;
        this.patientAccount = patientAccount;
        this.patientPassword = patientPassword;
        this.birthday = birthday;
        this.sex = sex;
        this.email = email;
        this.height = height;
        this.getUpTime = getUpTime;
        this.breakfastTime = breakfastTime;
        this.lunchTime = lunchTime;
        this.dinnerTime = dinnerTime;
        this.sleepTime = sleepTime;
        this.firstName = firstName;
        this.lastName = lastName;
        this.diaType = diaType;
        this.noDiaType = noDiaType;
    }

    /**
     * An empty or null psaId leaves out the PSAID element; every other element value comes from
     * the fields set by the constructor.
     */
    public String buildAddNewDataXml(String psaId) {
        String ret;
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        request.append("<AddNewData>");
        request.append("<Account>%s</Account>");
        request.append("<Password>%s</Password>");
        request.append("<ACase>");
        request.append("<Case>");
        request.append("<PID>%s</PID>");
        request.append("<PAcct>%s</PAcct>");
        request.append("<PPwd>%s</PPwd>");
        if (!TextUtils.isEmpty(psaId)) {
            // psaId is written into the template itself, which String.format later runs over, so
            // each % is doubled to survive it; for example "a%b" goes into the template as "a%%b"
            // and comes out as "a%b". Field values are passed as format arguments and need no
            // doubling.
            request.append(String.format("<PSAID>%s</PSAID>", escapeXml(psaId).replace("%", "%%")));
        }
        request.append("<PTZ></PTZ>");
        request.append("<PName></PName>");
        request.append("<PFName>%s</PFName>");
        request.append("<PLName>%s</PLName>");
        request.append("<PBirthday>%s</PBirthday>");
        request.append("<PSex>%s</PSex>");
        request.append("<PHeight>%s</PHeight>");
        request.append("<PWeight></PWeight>");
        request.append("<PTel1></PTel1>");
        request.append("<PTel2></PTel2>");
        request.append("<PEMail>%s</PEMail>");
        request.append("<PTGetUp>%s</PTGetUp>");
        request.append("<PTBreakfast>%s</PTBreakfast>");
        request.append("<PTLunch>%s</PTLunch>");
        request.append("<PTDinner>%s</PTDinner>");
        request.append("<PTSleep>%s</PTSleep>");
        request.append("<PAddr></PAddr>");
        if (!noDiaType) {
            // The literal 0 sits before the value, so a diaType of "2" is sent as "02".
            request.append("<PDiaType DTNote=\"\">0%s</PDiaType>");
        }
        request.append("<PRaceNo RaceNote=\"\"></PRaceNo>");
        request.append("</Case>");
        request.append("</ACase>");
        request.append("</AddNewData>");
        if (!noDiaType) {
            // Sixteen placeholders plus the PDiaType one make seventeen arguments here; the else
            // branch passes sixteen because its template has no PDiaType slot.
            ret = String.format(request.toString(), escapeXml(account), escapeXml(password), escapeXml(patientId), escapeXml(patientAccount), escapeXml(patientPassword), escapeXml(firstName), escapeXml(lastName), escapeXml(birthday), escapeXml(sex), escapeXml(height), escapeXml(email), escapeXml(getUpTime), escapeXml(breakfastTime), escapeXml(lunchTime), escapeXml(dinnerTime), escapeXml(sleepTime), escapeXml(diaType));
        } else {
            ret = String.format(request.toString(), escapeXml(account), escapeXml(password), escapeXml(patientId), escapeXml(patientAccount), escapeXml(patientPassword), escapeXml(firstName), escapeXml(lastName), escapeXml(birthday), escapeXml(sex), escapeXml(height), escapeXml(email), escapeXml(getUpTime), escapeXml(breakfastTime), escapeXml(lunchTime), escapeXml(dinnerTime), escapeXml(sleepTime));
        }
        return ret;
    }

    /**
     * Escapes the XML special characters through Android's htmlEncode. Null is returned as null,
     * which String.format then prints as the text "null".
     */
    static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
