package com.alrelia.updater;

public final class R {
    private R() {
    }
}
