/*
 * Configures Spring MVC and registers a bean post-processor that rebuilds the request-mapping
 * adapter's return-value handler list once the adapter is initialized. The JSONPMethodProcessor
 * goes first in that list, ahead of Spring's own handlers.
 */
package com.fr.startup;

import com.fr.startup.web.JSONPMethodProcessor;
import com.fr.third.springframework.beans.factory.config.BeanPostProcessor;
import com.fr.third.springframework.context.annotation.Bean;
import com.fr.third.springframework.context.annotation.Configuration;
import com.fr.third.springframework.web.method.support.HandlerMethodReturnValueHandler;
import com.fr.third.springframework.web.servlet.config.annotation.EnableWebMvc;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spring MVC configuration of the web application.
 */
@Configuration
@EnableWebMvc
public class FineWebApplicationConfiguration {

    /**
     * Puts the JSONP handler before Spring's own return value handlers, so that maps and strings
     * of {@code @JSONPResponseBody} methods reach it too.
     */
    @Bean
    public static BeanPostProcessor jsonpReturnValueHandler() {
        // The bean method is static, so Spring can create this post-processor early without first
        // creating the configuration class, which is what lets it see the adapter as it is
        // initialized.
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if (bean instanceof RequestMappingHandlerAdapter) {
                    RequestMappingHandlerAdapter adapter = (RequestMappingHandlerAdapter) bean;
                    // Builds a new list with the JSONP processor at index 0. Spring asks the
                    // handlers in order and uses the first one that supports the return type, so
                    // one placed later could not receive maps or strings that Spring's own
                    // handlers already claim.
                    List<HandlerMethodReturnValueHandler> handlers = new ArrayList<HandlerMethodReturnValueHandler>();
                    handlers.add(new JSONPMethodProcessor());
                    handlers.addAll(adapter.getReturnValueHandlers());
                    adapter.setReturnValueHandlers(handlers);
                }
                // Every other bean is returned as it came.
                return bean;
            }
        };
    }
}
