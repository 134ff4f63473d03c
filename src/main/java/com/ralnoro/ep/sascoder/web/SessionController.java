/*
 * Keeps the Spring ApplicationContext in a static field, so code outside Spring can reach it
 * through getApplicationContext.
 */
package com.ralnoro.ep.sascoder.web;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SessionController implements ApplicationContextAware {

    private static ApplicationContext c_ApplicationContext;

    public static ApplicationContext getApplicationContext() {
        return c_ApplicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Set when Spring creates this bean; the getter returns null before that.
        c_ApplicationContext = applicationContext;
    }
}
