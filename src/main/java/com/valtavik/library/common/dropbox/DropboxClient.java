package com.valtavik.library.common.dropbox;

import com.dropbox.core.d;
import com.dropbox.core.v2.a_2;

public final class DropboxClient {

    private static a_2 client;

    /**
     * Later calls are ignored until clearClient runs, so a new token is used only after clearing.
     */
    public static void initClient(final String accessToken) {
        if (client == null) {
            final d config = d
                    .a("Belote-Andr")
                    .a(
                            new com.dropbox.core.http.b(com.dropbox.core.http.b.a())).a();
            client = new a_2(config, accessToken);
        }
    }

    /**
     * Throws until initClient has run.
     */
    public static a_2 getClient() {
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
