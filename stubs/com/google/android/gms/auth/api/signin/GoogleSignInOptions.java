// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (here, the
// scopes). f = DEFAULT_SIGN_IN; Builder.a = requestScopes, Builder.c = build (minified names used
// by the callers). The local sign-in grants every scope, so the options only carry them.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {

    /** DEFAULT_SIGN_IN: no extra scope. */
    public static final GoogleSignInOptions f = new GoogleSignInOptions(Collections.<Scope>emptySet());

    private final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = Collections.unmodifiableSet(scopes);
    }

    public static final class Builder {

        private final Set<Scope> scopes = new LinkedHashSet<Scope>();

        public Builder(GoogleSignInOptions base) {
            scopes.addAll(base.scopes);
        }

        /** requestScopes */
        public Builder a(Scope scope, Scope... more) {
            scopes.add(scope);
            Collections.addAll(scopes, more);
            return this;
        }

        /** build */
        public GoogleSignInOptions c() {
            return new GoogleSignInOptions(new LinkedHashSet<Scope>(scopes));
        }
    }
}
