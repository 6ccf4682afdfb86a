/*
 * Turns URLs and payloads into Apache HttpClient requests and reads their responses, in two
 * shapes. Handshake calls are GETs with URL-encoded query parameters that return JSON. RPC calls
 * are POSTs that carry raw bytes and return raw bytes. Callers build a request here, execute it
 * themselves, then pass the response to the matching reader method.
 */
package com.fr.workspace.engine.channel.http;

import com.fr.general.IOUtils;
import com.fr.json.JSONObject;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.http.HttpEntity;
import com.fr.third.org.apache.http.client.methods.CloseableHttpResponse;
import com.fr.third.org.apache.http.client.methods.HttpGet;
import com.fr.third.org.apache.http.client.methods.HttpPost;
import com.fr.third.org.apache.http.client.methods.HttpRequestBase;
import com.fr.third.org.apache.http.client.utils.URIBuilder;
import com.fr.third.org.apache.http.entity.BasicHttpEntity;
import com.fr.third.org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

public class FineWorkspaceHttpProcessor extends AbstractWorkspaceHttpProcessor {

    /**
     * Asks for JSON through the accept header; the path is a full URL, not a relative one.
     */
    @Override
    public HttpRequestBase handshakeRequest(String path, Map<String, String> parameters) {
        try {
            HttpGet httpGet = new HttpGet(buildURI(path, parameters));
            httpGet.addHeader("accept", "application/json");
            return httpGet;
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            // URI problems become an unchecked RuntimeException carrying only the message, so the
            // original cause is not attached.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * A read failure is logged and returns JSONObject.EMPTY instead of throwing, leaving it to the
     * caller to treat an empty result as failure.
     */
    @Override
    public JSONObject handshakeResponse(CloseableHttpResponse response) {
        HttpEntity httpEntity = response.getEntity();
        String responseText;
        try {
            responseText = EntityUtils.toString(httpEntity);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return JSONObject.EMPTY;
        }
        return new JSONObject(responseText);
    }

    /**
     * The byte array is sent as the entity content unchanged, and no content type is set.
     */
    @Override
    public HttpRequestBase rpcRequest(String path, byte[] data) {
        try {
            HttpPost httpPost = new HttpPost(buildURI(path));
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(new ByteArrayInputStream(data));
            httpPost.setEntity(entity);
            return httpPost;
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public byte[] rpcResponse(CloseableHttpResponse response) {
        HttpEntity httpEntity = response.getEntity();
        try {
            // A read failure is logged and yields an empty array rather than an exception.
            return IOUtils.inputStream2Bytes(httpEntity.getContent());
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return new byte[0];
        }
    }

    private URI buildURI(String path) throws URISyntaxException, UnsupportedEncodingException {
        return buildURI(path, Collections.emptyMap());
    }

    /**
     * Null parameters are treated like an empty map. Each value is passed through encode before
     * addParameter, and a null value makes URLEncoder throw NullPointerException.
     */
    private URI buildURI(String path, Map<String, String> parameters) throws URISyntaxException, UnsupportedEncodingException {
        URIBuilder builder = new URIBuilder(path);
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                builder.addParameter(e.getKey(), encode(e.getValue()));
            }
        }
        return builder.build();
    }

    /**
     * Form-style UTF-8 encoding; for example, "a b" becomes "a+b".
     */
    private String encode(String data) throws UnsupportedEncodingException {
        return URLEncoder.encode(data, "UTF-8");
    }
}
