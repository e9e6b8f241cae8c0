// Stand-in for the old support library's Fragment (android.support.v4.app), which no registry here
// serves: the framework's Fragment, so its host adds it through getFragmentManager().
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
