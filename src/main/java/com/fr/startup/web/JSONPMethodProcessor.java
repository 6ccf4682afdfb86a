/*
 * Spring MVC return-value handler that writes a controller result as a JSONP call. It applies to
 * methods annotated with JSONPResponseBody, or declared in a class that carries it. It marks the
 * request handled so no view is rendered, then serializes the value with Jackson and wraps it in
 * the callback name from the request.
 */
package com.fr.startup.web;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;
import com.fr.third.springframework.core.MethodParameter;
import com.fr.third.springframework.core.annotation.AnnotationUtils;
import com.fr.third.springframework.web.HttpMediaTypeNotAcceptableException;
import com.fr.third.springframework.web.context.request.NativeWebRequest;
import com.fr.third.springframework.web.context.request.ServletWebRequest;
import com.fr.third.springframework.web.method.support.HandlerMethodReturnValueHandler;
import com.fr.third.springframework.web.method.support.ModelAndViewContainer;
import com.fr.web.utils.WebUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSONPMethodProcessor implements HandlerMethodReturnValueHandler {
    public static final String CALLBACK = "callback";

    // 回调函数名只允许标识符字符
    private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][\\w$.]*");

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        // AnnotationUtils.findAnnotation also searches superclasses and interfaces, so an
        // annotated parent class enables the handler for subclass methods.
        return AnnotationUtils.findAnnotation(returnType.getContainingClass(), JSONPResponseBody.class) != null ||
                returnType.getMethodAnnotation(JSONPResponseBody.class) != null;
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws IOException, HttpMediaTypeNotAcceptableException {
        // Setting the request as handled tells Spring not to resolve a view after this handler
        // writes the body directly.
        mavContainer.setRequestHandled(true);
        handleJsonpRequest(returnValue, ((ServletWebRequest)webRequest).getRequest(), ((ServletWebRequest)webRequest).getResponse());
    }

    public void handleJsonpRequest(Object returnValue, HttpServletRequest req, HttpServletResponse res) {
        try {
            res.setContentType("text/plain;charset=UTF-8");
            ObjectMapper mapper = new ObjectMapper();
            String callbackMethod = WebUtils.getHTTPRequestParameter(req, CALLBACK);
            // A missing callback, or one that fails the identifier pattern such as "alert(1)//",
            // is replaced with "callback"; a value of "cb.done" with a map {a=1} yields
            // cb.done({"a":1}).
            if (StringUtils.isEmpty(callbackMethod) || !CALLBACK_PATTERN.matcher(callbackMethod).matches()) {
                callbackMethod = CALLBACK;//这里就不考虑没有回调函数参数的传递了
            }
            StringBuffer result = new StringBuffer();
            result.append(callbackMethod).append("(").append(mapper.writeValueAsString(returnValue)).append(")");
            PrintWriter writer = res.getWriter();
            writer.write(result.toString());
            writer.flush();
        }catch (Exception e){
            // Serialization and write errors are logged and not rethrown, so Spring sees the
            // request as handled either way.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }
}
