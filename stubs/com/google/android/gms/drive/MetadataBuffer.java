// Stand-in for the Google Drive Android API's com.google.android.gms.drive.MetadataBuffer: the result of
// a children query. a() = getCount, b(i) = get, A_() = release (after which it may not be read).
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public final class MetadataBuffer {

    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int a() {
        return items == null ? 0 : items.size();
    }

    public Metadata b(int index) {
        if (items == null) {
            throw new IllegalStateException("MetadataBuffer already released");
        }
        return items.get(index);
    }

    public void A_() {
        items = null;
    }
}
