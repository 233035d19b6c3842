// Stand-in for Google Play services' Scope: names an access scope (a URI string) asked for at
// sign-in. The local sign-in grants every scope, so it is only carried along.
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String scopeUri) {
        if (scopeUri == null || scopeUri.isEmpty()) {
            throw new IllegalArgumentException("Scope URI must not be empty");
        }
        uri = scopeUri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && uri.equals(((Scope) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
