package com.fr.web.session;

import com.fr.config.ServerPreferenceConfig;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.web.WebContextProvider;
import com.fr.web.core.SessionPoolManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.File;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The session check that the session-check module runs: a session left alone for longer than the
 * session dead time is closed and recorded, one that is used in time stays open.
 */
public class SessionTimeoutTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static class TestSession extends SessionIDInfo {

        TestSession(String id) {
            setSessionID(id);
        }

        @Override
        public Object getParameterValue(String name) {
            return null;
        }

        @Override
        public Object resolveVariable(Object var, CalculatorProvider calculator) {
            return null;
        }

        @Override
        public WebContextProvider getWebContext() {
            return context;
        }

        @Override
        public String getRelativePath() {
            return null;
        }

        @Override
        public String getWebTitle() {
            return null;
        }
    }

    @Test
    public void idleSessionIsClosedUsedOneIsNot() throws Exception {
        File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) ->
                        method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        Module root = ModuleContext.parseRoot("com/fr/web/session-modules.xml");
        root.setSingleton(ServletContext.class, context);
        root.start();
        try {
            ServerPreferenceConfig.getInstance().setSessionDeadTime(400);
            TestSession idle = new TestSession("idle");
            TestSession used = new TestSession("used");
            SessionPoolManager.addSessionID(idle);
            SessionPoolManager.addSessionID(used);
            for (int i = 0; i < 12; i++) {
                Thread.sleep(100);
                assertNotNull(SessionPoolManager.getSessionIDInfor("used", TestSession.class));
            }
            assertTrue(idle.isTimeout());
            assertFalse(used.isTimeout());
            assertEquals(1, TimeoutSessionRecorder.getLifecycleEndSessions().size());
            assertEquals("idle", TimeoutSessionRecorder.getLifecycleEndSessions().get(0));
            assertNull(SessionPoolManager.getSessionIDInfor("idle", TestSession.class));
            assertNotNull(SessionPoolManager.getSessionIDInfor("used", SessionIDInfo.class));
        } finally {
            root.stop();
        }
    }
}
