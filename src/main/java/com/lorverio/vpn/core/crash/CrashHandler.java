package com.lorverio.vpn.core.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Process-wide uncaught-exception handler. It writes the stack trace to a file in the crash
 * directory (created by MainActivity) and then hands the exception to the handler that was the
 * default before it, so the process still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String CRASH_DIR = "/sdcard/crash/scvpn/";
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler previousHandler;
	private boolean installed;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Installs this handler once; later calls (every BaseActivity.onCreate) do nothing.
	 */
	public synchronized void init(Context context) {
		// Without this guard a second call would record this handler as the previous one, and
		// uncaughtException would then call itself without end.
		if (installed) {
			return;
		}
		installed = true;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Writing is best effort: without storage or permission the exception is only passed on.
		try {
			File dir = new File(CRASH_DIR);
			if (dir.isDirectory() || dir.mkdirs()) {
				// The name is unique only to the millisecond. FileWriter truncates, so two crashes
				// in the same millisecond leave one file.
				PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log")));
				writer.println("thread: " + thread.getName());
				ex.printStackTrace(writer);
				writer.close();
			}
		} catch (Throwable e) {
			Log.e("CrashHandler", "Could not write crash log", e);
		}
		// Null when no default handler existed before init; then the exception is only written to
		// the file.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
