/*
 * Builds a SafeParcel-style stream by hand and reads it back with BrowserRequestOptionsCreator.
 * begin writes a header and a zero size placeholder, and end fills in the size once the field's
 * bytes are known, so the fields nest inside the object's header.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.fido2.api.common.BrowserPublicKeyCredentialRequestOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserRequestOptionsCreatorTest {

    /**
     * The header's lower half is the id. The returned position, just past the placeholder, is what
     * end takes.
     */
    private static int begin(Parcel p, int id) {
        p.writeInt(0xFFFF0000 | id);
        p.writeInt(0);
        return p.dataPosition();
    }

    private static void end(Parcel p, int start) {
        int end = p.dataPosition();
        // Steps back 4 bytes to the placeholder and stores the byte count since start, then
        // returns to the end. For example, a start of 8 and an end of 40 store 32.
        p.setDataPosition(start - 4);
        p.writeInt(end - start);
        p.setDataPosition(end);
    }

    @Test
    public void readsKnownFieldsSkipsUnknownOnesAndChecksTheEnd() {
        Parcel p = Parcel.obtain();
        int object = begin(p, 0x4F45);
        int field = begin(p, 2);
        new PublicKeyCredentialRequestOptions(new byte[]{1, 2}).writeToParcel(p, 0);
        end(p, field);
        // Field 9 has no reader, so the creator must skip it by its stored size to reach field 3.
        field = begin(p, 9);
        p.writeString("ignored");
        end(p, field);
        field = begin(p, 3);
        Uri.writeToParcel(p, Uri.parse("https://example.org"));
        end(p, field);
        end(p, object);
        p.setDataPosition(0);

        BrowserPublicKeyCredentialRequestOptions options =
                (BrowserPublicKeyCredentialRequestOptions) new BrowserRequestOptionsCreator().createFromParcel(p);

        assertArrayEquals(new byte[]{1, 2}, options.getPublicKeyCredentialRequestOptions().getChallenge());
        assertEquals(Uri.parse("https://example.org"), options.getOrigin());
        // No client data hash field was written, so it reads as null.
        assertNull(options.getClientDataHash());
        assertEquals(4, new BrowserRequestOptionsCreator().newArray(4).length);
        p.recycle();
    }

    @Test(expected = SafeParcelReader.ParseException.class)
    public void refusesAParcelThatIsNotAnObject() {
        Parcel p = Parcel.obtain();
        // The first header's lower half is 2, not the object id that begin writes, so parsing
        // fails at once.
        p.writeInt(0x00040002);
        p.writeInt(7);
        p.setDataPosition(0);
        new BrowserRequestOptionsCreator().createFromParcel(p);
    }
}
