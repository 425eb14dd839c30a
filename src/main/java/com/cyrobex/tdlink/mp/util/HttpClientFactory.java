package com.cyrobex.tdlink.mp.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Builds the HttpClient of the plain-http upload and web-service calls, with the given timeouts.
 */
public class HttpClientFactory {

    public static HttpClient createClient(HttpParams params) {
        return new DefaultHttpClient(params);
    }
}
