package com.fr.web.core.cluster;

import com.fr.third.org.apache.http.client.HttpClient;
import com.fr.third.org.apache.http.client.methods.HttpDelete;
import com.fr.third.org.apache.http.client.methods.HttpGet;
import com.fr.third.org.apache.http.client.methods.HttpHead;
import com.fr.third.org.apache.http.client.methods.HttpOptions;
import com.fr.third.org.apache.http.client.methods.HttpPatch;
import com.fr.third.org.apache.http.client.methods.HttpPost;
import com.fr.third.org.apache.http.client.methods.HttpPut;
import com.fr.third.org.apache.http.client.methods.HttpRequestBase;
import com.fr.third.org.apache.http.client.methods.HttpTrace;
import com.fr.third.org.apache.http.impl.client.HttpClients;
import com.fr.third.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The HTTP client, with pooled connections, through which requests are forwarded to other nodes.
 */
public class ClusterRedirectHelper {

    private static final int MAX_TOTAL = 200;

    private static final HttpClient CLIENT;

    static {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        manager.setMaxTotal(MAX_TOTAL);
        manager.setDefaultMaxPerRoute(MAX_TOTAL);
        // The node's answer is copied back as it is, so redirects are not followed here.
        CLIENT = HttpClients.custom().setConnectionManager(manager).disableRedirectHandling().build();
    }

    public static HttpClient getHttpClient() {
        return CLIENT;
    }

    /**
     * An empty request of the HTTP method of that name; an unknown name gives GET.
     */
    public static HttpRequestBase createHttpRequestBase(String method) {
        switch (method.toUpperCase()) {
            case HttpPost.METHOD_NAME:
                return new HttpPost();
            case HttpPut.METHOD_NAME:
                return new HttpPut();
            case HttpDelete.METHOD_NAME:
                return new HttpDelete();
            case HttpHead.METHOD_NAME:
                return new HttpHead();
            case HttpOptions.METHOD_NAME:
                return new HttpOptions();
            case HttpPatch.METHOD_NAME:
                return new HttpPatch();
            case HttpTrace.METHOD_NAME:
                return new HttpTrace();
            default:
                return new HttpGet();
        }
    }
}
