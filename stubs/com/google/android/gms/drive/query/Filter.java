// Stand-in for the Google Drive Android API's com.google.android.gms.drive.query.Filter: one condition
// of a Query. Here it is tested directly against the metadata kept by the local Drive store.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    /** Stand-in helper: whether the file described by metadata meets this condition. */
    boolean matches(Metadata metadata);
}
