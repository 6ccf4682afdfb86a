/*
 * Sends form parameters by POST and returns the reply as text. The single method builds the form
 * pairs, opens a new default client for this one request, and reads the body before it checks the
 * status.
 */
package com.fr.general.http;

import com.fr.third.org.apache.http.NameValuePair;
import com.fr.third.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.fr.third.org.apache.http.client.methods.CloseableHttpResponse;
import com.fr.third.org.apache.http.client.methods.HttpPost;
import com.fr.third.org.apache.http.impl.client.CloseableHttpClient;
import com.fr.third.org.apache.http.impl.client.HttpClients;
import com.fr.third.org.apache.http.message.BasicNameValuePair;
import com.fr.third.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP calls of the program.
 */
public class HttpToolbox {

    /**
     * Posts the parameters as a UTF-8 form and returns the response body; a status other than
     * 2xx is an IOException.
     */
    public static String post(String url, Map<String, Object> params) throws IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // A null value stays a pair with a null value instead of becoming the text "null"; any
            // other value goes through String.valueOf, so 3 is sent as "3".
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue())));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        // Both the client and the response are closed when the block ends, on return or on the
        // thrown IOException, so every call builds and discards its own client.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read in full before the status is checked; a response without an entity
            // gives null.
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return body;
        }
    }
}
