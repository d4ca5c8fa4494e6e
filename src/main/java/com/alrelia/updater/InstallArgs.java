/*
 * Holds the install command's arguments, the APK path and the version code the caller expects,
 * which UpdaterPlugin compares against the archive and the installed app.
 */
package com.alrelia.updater;

import app.tauri.annotation.InvokeArg;

import unnamed.Guards;

@InvokeArg
public final class InstallArgs {
    public String path;
    private long versionCode;

    public final String getPath() {
        String path = this.path;
        if (path != null) {
            return path;
        }
        // Fails because the path was never set.
        Guards.uninitialized("path");
        return null;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final long getVersionCode() {
        return this.versionCode;
    }

    public final void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }
}
