// Stand-in for the Google Drive Android API's com.google.android.gms.drive.query.Filters: builds
// equality filters. a(field, value) = eq on a searchable field (the title); a(key, value) = eq on a
// custom property.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.metadata.MetadataField;

public final class Filters {

    private Filters() {
    }

    /** Matches files whose field equals value. */
    public static <T> Filter a(MetadataField<T> field, T value) {
        return new Equals<>(field, value);
    }

    /** Matches files whose custom property key is set to value. */
    public static Filter a(CustomPropertyKey key, String value) {
        return new Equals<>(MetadataField.forCustomProperty(key), value);
    }

    private static final class Equals<T> implements Filter {
        private final MetadataField<T> field;
        private final T value;

        Equals(MetadataField<T> field, T value) {
            if (field == null || value == null) {
                throw new NullPointerException("field and value must not be null");
            }
            this.field = field;
            this.value = value;
        }

        @Override
        public boolean matches(Metadata metadata) {
            return value.equals(metadata.a(field));
        }

        @Override
        public String toString() {
            return field + "=" + value;
        }
    }
}
