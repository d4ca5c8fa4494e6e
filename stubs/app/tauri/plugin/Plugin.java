/*
 * Stand-in for the Tauri runtime's Plugin base class (the runtime is not served by any
 * registry). A plugin is created with the app's activity. startActivityForResult starts an
 * activity and routes its result to the plugin's @ActivityCallback method of the given name as
 * (Invoke, ActivityResult). onResume and onDestroy are called on those lifecycle events of the
 * activity.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import app.tauri.annotation.ActivityCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityResult;
import unnamed.HostActivity;

public abstract class Plugin {
    private static final AtomicInteger requestCodes = new AtomicInteger(1000);

    private final Activity host;
    private final Map<Integer, Object[]> waiting = new HashMap<>();

    public Plugin(Activity activity) {
        this.host = activity;
    }

    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        int requestCode = requestCodes.incrementAndGet();
        waiting.put(requestCode, new Object[] {invoke, callbackName});
        host.startActivityForResult(intent, requestCode);
    }

    /** Hands an activity result to the callback waiting for requestCode, if this plugin has one. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] callback = waiting.remove(requestCode);
        if (callback == null) {
            return;
        }
        Invoke invoke = (Invoke) callback[0];
        Method method;
        try {
            method = getClass().getMethod((String) callback[1], Invoke.class, ActivityResult.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(ActivityCallback.class)) {
            invoke.reject("no @ActivityCallback " + callback[1], null);
            return;
        }
        call(method, this, invoke, invoke, new ActivityResult(resultCode, data));
    }

    /**
     * Calls a plugin's command or callback method; a method that throws rejects invoke with the
     * exception's message, or its class name when it has none, as the runtime does.
     */
    public static void call(Method method, Plugin plugin, Invoke invoke, Object... args) {
        try {
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            invoke.reject(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName(), null);
        } catch (IllegalAccessException e) {
            invoke.reject(e.getMessage(), e);
        }
    }

    public void onResume(HostActivity activity) {
    }

    public void onDestroy(HostActivity activity) {
    }
}
