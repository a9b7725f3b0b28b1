// Stand-in for the Google auth library's service-account credentials: reads the account file and makes a local
// access token from it; nothing is signed or sent.
package unnamed;

import android.util.Base64;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

public class GoogleCredentials {
    private final JSONObject account;
    private final Collection<String> scopes;
    private AccessToken accessToken;

    private GoogleCredentials(JSONObject account, Collection<String> scopes) {
        this.account = account;
        this.scopes = scopes;
    }

    /** The credentials of a service-account JSON file. */
    public static GoogleCredentials fromStream(InputStream in) throws IOException {
        try {
            JSONObject account = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!"service_account".equals(account.optString("type"))) {
                throw new IOException("Il file non descrive un service account");
            }
            return new GoogleCredentials(account, Collections.emptyList());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    public GoogleCredentials createScoped(Collection<String> scopes) {
        return new GoogleCredentials(account, scopes);
    }

    /** Makes a new token from the account's e-mail, its scopes and the time; the account needs an e-mail and a key. */
    public void refresh() throws IOException {
        String email = account.optString("client_email");
        if (email.isEmpty() || account.optString("private_key").isEmpty()) {
            throw new IOException("Service account senza client_email o private_key");
        }
        String claims = email + " " + String.join(" ", scopes) + " " + System.currentTimeMillis();
        accessToken = new AccessToken(Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE));
    }

    /** The token of the last refresh, null before one. */
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
