package stubs.phone;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for the system ending the app's process: killProcess on its own pid unwinds the caller
 * with ProcessEnded, which the Phone takes as the app having ended (the JVM stays).
 */
@Implements(Process.class)
public class ShadowProcessKill extends ShadowProcess {
	/**
	 * Here any pid ends the caller, whereas Android kills only the process with that pid.
	 */
	@Implementation
	protected static void killProcess(int pid) {
		throw new ProcessEnded();
	}

	/** The app's process was ended. */
	public static class ProcessEnded extends Error {
		private static final long serialVersionUID = 1L;
	}
}
