package com.alrelia.vault;

public final class R {
    private R() {}
}
