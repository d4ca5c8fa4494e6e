/*
 * Holds the url argument of the verify command. The getter returns the value when it was set,
 * and otherwise reports the missing field through Guards.uninitialized instead of returning it.
 */
package com.alrelia.captcha;

import app.tauri.annotation.InvokeArg;

import unnamed.Guards;

@InvokeArg
public final class VerifyArgs {
    public String url;

    public final String getUrl() {
        String url = this.url;
        if (url != null) {
            return url;
        } else {
            // Throws because the property was never set
            Guards.uninitialized("url");
            return null;
        }
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
