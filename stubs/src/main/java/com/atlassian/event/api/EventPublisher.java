/*
 * Stand-in for the host's event bus: keeps the registered listeners and hands each published event
 * to their @EventListener and @PluginEventListener methods that take its type.
 */
package com.atlassian.event.api;

import com.atlassian.plugin.event.PluginEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventPublisher {

    private final List<Object> listeners = new ArrayList<>();
    private final List<Object> published = new ArrayList<>();

    public synchronized void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void publish(Object event) {
        List<Object> current;
        synchronized (this) {
            published.add(event);
            current = new ArrayList<>(listeners);
        }
        for (Object listener : current) {
            for (Method method : listener.getClass().getMethods()) {
                if ((method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class))
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("Listener " + method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** The events published so far, oldest first. */
    public synchronized List<Object> getPublished() {
        return new ArrayList<>(published);
    }
}
