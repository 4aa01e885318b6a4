// Stand-in for Google Play services' Api: a plain stand-in (not the real library). It is only the token
// type that GoogleApiClient.Builder.addApi takes (LocationServices.API); it carries a name and nothing else.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
