package com.bravotra.sdk.network;

/**
 * What an HttpRequest hears back, on the thread that sent it.
 */
public interface ResponseListener {
    void onSuccess(int statusCode);

    void onError(Exception error);
}
