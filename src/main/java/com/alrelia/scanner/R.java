package com.alrelia.scanner;

public final class R {
    private R() {
    }
}
