/*
 * Delivers UI notices to the listeners the app registers, each to those of the notice's type.
 */
package com.talvotra.api;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class NotifyUI {
    private static final NotifyUI INSTANCE = new NotifyUI();
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    private NotifyUI() {
    }

    public static NotifyUI getInstance() {
        return INSTANCE;
    }

    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /**
     * The listener type is the type argument of the UIListener subclass, e.g. MessageListener.
     */
    @SuppressWarnings("unchecked")
    public <T> void notify(UIListener<T> uiListener) {
        Type type = ((ParameterizedType) uiListener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        Class<?> listenerType = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        for (Object listener : listeners) {
            if (listenerType.isInstance(listener)) uiListener.onNotify((T) listener);
        }
    }
}
