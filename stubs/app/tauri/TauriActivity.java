/*
 * Stand-in for the Tauri runtime's host activity (the runtime is not served by any registry). It
 * holds the app's plugins by name, calls a @Command method by name with an Invoke as the front
 * end's invoke('plugin:<name>|<command>', args) does, rejects a command that throws with the
 * exception's message, and forwards activity results, onResume and onDestroy to every plugin.
 */
package app.tauri;

import android.content.Intent;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.HostActivity;

public class TauriActivity extends HostActivity {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void register(String name, Plugin plugin) {
        plugins.put(name, plugin);
    }

    public void invoke(String pluginName, String command, JSObject args, Invoke.Listener listener) {
        Invoke invoke = new Invoke(args, listener);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        for (Method m : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
            if (m.getName().equals(command) && m.isAnnotationPresent(Command.class)) {
                method = m;
            }
        }
        if (method == null) {
            invoke.reject("unknown command " + pluginName + "|" + command, null);
            return;
        }
        Plugin.call(method, plugin, invoke, invoke);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Plugin plugin : plugins.values()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Plugin plugin : plugins.values()) {
            plugin.onResume(this);
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.onDestroy(this);
        }
        super.onDestroy();
    }
}
