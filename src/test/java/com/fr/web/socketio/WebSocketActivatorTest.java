package com.fr.web.socketio;

import com.fr.module.Activator;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.module.extension.Prepare;
import com.fr.web.WebSocketConfig;
import io.socket.client.IO;
import io.socket.client.Socket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The socket server that the websocket module starts: a socket.io client reaches an event that a
 * module registered and gets the server's answer.
 */
public class WebSocketActivatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int port;

    /**
     * A module that registers an echo event in the system namespace and moves the server to a free port.
     */
    public static class EchoActivator extends Activator implements Prepare {

        @Override
        public void prepare() {
            addMutable(EventKey.KEY, EventHolder.build("echo", String.class,
                    (client, data, ack) -> client.sendEvent("echo", "server:" + data)));
        }

        @Override
        public void start() {
            WebSocketConfig.getInstance().setPort(port);
        }

        @Override
        public void stop() {
        }
    }

    @Test
    public void clientGetsEventFromServer() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) ->
                        method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        Module root = ModuleContext.parseRoot("com/fr/web/websocket-modules.xml");
        root.setSingleton(ServletContext.class, context);
        root.start();
        Socket socket = IO.socket("http://127.0.0.1:" + port + WebSocketConstants.SYSTEM_NAMESPACE);
        try {
            BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
            socket.on("echo", args -> answers.offer(args[0]));
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("echo", "hello"));
            socket.connect();
            assertEquals("server:hello", answers.poll(20, TimeUnit.SECONDS));
        } finally {
            socket.close();
            root.stop();
        }
    }
}
