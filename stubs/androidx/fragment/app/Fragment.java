// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library). That library is served only as AARs whose
// classes need R classes generated from several other AARs, so the game's two fragments run on the platform's own
// android.app.Fragment, which offers the same lifecycle: the host adds them with getFragmentManager().
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
