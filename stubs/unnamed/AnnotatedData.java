// Stand-in for the Play Games AnnotatedData: a loaded value (scores, a score or friends) and, for friends, the profile.
package unnamed;

public class AnnotatedData {
    private final Object value;
    private final PlayerProfile profile;

    AnnotatedData(Object value, PlayerProfile profile) {
        this.value = value;
        this.profile = profile;
    }

    public Object get() {
        return value;
    }

    public PlayerProfile getProfile() {
        return profile;
    }
}
