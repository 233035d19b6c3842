// Stand-in for Google Play services' PlusShare (Google+ sharing): its Builder fills one
// ACTION_SEND intent addressed to the Google+ app. getIntent() returns that same intent, so
// setters called after it still change it (the caller sets the type and stream afterwards).
// a(String) = setType, a(Uri) = addStream (minified names used by the caller).
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public final class PlusShare {

    private static final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";

    private PlusShare() {
    }

    public static class Builder {

        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private final ArrayList<Uri> streams = new ArrayList<Uri>();

        public Builder(Activity launchingActivity) {
            intent.setPackage(GOOGLE_PLUS_PACKAGE);
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        /** setType */
        public Builder a(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        /** addStream: one stream goes in EXTRA_STREAM, more turn the intent into ACTION_SEND_MULTIPLE. */
        public Builder a(Uri streamUri) {
            streams.add(streamUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (streams.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(streams));
            }
            return this;
        }

        /** The builder's intent; plain text unless a type has been set. */
        public Intent getIntent() {
            if (intent.getType() == null) {
                intent.setType(streams.isEmpty() ? "text/plain" : "image/*");
            }
            return intent;
        }
    }
}
