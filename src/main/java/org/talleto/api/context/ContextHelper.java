package org.talleto.api.context;

import org.springframework.context.ApplicationContext;

/**
 * Gives code that Spring does not create (session resources, collectors) the beans of the
 * running context.
 */
public class ContextHelper {
    private static volatile ContextHelper instance;

    private final ApplicationContext context;

    private ContextHelper(ApplicationContext context) {
        this.context = context;
    }

    public static void bind(ApplicationContext context) {
        instance = new ContextHelper(context);
    }

    public static ContextHelper get() {
        return instance;
    }

    public <T> T beanForType(Class<T> type) {
        return context.getBean(type);
    }
}
