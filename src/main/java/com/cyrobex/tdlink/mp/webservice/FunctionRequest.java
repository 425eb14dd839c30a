/*
 * Renders an account and password into a FunctionData XML document; toXml reads the public fields
 * when called, so values assigned after construction are the ones sent.
 */
package com.cyrobex.tdlink.mp.webservice;

public class FunctionRequest {

    public FunctionRequest(String account, String password){
        this.account = account;
        this.password = password;
    }
    public String account;
    public String password;

    public String toXml() {
        String xmlFmt = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<FunctionData>" +
                    "<Account>%s</Account>" +
                    "<Password>%s</Password>" +
                "</FunctionData>";
        return String.format(xmlFmt,
                account,
                password);
    }
}
