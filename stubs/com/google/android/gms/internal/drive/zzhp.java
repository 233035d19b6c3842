// Stand-in for com.google.android.gms.internal.drive.zzhp, an internal holder of the Drive Android
// API's metadata fields. The app reads only x, the MIME type, through Metadata.a(zzhp.x).
package com.google.android.gms.internal.drive;

import com.google.android.gms.drive.metadata.MetadataField;

public final class zzhp {

    /** The MIME type of a file or folder. */
    public static final MetadataField<String> x = new MetadataField<>("mimeType");

    private zzhp() {
    }
}
