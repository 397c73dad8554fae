package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's system under Robolectric: it starts and stops the services and screens
 * the app asks for (and reports the running ones), fires the alarms it sets when their time comes,
 * answers the VPN consent prompt as a user who approves it and the file picker as a user who picks
 * {@link #pickedFile}, and keeps the VPN device (tun) the app established. The clock the app sees
 * follows real time while the phone runs; advance() moves it forward at once. It ends the app's
 * screens when the app ends its process; the screens inside a screen's tabs are started by
 * ShadowLocalActivityManager.
 */
public final class Phone {
	/** The tun device of the last established VPN interface. */
	public static volatile TunDevice tun;
	/** Intents for other apps (browser, file picker, ...) that the app started. */
	public static final List<Intent> otherApps = new ArrayList<>();
	/** The file the user picks in the system file picker (ACTION_GET_CONTENT); null: the user cancels. */
	public static File pickedFile;
	/** Set when the app ended its own process. */
	public static boolean processEnded;

	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** What ActivityManager.getRunningServices reports (ShadowRunningServices): the running services. */
	static volatile List<ActivityManager.RunningServiceInfo> runningServices = new ArrayList<>();
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private static int startId;
	private static long lastRun = -1;

	private Phone() {
	}

	/** Starts the app's screen as the launcher would. */
	public static <T extends Activity> T launch(Class<T> screen) {
		ShadowAlarmManager.setAutoSchedule(true);
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup().windowFocusChanged(true);
		screens.add(controller);
		run(0);
		return controller.get();
	}

	/** The screen on top, or null when none is open. */
	public static Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T top(Class<T> screen) {
		Activity activity = top();
		return screen.isInstance(activity) ? (T) activity : null;
	}

	/** Taps a view of the top screen (or of its shown tab), then lets the phone run briefly. */
	public static void tap(int viewId) {
		View view = top().findViewById(viewId);
		tap(view != null || shownTab(top()) == null ? view : shownTab(top()).findViewById(viewId));
	}

	/** Taps a view (of a screen or a dialog), then lets the phone run briefly. */
	public static void tap(View view) {
		try {
			view.performClick();
		} catch (ShadowProcessKill.ProcessEnded e) {
			endProcess();
		}
		run(100);
	}

	/** The app ended its process: its screens end with it. */
	private static void endProcess() {
		// Unlike a real phone, the process is not killed here. Only the screens are finished;
		// services, static state and the clock go on.
		processEnded = true;
		screens.forEach(screen -> screen.get().finish());
	}

	/** Runs the phone until the condition holds; false when the time ran out. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = now() + timeoutMs;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (now() > end) {
				return false;
			}
			sleep(20);
		}
	}

	/** Runs the phone for the given real time. */
	public static void run(long ms) {
		waitFor(() -> false, ms);
	}

	/** Moves the clock the app sees forward at once, firing what falls due on the way. */
	public static void advance(Duration duration) {
		step();
		try {
			shadowOf(Looper.getMainLooper()).idleFor(duration);
		} catch (ShadowProcessKill.ProcessEnded e) {
			endProcess();
		}
		step();
	}

	private static void step() {
		long now = now();
		// Each step moves the app's clock by at most 1000 ms, so after a longer pause the app's
		// clock falls behind real time, unlike a real phone.
		long elapsed = lastRun < 0 ? 0 : Math.min(now - lastRun, 1000);
		lastRun = now;
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
			for (int round = 0; round < 10 && system(); round++) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (ShadowProcessKill.ProcessEnded e) {
			endProcess();
		}
	}

	/** One round of the system's work; true when it did anything. */
	private static boolean system() {
		boolean busy = false;
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStoppedService()) != null) {
			busy = true;
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		while ((intent = app.getNextStartedService()) != null) {
			busy = true;
			startService(intent);
		}
		for (String name : new ArrayList<>(services.keySet())) {
			ServiceController<? extends Service> controller = services.get(name);
			if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
				services.remove(name).destroy();
				busy = true;
			}
		}
		while ((intent = app.getNextStartedActivity()) != null) {
			busy = true;
			ShadowActivity requester = top() == null ? null : shadowOf(top());
			ShadowActivity.IntentForResult forResult = requester == null ? null : requester.peekNextStartedActivityForResult();
			int requestCode = -1;
			if (forResult != null && forResult.intent == intent) {
				requester.getNextStartedActivityForResult();
				requestCode = forResult.requestCode;
			}
			startActivity(intent, requestCode);
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(screens)) {
			if (controller.get().isFinishing()) {
				busy = true;
				boolean wasTop = controller == screens.get(screens.size() - 1);
				screens.remove(controller);
				controller.pause().stop().destroy();
				if (wasTop && !screens.isEmpty() && !top().isFinishing()) {
					screens.get(screens.size() - 1).restart().resume().windowFocusChanged(true);
				}
			}
		}
		if (busy) {
			List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
			for (ServiceController<? extends Service> controller : services.values()) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(controller.get(), controller.get().getClass());
				running.add(info);
			}
			runningServices = running;
		}
		return busy;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		} else {
			controller.withIntent(intent);
		}
		controller.startCommand(0, ++startId);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void startActivity(Intent intent, int requestCode) {
		// Android shows the user a consent prompt for this intent. This stub never shows one and
		// always answers RESULT_OK.
		if (intent.getComponent() != null && ShadowVpnService.CONSENT.equals(intent.getComponent())) {
			// The user approves the VPN connection.
			ShadowVpnService.approved = true;
			shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
			return;
		}
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Intents for other apps are only recorded; no other app opens, as it would on a phone.
		// Only ACTION_GET_CONTENT gets an answer.
		if (intent.getComponent() == null || !packageName.equals(intent.getComponent().getPackageName())) {
			otherApps.add(intent);
			if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
				// The file picker answers with the file Uri of the file the user picks.
				shadowOf(top()).callOnActivityResult(requestCode, pickedFile == null ? Activity.RESULT_CANCELED
						: Activity.RESULT_OK, pickedFile == null ? null : new Intent().setData(Uri.fromFile(pickedFile)));
			}
			return;
		}
		Class screen;
		try {
			screen = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity previous = top();
		ActivityController controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
		screens.add(controller);
		if (previous != null && !previous.isFinishing()) {
			for (ActivityController<? extends Activity> other : screens) {
				if (other.get() == previous) {
					other.windowFocusChanged(false).pause().stop();
				}
			}
		}
	}

	/** Shows the tab of that tag on the top screen (a screen made of tabs) and returns its screen. */
	public static Activity tab(String tag) {
		((TabHost) top().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		run(0);
		return shownTab(top());
	}

	/** The screen of the shown tab of a screen made of tabs, or null. */
	private static Activity shownTab(Activity group) {
		return group instanceof ActivityGroup ? ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity() : null;
	}

	/** The alarms the app has set and that have not fired yet. */
	public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(manager).getScheduledAlarms();
	}

	/** Whether the app's service of that class is running. */
	public static boolean running(Class<? extends Service> service) {
		return services.containsKey(service.getName());
	}

	private static long now() {
		return Instant.now().toEpochMilli();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
