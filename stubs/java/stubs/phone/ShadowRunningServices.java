package stubs.phone;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's list of the app's running services (ActivityManager.getRunningServices):
 * the services the Phone runs, in an ArrayList as on a phone.
 */
@Implements(ActivityManager.class)
public class ShadowRunningServices extends ShadowActivityManager {
	/**
	 * maxNum is ignored here, whereas Android returns at most maxNum services.
	 */
	@Implementation
	@Override
	protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
		return new ArrayList<>(Phone.runningServices);
	}
}
