package com.alvafen.shared;

public final class R {
    private R() {
    }
}
