/*
 * Holds the login and date range for a blood-pressure query and renders them as a QueryData XML
 * document.
 */
package com.cyrobex.tdlink.mp.webservice;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BpQueryRequest {

    /**
     * Preformatted date strings, set only by the constructor.
     */
    private String startDate;
    private String endDate;
    public String account;
    public String password;

    public BpQueryRequest(String account, String password, Date start, Date end){
        this.account = account;
        this.password = password;
        // Dates are fixed as yyyy/MM/dd at construction using Locale.US, so digits do not depend
        // on the device locale, and later changes to the Date objects have no effect.
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        this.startDate = sdf.format(start);
        this.endDate = sdf.format(end);
    }

    public String toXml() {
        String xmlFmt = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<QueryData>" +
                    "<Account>%s</Account>" +
                    "<Password>%s</Password>" +
                    "<QSDate>%s</QSDate>" +
                    "<QEDate>%s</QEDate>" +
                    "<QMType>%s</QMType>" +
                    "<QCase></QCase>" +
                "</QueryData>";
        // Account and password are XML-escaped; QMType is always 0 and QCase is always
        // empty.
        return String.format(xmlFmt,
                AddNewDataRequest.escapeXml(account),
                AddNewDataRequest.escapeXml(password),
                this.startDate,
                this.endDate,
                0
                );
    }
}
