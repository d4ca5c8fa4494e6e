/*
 * The device and the runtime around the plugins, for the start and the tests. It builds the
 * runtime's host activity under Robolectric, creates the four plugins with it, installs the
 * AndroidKeyStore stand-in, and gives the cache dir the real file system's StatFs figures. Then
 * line() takes one line:
 *   <plugin> <command> [json]    a command call, answered "resolve <json>" or "reject <message>"
 *   page ready|done <p>|fail <m> the verification page calling its bridge; page error: a
 *                                main-frame load error; page go <url>: a main-frame navigation
 *   tap close|outside|retry      the user on the captcha dialog
 *   wait <seconds>               the main looper's clock moves on
 *   started                      the last activity started
 *   scan-result <code> [json]    the capture activity returns that result
 *   installer <status> [message] the system installer's status for the session committed last
 *   allow-installs               the user lets this app install packages
 *   lifecycle pause|resume|destroy
 *   gallery                      the MediaStore images
 * Only the host's part is played here; all logic stays in the plugins. After each line the
 * plugins' worker threads and the main looper are let finish.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.lifecycle.Lifecycle;

import app.tauri.TauriActivity;
import app.tauri.plugin.JSObject;

import com.alrelia.captcha.CaptchaPlugin;
import com.alrelia.scanner.ScannerPlugin;
import com.alrelia.updater.UpdaterPlugin;
import com.alrelia.vault.VaultPlugin;

import device.AndroidKeyStore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    /**
     * controller moves the activity through its lifecycle in lifecycle(); activity is the instance
     * the plugins are registered with and every command is invoked on.
     */
    public final ActivityController<TauriActivity> controller;
    public final TauriActivity activity;
    /**
     * Receives every answer line, whether a command result, an error, a dialog state, a started
     * intent or the gallery listing.
     */
    private final Consumer<String> out;

    public Device(Consumer<String> out) {
        this.out = out;
        // Installed before any plugin is constructed, so it is in place when the plugins below are
        // created.
        AndroidKeyStore.install();
        // setup() takes the activity through create, start and resume, so it is RESUMED when the
        // plugins are registered.
        controller = Robolectric.buildActivity(TauriActivity.class).setup();
        activity = controller.get();
        activity.register("captcha", new CaptchaPlugin(activity));
        activity.register("scanner", new ScannerPlugin(activity));
        activity.register("updater", new UpdaterPlugin(activity));
        activity.register("vault", new VaultPlugin(activity));
        // Until allow-installs, the user has not let this app install packages.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        File cache = activity.getCacheDir();
        int block = ShadowStatFs.BLOCK_SIZE;
        // The figures are whole blocks; integer division drops any remainder. For example, with a
        // block size of 4096, 10,000 free bytes become 2 free blocks.
        ShadowStatFs.registerStats(cache, (int) (cache.getTotalSpace() / block),
                (int) (cache.getFreeSpace() / block), (int) (cache.getUsableSpace() / block));
    }

    public void line(String line) {
        // The limit of 3 keeps JSON with spaces whole: "vault put {"a": 1}" splits into vault, put
        // and {"a": 1}. Missing words are passed as empty strings.
        String[] words = line.trim().split(" ", 3);
        // This snapshot lets settle wait only for threads that this line starts.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        try {
            run(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
        } catch (Exception e) {
            out.accept("error " + e);
        }
        settle(before);
        // The dialog state is printed only after lines that can change it. Once any dialog was
        // shown, this includes "dialog closed".
        if (ShadowDialog.getLatestDialog() != null && Set.of("captcha", "page", "tap", "wait").contains(words[0])) {
            out.accept(dialog());
        }
    }

    /** What the captcha dialog shows: the page it loaded last, the failure layer, or nothing. */
    private String dialog() {
        // The latest dialog may already be dismissed, which is reported before the view tree is
        // searched.
        if (!ShadowDialog.getLatestDialog().isShowing()) {
            return "dialog closed";
        }
        WebView web = web();
        // The WebView in any state other than VISIBLE is reported as the failure layer; otherwise
        // the URL shown is the last one loaded into it.
        return web.getVisibility() == View.VISIBLE ? "dialog page " + shadowOf(web).getLastLoadedUrl() : "dialog failure";
    }

    private void run(String verb, String word, String rest) throws Exception {
        switch (verb) {
            case "captcha":
            case "scanner":
            case "updater":
            case "vault":
                // An empty argument becomes an empty JSON object. A non-null result prints
                // "resolve", and anything else prints "reject" with the error, even when that
                // error is null.
                activity.invoke(verb, word, new JSObject(rest.isEmpty() ? "{}" : rest),
                        (result, error) -> out.accept(result != null ? "resolve " + result : "reject " + error));
                break;
            case "page":
                page(word, rest);
                break;
            case "tap":
                tap(word);
                break;
            case "wait":
                // idleFor moves the main looper's clock ahead and runs every task due in that
                // span. For example, "wait 5" runs tasks posted with delays of up to 5 seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(word)));
                break;
            case "started":
                started();
                break;
            case "scan-result":
                // This takes the next activity started for result. If there is none, request is
                // null, and the failure is printed as an error by line.
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                // Without JSON, the activity gets a null data intent.
                Intent data = rest.isEmpty() ? null : intentWith(new JSONObject(rest));
                shadowOf(activity).receiveResult(request.intent, Integer.parseInt(word), data);
                break;
            case "installer":
                installer(Integer.parseInt(word), rest.isEmpty() ? null : rest);
                break;
            case "allow-installs":
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "lifecycle":
                lifecycle(word);
                break;
            case "gallery":
                gallery();
                break;
            default:
                out.accept("error unknown line");
        }
    }

    private WebView web() {
        // The first WebView in the latest dialog's view tree, found depth-first.
        View web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        if (web == null) {
            throw new IllegalStateException("no verification page is open");
        }
        return (WebView) web;
    }

    private void page(String event, String argument) throws Exception {
        WebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        switch (event) {
            case "error":
                // The error is raised for the last loaded URL as a main-frame request, with a null
                // WebResourceError.
                client.onReceivedError(web, request(shadowOf(web).getLastLoadedUrl()), null);
                return;
            case "go":
                // true from shouldOverrideUrlLoading means the client keeps the WebView from
                // loading the URL.
                out.accept(client.shouldOverrideUrlLoading(web, request(argument)) ? "blocked" : "allowed");
                return;
            default:
                // The page calls its bridge on the WebView's own background thread.
                Object bridge = shadowOf(web).getJavascriptInterface("atomCaptcha");
                // ready takes no argument, while other events look up a one-string method. An
                // unknown event name throws NoSuchMethodException, which line reports as an error.
                Method method = event.equals("ready")
                        ? bridge.getClass().getMethod(event)
                        : bridge.getClass().getMethod(event, String.class);
                // This lets the method be called even when the bridge's class is not public.
                method.setAccessible(true);
                Object[] args = event.equals("ready") ? new Object[0] : new Object[] {argument};
                // An exception in this thread goes to its uncaught handler, not to the catch in
                // line.
                Thread page = new Thread(() -> {
                    try {
                        method.invoke(bridge, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                page.start();
                // Joining makes the line wait for the bridge call. settle then runs whatever the
                // call posted to the main looper.
                page.join();
        }
    }

    private void tap(String target) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        switch (target) {
            case "close":
                // The close control is matched by its content description; String.valueOf turns a
                // missing description into "null", which never matches. No match leaves find with
                // null, and the click fails as an error.
                find(decor, v -> "关闭".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
                return;
            case "retry":
                // Retry is the first Button in the tree.
                find(decor, v -> v instanceof Button).performClick();
                return;
            default:
                // Any target other than close or retry becomes an ACTION_OUTSIDE touch, a tap
                // outside the dialog window.
                ShadowDialog.getLatestDialog().dispatchTouchEvent(
                        MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        }
    }

    /**
     * Pre-order depth-first search: a view is tested before its children, and the first match
     * wins; null is returned when nothing matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // The instanceof check in the loop condition skips views that have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // A fixed main-frame GET with a gesture, no redirect and no headers; only the URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private void started() {
        // Robolectric hands out the newest first; the older ones are dropped.
        Intent last = shadowOf(activity).getNextStartedActivity();
        // The remaining intents are drained, so the next "started" shows only activities started
        // after this one.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        if (last == null) {
            out.accept("started nothing");
            return;
        }
        JSObject extras = new JSObject();
        Bundle bundle = last.getExtras();
        // Keys are sorted, so extras print in a stable order.
        for (String key : bundle == null ? Collections.<String>emptySet() : new TreeSet<>(bundle.keySet())) {
            extras.put(key, JSONObject.wrap(bundle.get(key)));
        }
        out.accept("started " + last.getAction() + " " + last.getData() + " "
                + (last.getComponent() == null ? null : last.getComponent().getClassName()) + " " + extras);
    }

    private static Intent intentWith(JSONObject extras) throws Exception {
        Intent intent = new Intent();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            // Booleans and ints keep their type, and every other value goes in as its string form:
            // {"n": 1.5} gives the extra "n" with the value "1.5".
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }

    /** The installer's status broadcast, sent to the receiver the last committed session named. */
    private void installer(int status, String message) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        Map<Integer, PackageInstaller.Session> sessions =
                ReflectionHelpers.getField(shadowOf(installer), "sessions");
        // The highest session id is taken as the latest session; with no sessions, Collections.max
        // throws, and line reports it.
        int sessionId = Collections.max(sessions.keySet());
        IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(sessions.get(sessionId)), "statusReceiver");
        Intent fillIn = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (message != null) {
            fillIn.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        }
        // For a pending user action, the broadcast carries a confirm intent for the same session,
        // which the receiver can start.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            fillIn.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId));
        }
        // The fill-in extras are added to the intent that the session's status receiver was
        // created with.
        receiver.sendIntent(activity, 0, fillIn, null, null);
    }

    private void lifecycle(String event) {
        // The state is read before the controller moves it, so destroy knows whether a pause is
        // still needed.
        Lifecycle.State state = activity.lifecycle.currentState;
        switch (event) {
            case "pause":
                controller.pause();
                return;
            case "resume":
                controller.resume();
                return;
            default:
                // A destroy from RESUMED is paused first, so the controller's steps keep their
                // order; from a paused state it goes straight to stop and destroy.
                if (state == Lifecycle.State.RESUMED) {
                    controller.pause();
                }
                controller.stop().destroy();
        }
    }

    private void gallery() throws Exception {
        String[] columns = {"_id", "_display_name", "relative_path", "is_pending"};
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Rows come in ascending _id order, and the cursor closes when the block ends.
        try (Cursor c = activity.getContentResolver().query(images, columns, null, null, "_id")) {
            out.accept("gallery " + c.getCount());
            while (c.moveToNext()) {
                long size;
                // Each row's content URI is built from its _id, and the image is read to its end.
                try (InputStream in = activity.getContentResolver().openInputStream(
                        Uri.withAppendedPath(images, c.getString(0)))) {
                    // transferTo returns the number of bytes copied, and the null stream discards
                    // them, so size is the stored length.
                    size = in.transferTo(java.io.OutputStream.nullOutputStream());
                }
                out.accept("image " + c.getString(1) + " " + c.getString(2) + " pending=" + c.getInt(3)
                        + " bytes=" + size);
            }
        }
    }

    /** Lets the worker threads that the line started, and then the main looper, finish. */
    private void settle(Set<Thread> before) {
        boolean busy = true;
        // The loop repeats while any new worker was joined. A joined thread may have posted to the
        // main looper, and that work may start more threads.
        while (busy) {
            busy = false;
            // Runs every main-looper task that is due now.
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.isAlive() && isWorker(thread)) {
                    try {
                        // The join waits at most 10 seconds; the thread is then added to before
                        // whether or not it ended, so it is never waited for twice.
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and settling stops at once.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    before.add(thread);
                    busy = true;
                }
            }
        }
    }

    /** A plugin's worker thread, not one of the platform's pool or looper threads, which live on. */
    private static boolean isWorker(Thread thread) {
        // Looper threads keep running, so joining one would always wait out the full timeout.
        if (thread instanceof HandlerThread) {
            return false;
        }
        for (StackTraceElement frame : thread.getStackTrace()) {
            // A pool thread is recognised by a ThreadPoolExecutor frame in its stack at the moment
            // of the check, such as one waiting for its next task.
            if (frame.getClassName().equals("java.util.concurrent.ThreadPoolExecutor")) {
                return false;
            }
        }
        return true;
    }
}
