/*
 * Answers remote designers over HTTP under the controller prefix. Each GET endpoint writes a JSON
 * object with one key. The POST channel reads a binary body of three UTF strings followed by a
 * serialised invocation. The user system is looked up once, when the controller is built; without
 * one, token answers an empty string and every channel call gets 401. An authorised call runs by
 * reflection on the object the server pool holds for the method's declaring interface, and any
 * failure in decoding or running it is sent back as an error Result rather than an HTTP error.
 */
package com.fr.workspace.server;

import com.fr.json.revise.EmbedJson;
import com.fr.license.function.VT4FR;
import com.fr.log.FineLoggerFactory;
import com.fr.rpc.Invocation;
import com.fr.rpc.Result;
import com.fr.rpc.serialization.InvocationSerializer;
import com.fr.rpc.serialization.ResultSerializer;
import com.fr.serialization.Serializer;
import com.fr.serialization.SerializerHelper;
import com.fr.serialization.SerializerSummaryAdaptor;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.stereotype.Controller;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMethod;
import com.fr.web.socketio.SocketIOServerFactory;
import com.fr.workspace.WorkContext;
import com.fr.workspace.base.WorkspaceConstants;
import com.fr.workspace.engine.base.FineObjectPool;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * What a remote designer asks this server: a token for its user, the workspace version, the
 * socket server's port, whether the licence grants remote design, and the calls on the objects
 * offered to remote clients.
 */
@Controller
@RequestMapping(WorkspaceConstants.CONTROLLER_PREFIX)
public class RemoteDesignController {

    /**
     * Built once with the controller and null when no provider is on the class path, which the
     * endpoints below treat as nobody being able to sign in; only the first provider the iterator
     * yields is ever used.
     */
    private final RemoteDesignUserSystem userSystem = findUserSystem();

    @RequestMapping(value = WorkspaceConstants.CONTROLLER_TOKEN, method = RequestMethod.GET)
    public void token(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // the client encodes each value once before its URL builder encodes it again
        String userName = decode(req.getParameter(WorkspaceConstants.USERNAME));
        // A missing parameter stays null through decode, so signIn can receive a null name or
        // password; getParameter has already decoded once, so a sent "a%2520b" arrives as "a%20b"
        // and decode makes it "a b".
        String password = decode(req.getParameter(WorkspaceConstants.PASSWORD));
        // A null token, whether from a missing user system or from signIn itself, goes out as an
        // empty string, so the client gets the same answer in both cases.
        String token = userSystem == null ? null : userSystem.signIn(userName, password);
        writeJSON(res, WorkspaceConstants.RESPONSE_DATA, token == null ? StringUtils.EMPTY : token);
    }

    @RequestMapping(value = WorkspaceConstants.CONTROLLER_VERSION, method = RequestMethod.GET)
    public void version(HttpServletResponse res) throws IOException {
        writeJSON(res, WorkspaceConstants.RESPONSE_DATA, WorkContext.getVersion());
    }

    /**
     * The port of the socket server, whose /workspace namespace tells designers of each commit.
     */
    @RequestMapping(value = WorkspaceConstants.CONTROLLER_SOCKETIO_PORT, method = RequestMethod.GET)
    public void socketio(HttpServletResponse res) throws IOException {
        writeJSON(res, WorkspaceConstants.RESPONSE_DATA, SocketIOServerFactory.getSocketIOServer().getConfiguration().getPort());
    }

    @RequestMapping(value = WorkspaceConstants.VT, method = RequestMethod.GET)
    public void vt(HttpServletResponse res) throws IOException {
        // The licence is checked on every request, and a refusal is sent under the error-code key
        // instead of a false value under the data key.
        if (VT4FR.RemoteDesign.isSupport()) {
            writeJSON(res, WorkspaceConstants.RESPONSE_DATA, true);
        } else {
            writeJSON(res, WorkspaceConstants.RESPONSE_ERROR_CODE, WorkspaceConstants.NOT_SUPPORT_VT);
        }
    }

    /**
     * The body holds the caller's connection id, user name and token, then the call. A caller
     * that is not signed in gets 401; otherwise the call runs on the object offered under its
     * interface and the answer is the serialised result.
     */
    @RequestMapping(value = WorkspaceConstants.CONTROLLER_CHANNEL, method = RequestMethod.POST)
    public void channel(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The body order is fixed: the three readUTF strings, each a two-byte length followed by
        // modified UTF-8, must come before the invocation, or the invocation is read from the
        // wrong offset.
        DataInputStream in = new DataInputStream(req.getInputStream());
        String id = in.readUTF();
        String userName = in.readUTF();
        String token = in.readUTF();
        // The caller is checked before any of the invocation is deserialised; the connection id
        // only appears in the log.
        if (userSystem == null || !userSystem.isSignedIn(userName, token)) {
            FineLoggerFactory.getLogger().warn("Remote design call of connection {} refused: {} is not signed in", id, userName);
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        Serializer<Object> serializer = SerializerSummaryAdaptor.get();
        ResultSerializer resultSerializer = new ResultSerializer(serializer);
        Result result;
        try {
            // Deserialisation errors and the IllegalAccessException that invoke can throw both end
            // up here as an error Result, so the client still receives a serialised Result.
            result = invoke(new InvocationSerializer(serializer).deserialize(in));
        } catch (Exception e) {
            result = Result.error(e);
        }
        byte[] answer;
        try {
            answer = SerializerHelper.serialize(result, resultSerializer);
        } catch (Exception e) {
            // When the result cannot be serialised, for example because the return value is of a
            // type the serializer does not handle, a second error Result is sent that carries only
            // the message text; if that also fails, the exception leaves channel.
            answer = SerializerHelper.serialize(Result.error(new IllegalStateException("The result cannot be sent: " + e)), resultSerializer);
        }
        res.setContentType("application/octet-stream");
        res.setContentLength(answer.length);
        res.getOutputStream().write(answer);
    }

    private static Result invoke(Invocation invocation) throws IllegalAccessException {
        Class<?> type = invocation.getMethod().getDeclaringClass();
        // The lookup is keyed by the interface that declares the method, so a method inherited
        // from a super-interface is looked up under that super-interface, and only objects in the
        // server pool can be reached.
        Object target = FineObjectPool.getInstance().getServerPool().get(type);
        if (target == null) {
            return Result.error(new UnsupportedOperationException("No remote service " + type.getName()));
        }
        try {
            return Result.value(invocation.getMethod().invoke(target, invocation.getParams()));
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so that the client sees the exception the target method
            // threw, not the reflection wrapper around it.
            return Result.error(e.getCause());
        }
    }

    private static String decode(String value) {
        // Besides %xx escapes, URLDecoder turns '+' into a space, so "a+b%40c" becomes "a b@c".
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static void writeJSON(HttpServletResponse res, String key, Object value) throws IOException {
        res.setContentType("application/json;charset=UTF-8");
        // A single-entry map, so each GET answer is a JSON object with exactly one key.
        res.getWriter().write(EmbedJson.encode(Collections.singletonMap(key, value)));
    }

    private static RemoteDesignUserSystem findUserSystem() {
        Iterator<RemoteDesignUserSystem> systems = ServiceLoader.load(RemoteDesignUserSystem.class,
                RemoteDesignController.class.getClassLoader()).iterator();
        return systems.hasNext() ? systems.next() : null;
    }
}
