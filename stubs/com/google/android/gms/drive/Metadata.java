// Stand-in for the Google Drive Android API's com.google.android.gms.drive.Metadata: a snapshot of one
// item of the local Drive store. a() = getDriveId, b() = getFileSize, c() = getOriginalFilename,
// d() = getTitle, a(field) = the value of a field (e.g. zzhp.x, the MIME type).
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Metadata {

    static final String TITLE = "title";
    static final String MIME_TYPE = "mimeType";
    static final String DESCRIPTION = "description";
    static final String ORIGINAL_FILENAME = "originalFilename";

    private final DriveId driveId;
    private final Map<String, String> fields;
    private final long size;

    Metadata(DriveId driveId, Map<String, String> fields, long size) {
        this.driveId = driveId;
        this.fields = Collections.unmodifiableMap(new HashMap<>(fields));
        this.size = size;
    }

    public DriveId a() {
        return driveId;
    }

    public long b() {
        return size;
    }

    public String c() {
        return fields.get(ORIGINAL_FILENAME);
    }

    public String d() {
        return fields.get(TITLE);
    }

    @SuppressWarnings("unchecked")
    public <T> T a(MetadataField<T> field) {
        return (T) fields.get(field.getName());
    }

    @Override
    public String toString() {
        return "Metadata(" + driveId + ", " + fields + ", size=" + size + ")";
    }
}
