/*
 * Installs an APK over the running app through PackageInstaller and reports the outcome to the
 * caller, alongside commands for version info and the unknown-sources settings screen. install
 * moves the work to a new thread, where handOver checks the archive, streams it into a session,
 * records the caller and session id, and commits. The system's status broadcast reaches receiver,
 * and status either shows the user confirmation or finishes the stored call. pending, sessionId
 * and confirm are one shared state guarded by the object's lock, and settle is the only way a
 * stored call is taken out, so each call is answered once. A confirmation arriving while the
 * activity is not resumed waits in confirm until onResume.
 */
package com.alrelia.updater;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StatFs;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import androidx.core.content.IntentCompat;
import androidx.lifecycle.Lifecycle;

import unnamed.ActivityLifecycle;
import unnamed.HostActivity;
import unnamed.LifecycleActivity;
import unnamed.ReceiverApi26;
import unnamed.ReceiverApi33;

@TauriPlugin
public final class UpdaterPlugin extends Plugin {
    private final Activity activity;
    /**
     * Confirmation intent waiting for the activity to be resumed; cleared by settle, awaitStatus
     * and onResume.
     */
    private Intent confirm;
    /**
     * Used both for the receiver's filter and for the intent inside the commit's PendingIntent, so
     * the two always match.
     */
    private final String statusAction;
    private final String badPackage = "安装包校验失败，请重新下载";
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            status(intent);
        }
    };
    /**
     * Ensures receiver is registered once; onDestroy resets it.
     */
    private boolean registered;
    /**
     * -1 means no session is awaited; status ignores broadcasts carrying any other id.
     */
    private int sessionId = -1;
    /**
     * Caller to answer when the awaited session ends.
     */
    private Invoke pending;

    public UpdaterPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        this.statusAction = "com.alrelia.updater.INSTALL_STATUS";
    }

    /**
     * Runs on the worker thread started by install; any exception from the conversion to
     * InstallArgs or from handOver, including rethrown session errors, becomes a failure message
     * passed to invoke.reject.
     */
    private static final void runInstall(UpdaterPlugin updaterPlugin, Invoke invoke) {
        try {
            updaterPlugin.handOver(invoke, invoke.argMapper.map(InstallArgs.class, invoke.args));
        } catch (Exception e) {
            invoke.reject(updaterPlugin.failure(e), null);
        }
    }

    private final String failure(Exception e) {
        // Falls back to the exception's simple class name, so an IOException without a message
        // gives "安装失败：IOException".
        String message = e.getMessage();
        if (message == null) {
            message = e.getClass().getSimpleName();
        }
        return "安装失败：".concat(message);
    }

    private final JSObject answer(String status) {
        JSObject object = new JSObject();
        object.put("status", status);
        return object;
    }

    private final synchronized void status(Intent intent) {
        int session = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
        if (session != this.sessionId) {
            return;
        }
        // A missing status reads as STATUS_FAILURE and lands in the failure branch.
        int statusCode = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        switch (statusCode) {
            // Pending user action: the installer hands over a confirmation intent.
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Object obj;
                // From API 34 the typed lookup through IntentCompat is used; below it the extra is
                // read untyped and kept only if it really is an Intent, otherwise null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    obj = IntentCompat.getParcelableExtra(intent, "android.intent.extra.INTENT", Intent.class);
                } else {
                    Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.INTENT");
                    if (Intent.class.isInstance(parcelableExtra)) {
                        obj = parcelableExtra;
                    } else {
                        obj = null;
                    }
                }
                ask(session, (Intent) obj);
                return;
            }
            // Success: the app is replaced, nothing left to answer.
            case PackageInstaller.STATUS_SUCCESS:
                return;
            case PackageInstaller.STATUS_FAILURE:
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
            default: {
                // settle returns null if another path already answered this session, so the caller
                // is answered at most once; the text is the installer's message or, without one,
                // the code, e.g. status 4 with no message gives "安装失败：4".
                Invoke invoke = settle(session);
                if (invoke != null) {
                    StringBuilder sb = new StringBuilder("安装失败：");
                    Object message = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                    if (message == null) {
                        message = Integer.valueOf(statusCode);
                    }
                    invoke.reject(sb.append(message).toString(), null);
                    return;
                }
                return;
            }
            // Aborted by the user.
            case PackageInstaller.STATUS_FAILURE_ABORTED: {
                Invoke invoke = settle(session);
                if (invoke != null) {
                    invoke.resolve(answer("aborted"));
                    return;
                }
                return;
            }
        }
    }

    private final void ask(int session, Intent intent) {
        // Without a confirmation intent the install cannot go on, so the call fails with code -1.
        if (intent == null) {
            Invoke invoke = settle(session);
            if (invoke != null) {
                invoke.reject("安装失败：-1", null);
                return;
            }
            return;
        }
        // When the activity is not in front the intent is kept in confirm and opened later from
        // onResume.
        if (inFront()) {
            open(intent);
        } else {
            this.confirm = intent;
        }
    }

    private final void open(Intent intent) {
        try {
            this.activity.startActivity(intent);
        } catch (Exception e) {
            // A failed launch ends whichever session is current, since open is not given the id.
            Invoke invoke = settle(this.sessionId);
            if (invoke != null) {
                invoke.reject(failure(e), null);
            }
        }
    }

    /**
     * Matches only the current session; handing out pending and resetting all three fields under
     * the lock means the second of two competing finishers gets null.
     */
    private final synchronized Invoke settle(int session) {
        Invoke invoke;
        if (session != this.sessionId) {
            invoke = null;
        } else {
            invoke = this.pending;
            this.pending = null;
            this.sessionId = -1;
            this.confirm = null;
        }
        return invoke;
    }

    /**
     * Registers the status receiver once, until onDestroy; a call still waiting from an earlier
     * install is answered "aborted" before being replaced, so it is not left hanging.
     */
    private final synchronized void awaitStatus(Invoke invoke, int session) {
        if (!this.registered) {
            IntentFilter intentFilter = new IntentFilter(this.statusAction);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverApi33.registerReceiver(this.activity, this.receiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ReceiverApi26.registerReceiver(this.activity, this.receiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
            }
            this.registered = true;
        }
        Invoke previous = this.pending;
        if (previous != null) {
            previous.resolve(answer("aborted"));
        }
        this.pending = invoke;
        this.sessionId = session;
        this.confirm = null;
    }

    // Streams the APK into an installer session and commits it; the outcome arrives through the status broadcast.
    private final void handOver(Invoke invoke, InstallArgs installArgs) throws PackageManager.NameNotFoundException, IOException {
        PackageInfo verified;
        File file = new File(installArgs.getPath());
        // Accepted only if the archive's package name equals this app's, its version code equals
        // the requested one, and that code exceeds the installed one; e.g. installed 41, requested
        // 42, archive 42 passes, while a request of 43 or an installed 42 fails.
        PackageInfo archiveInfo = this.activity.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        if (archiveInfo == null || !Objects.equals(archiveInfo.packageName, this.activity.getPackageName())) {
            verified = null;
        } else {
            if (archiveInfo.getLongVersionCode() == installArgs.getVersionCode() && archiveInfo.getLongVersionCode() > installed().getLongVersionCode()) {
                verified = archiveInfo;
            } else {
                verified = null;
            }
        }
        if (verified == null) {
            invoke.reject(this.badPackage, null);
        } else if (!this.activity.getPackageManager().canRequestPackageInstalls()) {
            invoke.resolve(answer("needs_permission"));
        } else {
            PackageInstaller packageInstaller = this.activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The file length serves as the size both for the session and for openWrite below.
            sessionParams.setSize(file.length());
            int newSession = packageInstaller.createSession(sessionParams);
            PackageInstaller.Session session;
            try {
                // If opening fails, the fresh session is abandoned and the error goes up to
                // runInstall.
                session = packageInstaller.openSession(newSession);
            } catch (Exception e) {
                try {
                    packageInstaller.abandonSession(newSession);
                } catch (Throwable ignored) {
                }
                throw e;
            }
            try {
                // Copies the file in 8192-byte chunks until read returns -1, then fsync flushes
                // the written data before the stream closes.
                try (OutputStream outputStream = session.openWrite("base.apk", 0, file.length())) {
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                            outputStream.write(buffer, 0, read);
                        }
                    }
                    session.fsync(outputStream);
                }
                // Recording the caller and session before commit matters: the status broadcast may
                // arrive right after commit, and status would drop it while sessionId still held
                // another value.
                awaitStatus(invoke, newSession);
                session.commit(statusSender(newSession));
            } catch (Exception e) {
                // Drops this session's pending entry so runInstall's error is the only answer,
                // then abandons the session; close runs on every path.
                settle(newSession);
                try {
                    session.abandon();
                } catch (Throwable ignored) {
                }
                throw e;
            } finally {
                session.close();
            }
        }
    }

    private final IntentSender statusSender(int session) {
        // setPackage keeps the broadcast inside this app; using the session id as request code
        // gives each session its own PendingIntent, and from API 31 one more flag is added.
        Intent intent = new Intent(this.statusAction).setPackage(this.activity.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(this.activity, session, intent, flags).getIntentSender();
    }

    // True while the host activity is at least resumed.
    private final boolean inFront() {
        LifecycleActivity lifecycleHost;
        // An activity that is not a HostActivity, or whose lifecycle is null, counts as not in
        // front, so the confirmation is held for onResume.
        if (this.activity instanceof HostActivity) {
            lifecycleHost = (HostActivity) this.activity;
        } else {
            lifecycleHost = null;
        }
        if (lifecycleHost == null) {
            return false;
        }
        ActivityLifecycle lifecycle = lifecycleHost.lifecycle;
        if (lifecycle == null || lifecycle.currentState.compareTo(Lifecycle.State.RESUMED) < 0) {
            return false;
        }
        return true;
    }

    private final PackageInfo installed() throws PackageManager.NameNotFoundException {
        // Reads this app's own installed package; handOver compares the archive's version code
        // against it.
        return this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
    }

    @Command
    public final void info(Invoke invoke) throws PackageManager.NameNotFoundException {
        PackageInfo installed = installed();
        JSObject object = new JSObject();
        // A null versionName is sent as an empty string; free_bytes is the space available on the
        // cache directory's filesystem.
        object.put("version_name", installed.versionName == null ? "" : installed.versionName);
        object.put("version_code", installed.getLongVersionCode());
        object.put("cache_dir", this.activity.getCacheDir().getAbsolutePath());
        object.put("free_bytes", new StatFs(this.activity.getCacheDir().getPath()).getAvailableBytes());
        invoke.resolve(object);
    }

    @Command
    public final void install(Invoke invoke) {
        // Copy and commit run off the calling thread; the answer comes later from runInstall or
        // from status.
        new Thread(() -> runInstall(this, invoke)).start();
    }

    @Command
    public final void openSettings(Invoke invoke) {
        try {
            // Opens the unknown-sources page for this package only; success means the screen was
            // started, not that permission was granted.
            Intent action = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.activity.getPackageName()));
            this.activity.startActivity(action);
            invoke.resolve(new JSObject());
        } catch (Exception e) {
            invoke.reject("无法打开设置，请在系统设置里允许阿童木安装未知应用", null);
        }
    }

    @Override
    public void onResume(HostActivity lifecycleActivity) {
        // Takes and clears confirm under the lock, so a held confirmation is launched only once.
        synchronized (this) {
            Intent pendingConfirm = this.confirm;
            if (pendingConfirm != null) {
                this.confirm = null;
                open(pendingConfirm);
            }
        }
    }

    @Override
    public void onDestroy(HostActivity lifecycleActivity) {
        synchronized (this) {
            // Unregisters at most once and clears the flag, so a later install registers again;
            // unregister errors are ignored.
            if (this.registered) {
                this.registered = false;
                try {
                    this.activity.unregisterReceiver(this.receiver);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
