package com.fr.workspace.engine.channel.http;

import com.fr.json.JSONObject;
import com.fr.third.org.apache.http.client.methods.CloseableHttpResponse;
import com.fr.third.org.apache.http.client.methods.HttpRequestBase;

import java.util.Map;

/**
 * Makes the HTTP requests of a remote workspace and reads their answers: JSON handshakes, and
 * the RPC calls on the channel.
 */
public interface WorkspaceHttpProcessor {

    HttpRequestBase handshakeRequest(String path, Map<String, String> parameters);

    JSONObject handshakeResponse(CloseableHttpResponse response);

    HttpRequestBase rpcRequest(String path, byte[] data);

    byte[] rpcResponse(CloseableHttpResponse response);
}
