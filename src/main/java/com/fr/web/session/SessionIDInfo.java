/*
 * Base session record that keeps timing, ID, print context, source and referrer. It gives empty or
 * null defaults for parameters, attributes and result objects, which subclasses may override. Its
 * nested namespace lets formula evaluation read session values. It looks in fixed session fields
 * first, then in session parameters, then in the session's own resolver. The static asNameSpace
 * methods build that namespace either from a session looked up by ID or from a given session
 * object.
 */
package com.fr.web.session;

import com.fr.config.ServerPreferenceConfig;
import com.fr.general.ComparatorUtils;
import com.fr.general.FArray;
import com.fr.intelli.record.MeasureObject;
import com.fr.intelli.record.MeasureUnit;
import com.fr.stable.print.PrintContextProvider;
import com.fr.stable.script.AbstractNameSpace;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.script.NameSpace;
import com.fr.stable.web.SessionInfo;
import com.fr.stable.web.SessionProvider;
import com.fr.stable.web.SessionSource;
import com.fr.stable.web.WebContextProvider;
import com.fr.stable.web.referrer.SessionReferrer;
import com.fr.web.core.SessionPoolManager;
import com.fr.web.core.WebContext;
import com.fr.web.print.PrintContext;

import java.util.HashMap;
import java.util.Map;

public abstract class SessionIDInfo implements SessionProvider {

    private static final long serialVersionUID = -8091442809512182023L;

    protected final long startTime = System.currentTimeMillis();

    /**
     * Zero until updateTime is first called; timeouts are measured from this last access, not from
     * startTime.
     */
    protected long lastTime;

    protected String sessionID;

    protected WebContext context;

    private PrintContextProvider printContext = new PrintContext();

    private SessionSource source = SessionSource.INTEGRATION;

    private SessionReferrer referrer;

    @Override
    public void updateTime() {
        lastTime = System.currentTimeMillis();
    }

    @Override
    public long getLastAccessTime() {
        return lastTime;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public boolean isTimeout() {
        // The elapsed time since the last access is compared strictly with the configured dead
        // time, so being exactly at the limit is not yet a timeout.
        return System.currentTimeMillis() - lastTime > ServerPreferenceConfig.getInstance().getSessionDeadTime();
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    @Override
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getRemoteAddress() {
        return context.getAddress();
    }

    @Override
    public void registerAttachmentID(String fileID) {
    }

    @Override
    public Map<String, Object> getParameterMap() {
        // Returns a new empty map on each call, so changes to the result are not kept.
        // getOriginalParameterMap delegates here, so overriding this method changes both.
        return new HashMap<String, Object>();
    }

    @Override
    public Map<String, Object> getOriginalParameterMap() {
        return this.getParameterMap();
    }

    @Override
    public Object getAttribute(String key) {
        return null;
    }

    @Override
    public void setAttribute(String key, Object value) {
    }

    @Override
    public Object durableEntity(MeasureObject measureObject, Object... parameter) {
        return null;
    }

    @Override
    public MeasureUnit measureUnit() {
        return MeasureUnit.IGNORE;
    }

    @Override
    public PrintContextProvider getPrintContext() {
        return printContext;
    }

    @Override
    public void setPrintContext(PrintContextProvider printContext) {
        this.printContext = printContext;
    }

    @Override
    public void setSource(SessionSource source) {
        this.source = source;
    }

    @Override
    public SessionSource getSource() {
        return source;
    }


    @Override
    public void setReferrer(SessionReferrer referrer) {
        this.referrer = referrer;
    }

    @Override
    public SessionReferrer getReferrer() {
        return this.referrer;
    }

    @Override
    public <T> T getOriginalObject() {
        return null;
    }

    @Override
    public <T> T getResultObject() {
        return null;
    }


    /**
     * Resolves formula variables against a single session; when that session is null, every lookup
     * yields null.
     */
    private static final class SessionIDInforNameSpace extends AbstractNameSpace {

        SessionProvider info;

        SessionIDInforNameSpace(String sessionID) {
            // The session is looked up in the pool once, at construction, and the field is never
            // reassigned afterwards.
            info = SessionPoolManager.getSessionIDInfor(sessionID, SessionProvider.class);
        }

        SessionIDInforNameSpace(SessionProvider info){
            this.info = info;
        }

        @Override
        public Object getVariable(Object varName, CalculatorProvider calculator) {

            if (info == null || varName == null) {
                return null;
            }

            // Array-valued names are never resolved here and yield null.
            if (varName instanceof FArray) {
                //如果是数组的，则直接返回
                return null;
            }

            if (varName instanceof SessionInfo) {
                return getSessionInfo((SessionInfo) varName);
            }
            String name = varName.toString();
            // The name sessionID maps to the session's ID before any parameter of that name is
            // consulted.
            if(ComparatorUtils.equals("sessionID", name)){
                return info.getSessionID();
            }

            Object parameterValue = info.getParameterValue(name);
            if(parameterValue != null){
                return parameterValue;
            }
            // The second try strips a leading $ and upper-cases the rest, so $user is looked up as
            // USER; names without $ are retried unchanged.
            if (name.startsWith("$")) {
                name = name.substring(1).toUpperCase();
            }
            parameterValue = info.getParameterValue(name);
            if(parameterValue != null){
                return parameterValue;
            }
            // Anything still unresolved goes to the session's own resolver, which receives the
            // original name object, not the stripped one.
            return info.resolveVariable(varName, calculator);
        }

        private Object getSessionInfo(SessionInfo varName) {
            switch (varName) {
                case STARTTIME:
                    return info.getStartTime();
                case REMOTEADDRESS:
                    WebContextProvider webContext = info.getWebContext();
                    // The address is null when the session has no web context.
                    return webContext == null ? null : webContext.getAddress();
                case RELATIVE_PATH:
                    return info.getRelativePath();
                case WEBTITLE:
                    return info.getWebTitle();
            }
            // SessionInfo values not handled in the switch fall back to the session ID.
            return info.getSessionID();
        }
    }

    public static NameSpace asNameSpace(String sessionID) {
        return new SessionIDInforNameSpace(sessionID);
    }

    public static NameSpace asNameSpace(SessionProvider sessionProvider) {
        return new SessionIDInforNameSpace(sessionProvider);
    }
}
