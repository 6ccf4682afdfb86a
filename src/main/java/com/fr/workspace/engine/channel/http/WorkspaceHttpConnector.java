/*
 * Sends remote design requests to one host under the /remote/design prefix, through a pooled
 * Apache HttpClient. The constructor builds the pool once, with either a default or a
 * custom-truststore SSL context. get and request then build a request through the shared
 * processor, execute it and require HTTP 200. JSON calls throw on empty results, while byte calls
 * fall back to an empty array.
 */
package com.fr.workspace.engine.channel.http;

import com.fr.io.utils.ResourceIOUtils;
import com.fr.json.JSONObject;
import com.fr.license.exception.RegistEditionException;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.http.HttpStatus;
import com.fr.third.org.apache.http.client.methods.CloseableHttpResponse;
import com.fr.third.org.apache.http.client.methods.HttpRequestBase;
import com.fr.third.org.apache.http.config.Registry;
import com.fr.third.org.apache.http.config.RegistryBuilder;
import com.fr.third.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.fr.third.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.fr.third.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.fr.third.org.apache.http.impl.client.CloseableHttpClient;
import com.fr.third.org.apache.http.impl.client.HttpClients;
import com.fr.third.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.fr.third.org.apache.http.ssl.SSLContexts;
import com.fr.workspace.engine.exception.WorkspaceConnectionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class WorkspaceHttpConnector {

    private static final Pattern HTTPS_PATTERN = Pattern.compile("^(?i)https(.*?)");

    private final String host;
    private final String certPath;
    private final String certSecretKey;
    private final PoolingHttpClientConnectionManager pool;

    private final WorkspaceHttpProcessor processor = WorkspaceHttpContext.getProcessor();

    public WorkspaceHttpConnector(String host, String certPath, String certSecretKey, int connectMaxTotal) throws Exception {
        this.host = host;
        this.certPath = certPath;
        this.certSecretKey = certSecretKey;
        // The pool is built here, so an unreadable certificate file or a wrong key makes
        // construction throw.
        this.pool = initConnectionPool(connectMaxTotal);
    }

    private PoolingHttpClientConnectionManager initConnectionPool(int maxTotal) throws Exception {
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(getSSLContext());
        Registry<ConnectionSocketFactory> register = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", new PlainConnectionSocketFactory())
                .build();
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(register);
        // Every request goes to the same host, so the cap is the lower of maxTotal and 20 per
        // route. That gives 2 for the probe connector and 20 for the channel connector.
        pool.setMaxTotal(maxTotal);
        pool.setDefaultMaxPerRoute(20);
        return pool;
    }

    private SSLContext getSSLContext() throws Exception {
        // A custom truststore is used only when the host is https and both the certificate path
        // and the key are non-blank.
        if (isDefaultSSL(host, certPath, certSecretKey)) {
            return SSLContexts.createDefault();
        } else {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream instream = new FileInputStream(new File(certPath))) {
                    // The secret key serves as the keystore password, and the store uses the
                    // platform's default keystore type.
                    trustStore.load(instream, certSecretKey.toCharArray());
                }
                return SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                // Rethrown after logging, so the constructor fails instead of falling back to
                // default SSL.
                throw e;
            }
        }
    }

    private boolean isDefaultSSL(String host, String certPath, String certSecretKey) {
        return StringUtils.isBlank(host) ||
                !HTTPS_PATTERN.matcher(host).matches() ||
                StringUtils.isBlank(certPath) ||
                StringUtils.isBlank(certSecretKey);
    }

    /**
     * Each call builds a fresh client over the same pool, so the connection limits hold across all
     * calls.
     */
    private CloseableHttpClient getClient() {
        return HttpClients.custom()
                .setConnectionManager(pool)
                .build();
    }

    public JSONObject get(String path) {
        return get(path, Collections.emptyMap());
    }

    public JSONObject get(String path, Map<String, String> parameters) {
        JSONObject json = JSONObject.EMPTY;
        CloseableHttpResponse response = null;
        try {
            // For example, host "H" and path "/token" give "H/remote/design/token".
            String url = host + "/remote/design" + path;
            HttpRequestBase request = processor.handshakeRequest(url, parameters);
            response = execute(request);
            json = processor.handshakeResponse(response);
        } catch (RegistEditionException | WorkspaceConnectionException e) {
            throw e;
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            // Runs on every path, including when execute threw and response is still null.
            ResourceIOUtils.close(response);
        }

        if (json.isEmpty()) {
            throw new WorkspaceConnectionException("remote design connect failure");
        }
        return json;
    }

    public byte[] request(byte[] data) {
        CloseableHttpResponse response = null;
        try {
            String url = host + "/remote/design" + "/channel";
            HttpRequestBase request = processor.rpcRequest(url, data);
            response = execute(request);
            return processor.rpcResponse(response);
        } catch (WorkspaceConnectionException e) {
            throw e;
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            ResourceIOUtils.close(response);
        }
        return new byte[0];
    }

    private CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        // The authority, such as "host:port", is captured up front for the error messages below.
        String authority = request.getURI().getAuthority();
        CloseableHttpClient client = getClient();
        try {
            CloseableHttpResponse response = client.execute(request);
            // Any status other than 200, including redirects and 204, closes the response and
            // throws with the status line.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                response.close();
                throw new WorkspaceConnectionException("Response " + response.getStatusLine().toString() + " by " + authority);
            }
            return response;
        } catch (UnknownHostException e) {
            throw new WorkspaceConnectionException("UnknownHost " + authority, e);
        }
    }

    public void close() {
        // Shuts the pool shared by every client built in getClient.
        pool.close();
    }
}
