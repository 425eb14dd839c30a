/*
 * Wraps a command type and its data payload in a SOAP 1.2 envelope whose header carries the
 * username and password. toSoapEnvelope builds a template with six %s slots and fills them with
 * String.format.
 */
package com.cyrobex.tdlink.mp.webservice;

public class SoapRequest {
    public String username;
    public String password;
    public String cmdType;
    public String data;
    /**
     * useLegacyEndpoint is checked before useAltEndpoint, so when both are true only the first
     * branch runs.
     */
    private boolean useLegacyEndpoint;
    private boolean useAltEndpoint;

    public SoapRequest(String username, String password, String cmdType, String data, boolean useLegacyEndpoint, boolean useAltEndpoint) {
        this.username = username;
        this.password = password;
        this.cmdType = cmdType;
        this.data = data;
        this.useLegacyEndpoint = useLegacyEndpoint;
        this.useAltEndpoint = useAltEndpoint;
    }

    public String toSoapEnvelope() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n");
        sb.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n");
        sb.append("<soap12:Header>\n");
        sb.append("<sValidationSoapHeader xmlns=\"%s\">\n");
        sb.append("<Username>%s</Username>\n");
        sb.append("<Password>%s</Password>\n");
        sb.append("</sValidationSoapHeader>\n");
        sb.append("</soap12:Header>\n");
        sb.append("<soap12:Body>\n");
        sb.append("<DataInterchange xmlns=\"%s\">\n");
        sb.append("<iCMDType>%s</iCMDType>\n");
        sb.append("<iData><![CDATA[%s]]></iData>\n");
        sb.append("</DataInterchange>\n");
        sb.append("</soap12:Body>\n");
        sb.append("</soap12:Envelope>");

        // Arguments fill the slots in template order: header namespace, username, password, body
        // namespace, cmdType, data. The data sits inside a CDATA section, so any markup in it is
        // carried as text rather than parsed as XML.
        String envelope = String.format(sb.toString(), "http://www.soapservice.example/", username, password,"http://www.soapservice.example/", cmdType, data);

        if(useLegacyEndpoint){
            envelope = String.format(sb.toString(), "http://www.soapservice.example/", username, password,"http://www.soapservice.example/", cmdType, data);
        } else if(useAltEndpoint){
            envelope = String.format(sb.toString(), "http://www.soapservice.example/", username, password,"http://www.soapservice.example/", cmdType, data);
        }

        return envelope;
    }
}
