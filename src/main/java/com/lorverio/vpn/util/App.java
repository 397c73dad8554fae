/*
 * Keeps the running application object in a static field so other code can reach it. On start it
 * hands that object to HSVpnApi, clears both login flags and starts the crash handler. Its
 * uncaught-exception handler closes the two screens, stops the VPN core service, cancels the
 * status bar through StatesBarUtil and then kills its own process.
 */
package com.lorverio.vpn.util;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.crash.CrashHandler;
import com.lorverio.vpn.ui.MainActivity;
import com.lorverio.vpn.ui.MainActivity_;
import com.lorverio.vpn.ui.VpnConnectActivity;

@SuppressWarnings("unused")
public class App extends Application implements Thread.UncaughtExceptionHandler {
	@Override
	public void onTerminate() {
		// 程序终止的时候执行
	}
	/**
	 * Reset to false on every start in onCreate and touched only through the accessors below.
	 */
	private boolean alreadyAutoLogin;
	public boolean getState() {
		return state;
	}
	public void setState(boolean state) {
		this.state = state;
	}
	private boolean state;
	public void setAlreadyAutoLogin(boolean value){
		alreadyAutoLogin=value;  //已经自动登录的标识
	}
	public boolean getAlreadyAutoLogin(){
		return alreadyAutoLogin;
	}
	@Override
	public void onCreate() {
		// The static instance is set before anything else in onCreate, so getContext and
		// getVersionName work during the rest of startup; before onCreate runs it is null.
		instance = this;
		super.onCreate();
		HSVpnApi.setContext(instance);
		//默认是false，表示没登陆过。true表示已登录
		setState(false);
		setAlreadyAutoLogin(false);
		CrashHandler.getInstance().init(getApplicationContext());

	}

	// 获取Context
	public static App getContext() {
		return instance;
	}

	// 获取当前版本
	public static String getVersionName() {

		PackageManager packageManager = instance.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(
					instance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo.versionName;
	}

	private static App instance;

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		System.out.println("uncaughtException");
		
		// Each shutdown step has its own try block, so a step that throws, such as a static
		// activity reference that is null, does not stop the later ones.
		try {
			MainActivity.instance.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			VpnConnectActivity.instance.finish();
		} catch (Exception e) {
		}
		try {
			CoreInterface.stopService();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//关闭状态
		StatesBarUtil.cancelStatesBar();
		//干掉当前的程序
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);

		//从入口处进入程序：
		Intent i = new Intent(this, MainActivity_.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);//如果intent所对应的Activity已经在栈中存在,则再次存在的时候不再重新启动。
		startActivity(i);

	}

}
