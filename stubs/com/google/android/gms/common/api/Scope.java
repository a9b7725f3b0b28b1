// Stand-in for the Play services Scope: an access scope asked for at sign-in, which the stand-in's sign-in ignores.
package com.google.android.gms.common.api;

public class Scope {

    public Scope(String scopeUri) {
    }
}
