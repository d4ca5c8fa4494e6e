/*
 * Carries an entry name and an optional value for the vault's read and write commands. The key
 * must be set, or its getter reports the missing field through Guards.uninitialized. The value may
 * be null, and write treats null as a request to remove the entry.
 */
package com.alrelia.vault;

import app.tauri.annotation.InvokeArg;

import unnamed.Guards;

@InvokeArg
public final class VaultArgs {
    public String key;
    private String value;

    public final String getKey() {
        String key = this.key;
        if (key != null) {
            return key;
        } else {
            // Throws because the property was never set
            Guards.uninitialized("key");
            return null;
        }
    }

    public final String getValue() {
        return this.value;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
