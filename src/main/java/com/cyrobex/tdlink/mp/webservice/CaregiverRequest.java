/*
 * Holds five public strings, set by the constructor and open to change afterwards; toXml reads
 * their values at the moment it is called and returns one XML string.
 */
package com.cyrobex.tdlink.mp.webservice;

/**
 * Builds the XML body of the add-caregiver call (A0005): the group account and password, then
 * the caregiver's account, name and password.
 */
public class CaregiverRequest {

    public CaregiverRequest(String account, String password, String caregiverAccount, String caregiverName, String caregiverPassword){
        this.account = account;
        this.password = password;
        this.caregiverAccount = caregiverAccount;
        this.caregiverName = caregiverName;
        this.caregiverPassword = caregiverPassword;
    }
    public String account;
    public String password;
    public String caregiverAccount;
    public String caregiverName;
    public String caregiverPassword;

    public String toXml() {
        // No whitespace is put between the elements, so the body comes out as a single line of
        // XML.
        String xmlFmt = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<AddNewData>" +
                    "<Account>%s</Account>" +
                    "<Password>%s</Password>" +
                    "<ACaregiver>" +
                        "<Caregiver>" +
                            "<CAcct>%s</CAcct>" +
                            "<CName>%s</CName>" +
                            "<CPwd>%s</CPwd>" +
                        "</Caregiver>" +
                    "</ACaregiver>" +
                "</AddNewData>";
        // The five placeholders are filled by position, so the arguments must stay in element
        // order: Account, Password, CAcct, CName, CPwd. Each value passes through
        // AddNewDataRequest.escapeXml before it is placed.
        return String.format(xmlFmt,
                AddNewDataRequest.escapeXml(account),
                AddNewDataRequest.escapeXml(password),
                AddNewDataRequest.escapeXml(caregiverAccount),
                AddNewDataRequest.escapeXml(caregiverName),
                AddNewDataRequest.escapeXml(caregiverPassword));
    }
}
