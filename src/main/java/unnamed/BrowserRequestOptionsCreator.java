/*
 * Rebuilds a BrowserPublicKeyCredentialRequestOptions from a SafeParcel-encoded Parcel.
 * createFromParcel reads the object header to find where the object ends, then reads field headers
 * up to that point. It takes field 2 as the request options, field 3 as the origin Uri and field 4
 * as the client data hash. newArray supplies the typed array that the Parcelable contract asks
 * for.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.BrowserPublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;

public final class BrowserRequestOptionsCreator implements Parcelable.Creator {
    public Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        PublicKeyCredentialRequestOptions publicKeyCredentialRequestOptions = null;
        Uri origin = null;
        byte[] clientDataHash = null;
        // Fields may arrive in any order. A field that never appears leaves its value null, and an
        // unknown id is skipped using the length in its header.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    publicKeyCredentialRequestOptions = SafeParcelReader.createParcelable(in, header, PublicKeyCredentialRequestOptions.CREATOR);
                    break;
                case 3:
                    origin = SafeParcelReader.createParcelable(in, header, Uri.CREATOR);
                    break;
                case 4:
                    clientDataHash = SafeParcelReader.createByteArray(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Throws if reading did not stop exactly at the end position taken from the header.
        SafeParcelReader.ensureAtEnd(in, end);
        return new BrowserPublicKeyCredentialRequestOptions(publicKeyCredentialRequestOptions, origin, clientDataHash);
    }


    public final Object[] newArray(int size) {
        return new BrowserPublicKeyCredentialRequestOptions[size];
    }
}
