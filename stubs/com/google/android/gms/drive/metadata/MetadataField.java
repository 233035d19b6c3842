// Stand-in for the Google Drive Android API's com.google.android.gms.drive.metadata.MetadataField:
// names one metadata value of a Drive file (title, MIME type, a custom property). Here it is the key
// under which the local Drive store keeps that value.
package com.google.android.gms.drive.metadata;

public final class MetadataField<T> {

    private final String name;

    public MetadataField(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    /** Stand-in helper: the field that holds the value of a custom property. */
    public static MetadataField<String> forCustomProperty(CustomPropertyKey key) {
        return new MetadataField<>("customProperty:" + key.visibility + ":" + key.key);
    }

    /** Stand-in helper: the key used in the local store. */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetadataField && ((MetadataField<?>) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
