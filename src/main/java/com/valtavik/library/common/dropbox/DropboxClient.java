/*
 * Holds one process-wide Dropbox API client: initClient builds it from an access token, getClient
 * hands it to the transfer tasks, and clearClient drops it so that the next initClient builds a
 * new one.
 */
package com.valtavik.library.common.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public final class DropboxClient {

    private static DbxClientV2 client;

    /**
     * Does nothing if a client already exists, so a different token passed later is ignored until
     * clearClient has run.
     */
    public static void initClient(final String accessToken) {
        if (client == null) {
            final DbxRequestConfig config = DbxRequestConfig
                    .newBuilder("Belote-Andr")
                    .withHttpRequestor(
                            new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            client = new DbxClientV2(config, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        } else {
            return client;
        }
    }

    public static void clearClient() {
        client = null;

    }
}
