/*
 * Top-level helpers of the captcha plugin.
 */
package com.alrelia.captcha;

import android.net.Uri;

public final class CaptchaPluginKt {
    private CaptchaPluginKt() {
    }

    /**
     * The origin of a URL as scheme://host, with :port when the URL names one; null when the URL
     * has no scheme or no host.
     */
    public static String originOf(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        return uri.getPort() == -1 ? scheme + "://" + host : scheme + "://" + host + ":" + uri.getPort();
    }
}
