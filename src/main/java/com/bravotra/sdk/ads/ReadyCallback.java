package com.bravotra.sdk.ads;

public interface ReadyCallback {
    void onReady();
}
