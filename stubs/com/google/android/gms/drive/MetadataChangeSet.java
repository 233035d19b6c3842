// Stand-in for the Google Drive Android API's com.google.android.gms.drive.MetadataChangeSet (+Builder):
// the metadata to set when the local Drive store creates an item or commits its contents. Builder:
// a(String) description, b(String) MIME type, c(String) title, a(key, value) custom property,
// a(Date) last-viewed-by-me date, a() build.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class MetadataChangeSet {

    /** Field name to new value. */
    final Map<String, String> fields;
    /** May be null. */
    final Date lastViewedByMe;

    MetadataChangeSet(Map<String, String> fields, Date lastViewedByMe) {
        this.fields = Collections.unmodifiableMap(new HashMap<>(fields));
        this.lastViewedByMe = lastViewedByMe;
    }

    public static final class Builder {
        private final Map<String, String> fields = new HashMap<>();
        private Date lastViewedByMe;

        public Builder a(String description) {
            fields.put(Metadata.DESCRIPTION, description);
            return this;
        }

        public Builder b(String mimeType) {
            fields.put(Metadata.MIME_TYPE, mimeType);
            return this;
        }

        public Builder c(String title) {
            fields.put(Metadata.TITLE, title);
            return this;
        }

        public Builder a(CustomPropertyKey key, String value) {
            if (key == null || value == null) {
                throw new NullPointerException("key and value must not be null");
            }
            fields.put(MetadataField.forCustomProperty(key).getName(), value);
            return this;
        }

        public Builder a(Date date) {
            lastViewedByMe = date == null ? null : new Date(date.getTime());
            return this;
        }

        public MetadataChangeSet a() {
            return new MetadataChangeSet(fields, lastViewedByMe);
        }
    }
}
