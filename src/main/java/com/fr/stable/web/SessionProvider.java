/*
 * Declares what a web session exposes to the rest of the server: its access times and timeout, its
 * id, request parameters, attributes, print context, source, referrer and web context. Since the
 * interface extends Serializable, an implementation is written out with Java serialization only
 * when everything it holds is serializable too.
 */
package com.fr.stable.web;

import com.fr.intelli.record.MeasureObject;
import com.fr.intelli.record.MeasureUnit;
import com.fr.stable.print.PrintContextProvider;
import com.fr.stable.script.CalculatorProvider;
import com.fr.stable.web.referrer.SessionReferrer;

import java.io.Serializable;
import java.util.Map;

/**
 * A session of the web layer: its times, parameters, attributes and where it came from.
 */
public interface SessionProvider extends Serializable {

    void updateTime();

    long getLastAccessTime();

    long getStartTime();

    boolean isTimeout();

    String getSessionID();

    void setSessionID(String sessionID);

    void registerAttachmentID(String fileID);

    Map<String, Object> getParameterMap();

    Map<String, Object> getOriginalParameterMap();

    Object getParameterValue(String name);

    /**
     * Takes the same arguments as NameSpace.getVariable: a variable and the calculator evaluating
     * the formula.
     */
    Object resolveVariable(Object var, CalculatorProvider calculator);

    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    Object durableEntity(MeasureObject measureObject, Object... parameter);

    MeasureUnit measureUnit();

    PrintContextProvider getPrintContext();

    void setPrintContext(PrintContextProvider printContext);

    /**
     * SessionSource has INTEGRATION as its only constant.
     */
    void setSource(SessionSource source);

    SessionSource getSource();

    void setReferrer(SessionReferrer referrer);

    SessionReferrer getReferrer();

    /**
     * The web context supplies the client's remote address through getAddress.
     */
    WebContextProvider getWebContext();

    String getRelativePath();

    String getWebTitle();

    <T> T getOriginalObject();

    <T> T getResultObject();
}
