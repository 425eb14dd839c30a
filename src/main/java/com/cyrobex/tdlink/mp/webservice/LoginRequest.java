/*
 * Renders an account and password as a QueryData XML document for login; the public fields are
 * read each time toXml is called, so later assignments change the output.
 */
package com.cyrobex.tdlink.mp.webservice;

public class LoginRequest {

    public LoginRequest(String account, String password){
        this.account = account;
        this.password = password;
    }
    public String account;
    public String password;

    public String toXml() {
        String xmlFmt = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<QueryData>" +
                    "<Account>%s</Account>" +
                    "<Password>%s</Password>" +
                "</QueryData>";
        // Account and password are XML-escaped before they are inserted into the document.
        return String.format(xmlFmt,
                AddNewDataRequest.escapeXml(account),
                AddNewDataRequest.escapeXml(password));
    }
}
