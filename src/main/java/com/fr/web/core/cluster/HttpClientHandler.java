/*
 * Proxies an incoming servlet request to another node over HttpClient, then copies the answer back
 * into the servlet response. redirect builds a request with the original method and the configured
 * timeouts, copies the headers, rewrites the URL onto prefix, rebuilds the body and executes the
 * request. The caller then passes the returned HttpResponse to translateHttpResponse, which writes
 * the status, headers and body into the servlet response and consumes the entity. Form-encoded
 * bodies take a separate path, because the servlet container may already have parsed them into
 * parameters.
 */
package com.fr.web.core.cluster;

import com.fr.general.IOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.http.Header;
import com.fr.third.org.apache.http.HttpEntity;
import com.fr.third.org.apache.http.HttpEntityEnclosingRequest;
import com.fr.third.org.apache.http.HttpResponse;
import com.fr.third.org.apache.http.NameValuePair;
import com.fr.third.org.apache.http.client.HttpClient;
import com.fr.third.org.apache.http.client.config.RequestConfig;
import com.fr.third.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.fr.third.org.apache.http.client.methods.HttpRequestBase;
import com.fr.third.org.apache.http.client.methods.HttpUriRequest;
import com.fr.third.org.apache.http.entity.ByteArrayEntity;
import com.fr.third.org.apache.http.message.BasicNameValuePair;
import com.fr.third.org.apache.http.util.EntityUtils;
import com.fr.web.core.config.ClusterRedirectConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpClientHandler {


    /**
     * prefix is the target base URL, and reportRedirect picks which servlet path is stripped from
     * the incoming URI. The returned response still holds an unread entity, so it must go to
     * translateHttpResponse, which consumes it.
     */
    public HttpResponse redirect(String prefix, HttpServletRequest oldRequest, boolean reportRedirect) throws Exception {
        HttpClient client = ClusterRedirectHelper.getHttpClient();
        HttpRequestBase request = getHttpRequest(oldRequest);

        parseHttpRequest(request, prefix, oldRequest, reportRedirect);

        FineLoggerFactory.getLogger().debug("try redirect: " + request.getRequestLine());

        return client.execute(request);
    }


    public void translateHttpResponse(HttpResponse originResponse, HttpServletResponse newResponse) throws Exception {
        newResponse.setStatus(originResponse.getStatusLine().getStatusCode());

        Header[] headers = originResponse.getAllHeaders();
        for (Header header : headers) {
            // Only a Transfer-Encoding of exactly "chunked" is dropped, because the body is copied
            // whole and followed by an explicit Content-Length. Any other value is copied as it
            // is.
            if (header.getName().equalsIgnoreCase("Transfer-Encoding") && header.getValue().equals("chunked")) {
                continue;
            }
            newResponse.setHeader(header.getName(), header.getValue());
        }

        // The finally block flushes and consumes the upstream entity even if copying throws, so
        // the upstream content is never left unread.
        try {
            newResponse.setHeader("Content-Length", String.valueOf(writeOut(originResponse, newResponse)));
        } finally {
            newResponse.flushBuffer();
            EntityUtils.consume(originResponse.getEntity());
        }
    }


    /**
     * Copies the entity in 4 KiB reads and returns the total bytes written. Only the input stream
     * is closed; the servlet output stream stays open. An answer without entity (204, 304) writes
     * nothing.
     */
    private int writeOut(HttpResponse response, HttpServletResponse out) throws IOException {
        HttpEntity entity = response.getEntity();
        int gross = 0;
        if (entity == null) {
            return gross;
        }
        OutputStream outputStream = out.getOutputStream();
        try (InputStream is = entity.getContent()) {
            byte[] buf = new byte[1024 * 4];
            int n;
            while ((n = is.read(buf)) != -1) {
                gross += n;
                outputStream.write(buf, 0, n);
            }
        }

        return gross;
    }


    private HttpRequestBase getHttpRequest(HttpServletRequest oldRequest) {
        // The method name decides which request class ClusterRedirectHelper builds. Later body
        // handling checks whether that object can carry an entity.
        HttpRequestBase request = ClusterRedirectHelper.createHttpRequestBase(oldRequest.getMethod());
        request.setConfig(getRequestConfig());

        return request;
    }


    private void parseHttpRequest(HttpRequestBase newRequest, String prefix, HttpServletRequest lastRequest, boolean reportRedirect) throws Exception {
        parseHeaders(newRequest, lastRequest);
        // For a form-encoded body the query is not appended, because getParameterMap merges
        // query-string and form parameters and all of them are re-sent in the body. Reading the
        // parameters can also use up the input stream, so the raw body could not be copied
        // instead.
        if (isNeedToParseBodyUsingParameters(lastRequest)) {
            parseParams(prefix, newRequest, lastRequest, false, reportRedirect);
            parseBodyUsingParameters(newRequest, lastRequest);
        } else {
            parseParams(prefix, newRequest, lastRequest, true, reportRedirect);
            parseBody(newRequest, lastRequest);
        }

        // A non-empty DestinationNode request attribute is passed on as a header of the same name.
        String urlFlag = (String) lastRequest.getAttribute("DestinationNode");
        if (StringUtils.isNotEmpty(urlFlag)) {
            newRequest.setHeader("DestinationNode", urlFlag);
        }
    }


    private void parseParams(String prefix, HttpRequestBase newRequest, HttpServletRequest lastRequest, boolean appendQuery, boolean reportRedirect) throws Exception {
        String path = lastRequest.getRequestURI();
        String servletPath = reportRedirect ? ClusterStatusHelper.getReportServletPath() : ClusterStatusHelper.getServletPath();

        // Example: with servletPath /a/b and URI /a/b/x, path becomes /x and the URL is prefix +
        // /x. A URI outside servletPath is appended whole. getRequestURI excludes the query
        // string, which is added separately.
        if (path.startsWith(servletPath)) {
            path = path.substring(servletPath.length());
        }

        String url = prefix + path;
        if (appendQuery && lastRequest.getQueryString() != null) {
            url += "?" + lastRequest.getQueryString();
        }

        newRequest.setURI(new URI(url));
    }


    private void parseBody(HttpRequestBase newRequest, HttpServletRequest oldRequest) throws Exception {
        if (newRequest instanceof HttpEntityEnclosingRequest) {
            // The whole body is read into memory. A request whose class cannot carry an entity,
            // such as GET, forwards no body.
            byte[] contentInBytes = IOUtils.inputStream2Bytes(oldRequest.getInputStream());
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(contentInBytes);
            ((HttpEntityEnclosingRequest) newRequest).setEntity(byteArrayEntity);
        }
    }


    private void parseBodyUsingParameters(HttpRequestBase newRequest, HttpServletRequest oldRequest) throws Exception {
        List<NameValuePair> nvps = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : oldRequest.getParameterMap().entrySet()) {
            // Each value of a repeated name becomes its own pair, so a=1&a=2 is re-sent as two a
            // fields, encoded as UTF-8.
            for (String value : entry.getValue()) {
                nvps.add(new BasicNameValuePair(entry.getKey(), value));
            }
        }

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
        ((HttpEntityEnclosingRequest) newRequest).setEntity(entity);
    }


    /**
     * Copies every header except content-length and transfer-encoding. getHeader returns only the
     * first value per name, so only that value is sent.
     */
    @SuppressWarnings("unchecked")
    private void parseHeaders(HttpUriRequest newRequest, HttpServletRequest lastRequest) {
        Enumeration<String> headerNames = lastRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (!validHeaderName(headerName)) continue;
            newRequest.addHeader(headerName, lastRequest.getHeader(headerName));
        }
    }

    /**
     * HttpClient sets Content-Length (or Transfer-Encoding) from the new entity and rejects a
     * request that already carries either.
     */
    private boolean validHeaderName(String headerName) {
        // content-length头需要过滤
        return !headerName.equalsIgnoreCase("content-length") && !headerName.equalsIgnoreCase("transfer-encoding");
    }

    //有请求体并且Content-Type包含x-www-form-urlencoded时需要将parameter转化为NameValuePair对其解析，其他情况直接copy
    private boolean isNeedToParseBodyUsingParameters(HttpServletRequest httpServletRequest) {
        boolean isMediaTypeMatch = false;
        if (httpServletRequest.getContentType() != null) {
            if (httpServletRequest.getContentType().contains("x-www-form-urlencoded")) {
                isMediaTypeMatch = true;
            }
        }
        // getContentLength is -1 when the length is unknown, so a form post sent without
        // Content-Length falls to the raw-copy path.
        return httpServletRequest.getContentLength() > 0 && isMediaTypeMatch;
    }


    private RequestConfig getRequestConfig() {
        // The timeouts are read from ClusterRedirectConfig on every request, so changes there
        // apply to the next redirect.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(ClusterRedirectConfig.getInstance().getConnectionRequestTimeout())
                .setSocketTimeout(ClusterRedirectConfig.getInstance().getSocketTimeout())
                .setConnectTimeout(ClusterRedirectConfig.getInstance().getConnectionTimeout()).build();
    }
}
