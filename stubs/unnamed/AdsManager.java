// Stand-in for the ad service: there are no ads here, so loading one does nothing.
package unnamed;

public final class AdsManager {
    private static final AdsManager instance = new AdsManager();

    private AdsManager() {
    }

    public static AdsManager getInstance() {
        return instance;
    }

    public void load() {
    }
}
