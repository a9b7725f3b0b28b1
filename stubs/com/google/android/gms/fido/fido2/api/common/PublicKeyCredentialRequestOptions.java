// Stand-in for the FIDO2 library's request options; here it carries the challenge only.
package com.google.android.gms.fido.fido2.api.common;

import android.os.Parcel;
import android.os.Parcelable;

public class PublicKeyCredentialRequestOptions implements Parcelable {
    public static final Parcelable.Creator<PublicKeyCredentialRequestOptions> CREATOR =
            new Parcelable.Creator<PublicKeyCredentialRequestOptions>() {
                @Override
                public PublicKeyCredentialRequestOptions createFromParcel(Parcel in) {
                    return new PublicKeyCredentialRequestOptions(in.createByteArray());
                }

                @Override
                public PublicKeyCredentialRequestOptions[] newArray(int size) {
                    return new PublicKeyCredentialRequestOptions[size];
                }
            };

    private final byte[] challenge;

    public PublicKeyCredentialRequestOptions(byte[] challenge) {
        this.challenge = challenge;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only the challenge; the Play services class also parcels the timeout, relying
        // party id and allowed credentials.
        out.writeByteArray(challenge);
    }
}
