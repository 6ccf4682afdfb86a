/*
 * Starts the session-check modules on a temporary web root, sets a dead time of 400, registers two
 * sessions and looks up only one of them every 100 ms for about 1.2 s. The assertions that follow
 * then read the state the check left behind: the timeout flags, the recorder's list and the
 * session pool. Stopping the root module in finally keeps the started modules from outliving the
 * test.
 */
package com.fr.web.session;

import com.fr.module.TestWebApp;
import com.fr.config.ServerPreferenceConfig;
import com.fr.module.Module;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.web.WebContextProvider;
import com.fr.web.core.SessionPoolManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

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

    /**
     * Returns null or the inherited context from every abstract lookup, so a session can be built
     * from an id alone.
     */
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
            // context is not declared here, so it is the field inherited from SessionIDInfo.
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
        Module root = TestWebApp.start("com/fr/web/session-modules.xml", webapp);
        try {
            // The loop below spans about 1200 ms, well past this dead time of 400, so a session
            // left unread for the whole loop has had time to expire.
            ServerPreferenceConfig.getInstance().setSessionDeadTime(400);
            TestSession idle = new TestSession("idle");
            TestSession used = new TestSession("used");
            SessionPoolManager.addSessionID(idle);
            SessionPoolManager.addSessionID(used);
            for (int i = 0; i < 12; i++) {
                Thread.sleep(100);
                // Each lookup of "used" counts as use, so at most about 100 ms pass between
                // touches and it never goes idle for the dead time.
                assertNotNull(SessionPoolManager.getSessionIDInfor("used", TestSession.class));
            }
            assertTrue(idle.isTimeout());
            assertFalse(used.isTimeout());
            // Exactly one session is recorded as ended, and it is the idle one.
            assertEquals(1, TimeoutSessionRecorder.getLifecycleEndSessions().size());
            assertEquals("idle", TimeoutSessionRecorder.getLifecycleEndSessions().get(0));
            // The timed-out session has also been taken out of the pool.
            assertNull(SessionPoolManager.getSessionIDInfor("idle", TestSession.class));
            // A lookup by the base class SessionIDInfo finds the same session that was found by
            // TestSession.
            assertNotNull(SessionPoolManager.getSessionIDInfor("used", SessionIDInfo.class));
        } finally {
            root.stop();
        }
    }
}
