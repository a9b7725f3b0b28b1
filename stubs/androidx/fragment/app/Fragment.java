// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library). That library is served only as AARs whose
// classes need R classes generated from several other AARs, so the game's two fragments run on the platform's own
// android.app.Fragment, which offers the same lifecycle: the host adds them with getFragmentManager().
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class Fragment extends android.app.Fragment {

    // The minified library's names the game's fragments call, on the platform Fragment's members.
    protected Activity l() { return getActivity(); }
    protected Bundle r() { return getArguments(); }
    protected Resources N() { return getResources(); }
    protected Context t() { return getContext(); }
}
