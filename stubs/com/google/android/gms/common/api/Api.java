// Stand-in for Google Play services' Api: names a service a GoogleApiClient is built with; O is the
// type of the options passed along with it (Void when it takes none).
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
