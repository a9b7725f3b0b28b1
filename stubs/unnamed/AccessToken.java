// Stand-in for the Google auth library's AccessToken.
package unnamed;

public class AccessToken {
    private final String tokenValue;

    AccessToken(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public String getTokenValue() {
        return tokenValue;
    }
}
