/*
 * Holds the dataUrl argument of the image-saving command. The getter returns the value when it was
 * set, and otherwise reports the missing field through Guards.uninitialized instead of returning
 * it.
 */
package com.alrelia.vault;

import app.tauri.annotation.InvokeArg;

import unnamed.Guards;

@InvokeArg
public final class QrArgs {
    public String dataUrl;

    public final String getDataUrl() {
        String dataUrl = this.dataUrl;
        if (dataUrl != null) {
            return dataUrl;
        } else {
            // Throws because the property was never set
            Guards.uninitialized("dataUrl");
            return null;
        }
    }

    public final void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }
}
