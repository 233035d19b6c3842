// Stand-in for the Google Drive Android API's com.google.android.gms.drive.query.SearchableField: the
// fields a query can filter on. The app uses only a, the title.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataField;

public final class SearchableField {

    /** The title of a file or folder. */
    public static final MetadataField<String> a = new MetadataField<>("title");

    private SearchableField() {
    }
}
