package com.fr.web.core;

import com.fr.config.ServerPreferenceConfig;
import com.fr.stable.web.SessionProvider;
import com.fr.web.session.CheckSessionTimeOutTask;
import com.fr.web.session.ExecuteCheckSessionTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open sessions. Each one is closed once the session dead time passes without an access:
 * the check runs on a thread of its own from {@link #start()} to {@link #stop()}.
 */
public class SessionPoolManager {

    private static final Map<String, SessionProvider> SESSIONS = new ConcurrentHashMap<String, SessionProvider>();

    private static volatile ExecuteCheckSessionTask checker;

    private static volatile Thread checkThread;

    public static synchronized void start() {
        if (checkThread == null) {
            checker = new ExecuteCheckSessionTask();
            checkThread = new Thread(checker, "CheckSessionTimeOut");
            checkThread.setDaemon(true);
            checkThread.start();
        }
    }

    public static synchronized void stop() {
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
            checker = null;
        }
        SESSIONS.clear();
    }

    /**
     * Opens the session in the pool and gives its id.
     */
    public static String addSessionID(SessionProvider session) {
        SESSIONS.put(session.getSessionID(), session);
        touch(session);
        return session.getSessionID();
    }

    /**
     * The session of that id as the given type, which counts as an access; null when there is
     * none or it is of another type.
     */
    public static <T> T getSessionIDInfor(String sessionID, Class<T> type) {
        SessionProvider session = sessionID == null ? null : SESSIONS.get(sessionID);
        if (!type.isInstance(session)) {
            return null;
        }
        touch(session);
        return type.cast(session);
    }

    public static void closeSession(String sessionID) {
        SESSIONS.remove(sessionID);
    }

    private static void touch(SessionProvider session) {
        session.updateTime();
        ExecuteCheckSessionTask current = checker;
        if (current != null) {
            current.addTask(new CheckSessionTimeOutTask(session.getSessionID(), ServerPreferenceConfig.getInstance().getSessionDeadTime()));
        }
    }
}
