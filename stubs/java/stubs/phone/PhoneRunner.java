package stubs.phone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Stand-in for booting the phone: runs a test class under Robolectric with the phone's parts that
 * Robolectric lacks (the shadows below). Each test class gets a freshly booted phone (its own
 * sandbox, so the app's static state starts anew). The native libraries, the product's libencap
 * stand-in and this folder's tun device, are loaded once, in this class loader, so that every
 * sandbox shares them.
 */
public class PhoneRunner extends RobolectricTestRunner {
	static {
		System.loadLibrary("encap");
		System.loadLibrary("phonestub");
	}

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				// The app's code is instrumented like the framework's, so its System.loadLibrary calls
				// are no-ops and its clock is the phone's.
				.addInstrumentedPackage("com.lorverio.vpn")
				.doNotAcquireClass("com.lorverio.vpn.NativeClass")
				.doNotAcquireClass(TunPair.class.getName())
				// Only makes this class's configuration, and so its sandbox, its own.
				.doNotAcquireClass(getTestClass().getName() + "$Boot")
				.build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		return new Class<?>[] {ShadowVpnService.class, ShadowVpnBuilder.class, ShadowProcessKill.class, ShadowTabHostReal.class,
				ShadowTabHostReal.ShadowTabSpecReal.class, ShadowLocalActivityManager.class, ShadowKeyChain.class,
				ShadowRunningServices.class};
	}
}
