// Stand-in for the Google Drive Android API's com.google.android.gms.drive.metadata.CustomPropertyKey:
// the name and visibility (PUBLIC or PRIVATE) of a custom property set on a file and matched by queries.
package com.google.android.gms.drive.metadata;

public final class CustomPropertyKey {

    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;

    final String key;
    final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key must not be empty");
        }
        if (visibility != PUBLIC && visibility != PRIVATE) {
            throw new IllegalArgumentException("visibility must be PUBLIC or PRIVATE");
        }
        this.key = key;
        this.visibility = visibility;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomPropertyKey)) {
            return false;
        }
        CustomPropertyKey other = (CustomPropertyKey) o;
        return other.key.equals(key) && other.visibility == visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }

    @Override
    public String toString() {
        return "CustomPropertyKey(" + key + "," + visibility + ")";
    }
}
