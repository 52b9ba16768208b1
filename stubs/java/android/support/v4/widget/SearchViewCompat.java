package android.support.v4.widget;

/**
 * Stand-in for the support library's SearchViewCompat, which support-v4 28 no longer has: only
 * the listener type that NPCommonListFragmentActivity declares a field of.
 */
public class SearchViewCompat {

	public static abstract class OnQueryTextListenerCompat {
	}
}
