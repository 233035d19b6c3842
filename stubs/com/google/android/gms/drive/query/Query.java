// Stand-in for the Google Drive Android API's com.google.android.gms.drive.query.Query (+Builder): the
// filters of a children query, all of which a file must meet. Builder.a(Filter) adds one, a() builds.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Query {

    private final List<Filter> filters;

    Query(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    }

    /** Stand-in helper: whether the file described by metadata meets every filter. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Query" + filters;
    }

    public static final class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder a(Filter filter) {
            if (filter == null) {
                throw new NullPointerException("filter");
            }
            filters.add(filter);
            return this;
        }

        public Query a() {
            return new Query(filters);
        }
    }
}
