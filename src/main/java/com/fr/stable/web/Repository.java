/*
 * Declares what request-scoped code can ask of its web context: the browser, device, servlet
 * request and its parameters, session, localized text, a calculator, resolution, report
 * parameters, and a font scale it can read and change.
 */
package com.fr.stable.web;

import com.fr.common.annotations.Open;
import com.fr.stable.script.CalculatorProvider;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@Open
public interface Repository {
    BrowserProvider getBrowser();

    String checkoutObject(Object object, String name);

    String getServletURL();

    String getSessionID();

    HttpServletRequest getHttpServletRequest();

    String getHTTPRequestParameter(String parameterName);

    String i18n(String key);

    CalculatorProvider getCalculator();

    int getResolution();

    Map<String,Object> getReportParameterMap();

    Device getDevice();

    double getFontScale();

    void setFontScale(double fontScale);
}
