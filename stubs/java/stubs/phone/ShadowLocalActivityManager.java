package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's starting of screens embedded in a screen (the tabs of an
 * ActivityGroup): each is created once per id as the group's child, resumed while its tab is shown
 * and the group is resumed, and its window goes into the tab.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager manager;
	private final Map<String, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();
	private ActivityController<? extends Activity> current;
	private boolean resumed;

	@Implementation
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Window startActivity(String id, Intent intent) {
		// A known id reuses its screen whatever the intent, whereas Android may restart the screen
		// or deliver the new intent to it.
		ActivityController controller = screens.get(id);
		if (controller == null) {
			try {
				controller = Robolectric.buildActivity((Class) Class.forName(intent.getComponent().getClassName()), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf((Activity) controller.get()).setParent(ReflectionHelpers.getField(manager, "mParent"));
			// Not made visible on its own: its window's views go into the tab.
			controller.create().start().postCreate(null);
			screens.put(id, controller);
		}
		if (current != controller) {
			if (current != null && resumed) {
				current.pause();
			}
			current = controller;
			if (resumed) {
				controller.resume();
			}
		}
		return ((Activity) controller.get()).getWindow();
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (current != null) {
			current.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (current != null && resumed) {
			current.pause();
		}
		resumed = false;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = screens.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : screens.values()) {
			if (controller == current && resumed) {
				controller.pause();
			}
			controller.stop().destroy();
		}
		screens.clear();
		current = null;
		resumed = false;
	}
}
