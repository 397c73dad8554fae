package stubs.phone;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's starting of screens embedded in a screen (the tabs of an
 * ActivityGroup): each is created and resumed once per id, and its window goes into the tab.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
	private Activity current;

	@Implementation
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Window startActivity(String id, Intent intent) {
		ActivityController controller = screens.get(id);
		if (controller == null) {
			try {
				controller = Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Not made visible on its own: its window's views go into the tab.
			controller.create().start().postCreate(null).resume();
			screens.put(id, controller);
		}
		current = (Activity) controller.get();
		return current.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = screens.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : screens.values()) {
			controller.pause().stop().destroy();
		}
		screens.clear();
		current = null;
	}
}
