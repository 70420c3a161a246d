// Replacement for XSnow's event bus (com.vise.xsnow.event.BusManager): register/unregister objects
// and post events to their public @Subscribe methods whose parameter type accepts the event,
// on the main thread (MAIN_THREAD, the default) or on the posting thread (SINGLE).
package com.vise.xsnow.event;

import com.vise.utils.handler.HandlerUtil;
import com.vise.xsnow.event.inner.ThreadMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BusManager {

    private static final BusManager BUS = new BusManager();

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static BusManager getBus() {
        return BUS;
    }

    public synchronized void register(Object target) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.target == target) {
                return;
            }
        }
        for (Method method : target.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterTypes().length == 1) {
                method.setAccessible(true);
                subscribers.add(new Subscriber(target, method, subscribe.threadMode()));
            }
        }
    }

    public synchronized void unregister(Object target) {
        for (Subscriber subscriber : subscribers) {
            if (subscriber.target == target) {
                subscribers.remove(subscriber);
            }
        }
    }

    public void post(Object event) {
        for (final Subscriber subscriber : subscribers) {
            if (subscriber.method.getParameterTypes()[0].isInstance(event)) {
                subscriber.deliver(event);
            }
        }
    }

    private class Subscriber {
        final Object target;
        final Method method;
        final ThreadMode mode;

        Subscriber(Object target, Method method, ThreadMode mode) {
            this.target = target;
            this.method = method;
            this.mode = mode;
        }

        void deliver(final Object event) {
            if (mode == ThreadMode.SINGLE) {
                invoke(event);
                return;
            }
            HandlerUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped when the target unregistered before the main thread got to it.
                    if (subscribers.contains(Subscriber.this)) {
                        invoke(event);
                    }
                }
            });
        }

        void invoke(Object event) {
            try {
                method.invoke(target, event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
