// Stand-in for the FIDO2 library's browser request options: the request options, the origin and the client-data hash.
package com.google.android.gms.fido.fido2.api.common;

import android.net.Uri;

/**
 * Not Parcelable in this stub, unlike the Play services class, which can be written to a Parcel.
 */
public class BrowserPublicKeyCredentialRequestOptions {
    private final PublicKeyCredentialRequestOptions publicKeyCredentialRequestOptions;
    private final Uri origin;
    private final byte[] clientDataHash;

    public BrowserPublicKeyCredentialRequestOptions(PublicKeyCredentialRequestOptions publicKeyCredentialRequestOptions,
                                                    Uri origin, byte[] clientDataHash) {
        this.publicKeyCredentialRequestOptions = publicKeyCredentialRequestOptions;
        this.origin = origin;
        this.clientDataHash = clientDataHash;
    }

    public PublicKeyCredentialRequestOptions getPublicKeyCredentialRequestOptions() {
        return publicKeyCredentialRequestOptions;
    }

    public Uri getOrigin() {
        return origin;
    }

    public byte[] getClientDataHash() {
        return clientDataHash;
    }
}
