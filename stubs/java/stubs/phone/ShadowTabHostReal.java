package stubs.phone;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the phone's own TabHost: Robolectric's shadow only records the tabs, while on a
 * phone adding a tab with an Intent starts that screen inside the tab. This shadow implements
 * nothing, so the framework's real TabHost and TabSpec code runs.
 */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {

	/** The real TabSpec code, see above. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpecReal {
	}
}
