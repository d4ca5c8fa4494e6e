/*
 * Stand-in for the Tauri runtime's Invoke (the runtime is not served by any registry): one call
 * of a plugin command from the front end. c holds the call's JSON arguments and d maps them onto
 * an argument class. d(JSObject) resolves the call, c() resolves it with an empty object and
 * b(String, Exception) rejects it; each answer goes to the listener the host gave.
 */
package app.tauri.plugin;

public class Invoke {
    /** Receives each answer: a result when resolved, or the message when rejected. */
    public interface Listener {
        void answered(JSObject result, String error);
    }

    public final JSObject c;
    public final ArgMapper d = new ArgMapper();
    private final Listener listener;

    public Invoke(JSObject args, Listener listener) {
        this.c = args;
        this.listener = listener;
    }

    public void d(JSObject result) {
        listener.answered(result, null);
    }

    public void c() {
        d(new JSObject());
    }

    public void b(String message, Exception e) {
        listener.answered(null, message);
    }
}
