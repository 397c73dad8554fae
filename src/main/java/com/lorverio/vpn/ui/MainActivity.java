/*
 * Runs the VPN login screen. Saved connection profiles are read from an ORMLite table into the
 * loginList spinner, with a "choose" placeholder at index 0. Picking a profile fills the server,
 * port, name, password and certificate fields, and the login type spinner (0, 1 or 2) decides
 * which fields show and which HSVpnApi login call loginBtn makes. Server replies reach msgHandle
 * on the UI thread through a BYODObserver; one second after a login, a first-connect password
 * change dialog or a token code dialog may follow, each closed by countdown timers that
 * disconnect. The static instance field lets nested listeners, timers and other screens reach the
 * live activity; it is set in initViews and cleared in onDestroy.
 */
package com.lorverio.vpn.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.HSVpnServiceListener;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.App;
import com.lorverio.vpn.util.CustomizeDialog;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.FileUtils;
import com.lorverio.vpn.util.HSConfig;
import com.lorverio.vpn.util.PhoneMessageUtil;
import com.lorverio.vpn.util.ReceiveBroadCast;
import com.lorverio.vpn.util.SecurityUtil;
import com.lorverio.vpn.util.StatesBarUtil;
import com.lorverio.vpn.util.WakeLockUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpn.util.WisdombudUtil_App;
import com.lorverio.vpn.util.X509Utils;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * AndroidAnnotations generates a MainActivity_ subclass from this annotation that inflates
 * R.layout.main and injects the annotated views and DAOs; code that starts this screen must use
 * that generated class, as this file does for AdvancedActivity_ and VpnConnectActivity_.
 */
@EActivity(R.layout.main)
public class MainActivity extends BaseActivity {

	/**
	 * Shared handle on the live screen, used by dialogs, timers and listeners that run outside a
	 * direct call; it is null before initViews, after onDestroy and after initViews forwards to
	 * the advanced screen.
	 */
	public static MainActivity instance = null;// 主界面实例
	@OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
	Dao<VpnConfigInfo, Long> vpnDao; // 数据库
	@OrmLiteDao(helper = DaoHelper.class, model = LogModel.class)
	Dao<LogModel, Long> logDao; // 数据库
	@OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
	Dao<SystemConfigModel, Long> systemConfigStatusDao;
	@ViewById
	protected EditText loginName, loginPassword, loginServer, loginPort,
			tokenEdit, GmCertPwd;
	@ViewById
	protected CheckBox rememberCheckBox, autoLoginCheckBox;
	@ViewById
	protected Spinner loginList, logintypeList,gmSupportList;
	@ViewById
	protected TextView cerText;
	@ViewById
	protected TextView moreInfomation;
	@ViewById
	protected TextView select_keystore_button;

	@ViewById
	protected RelativeLayout loginNameLayout, loginPassLayout, cerLayout, GmCertPwdLayout;

	/**
	 * Backs loginList; its entries are the objects in vpnConfigInfoList, placeholder first.
	 */
	private ArrayAdapter<VpnConfigInfo> adapter = null; // 下拉列表适配器
	/**
	 * Snapshot of the form taken in onPause; the next SpinnerSelectedListener call restores from
	 * it when non-null and then sets it back to null.
	 */
	private VpnConfigInfo vpnConfigInfo;
	/**
	 * Spinner index k maps to list index k because the placeholder is inserted at 0 before the
	 * adapter is built.
	 */
	private List<VpnConfigInfo> vpnConfigInfoList; // 连接配置数据
	/**
	 * Returned by the chosen HSVpnApi login call and only used in onActivityResult to pass on the
	 * result of the VPN prepare request.
	 */
	private HSVpnServiceListener vpnServiceListener;
	/**
	 * Mirrors the login type spinner position once setPage has run; -1 means setPage has not run
	 * yet, and loginBtn then skips both field checks for certificate and password.
	 */
	protected int loginModelType = -1;
	private Dialog progressDialog = null;
	private ReceiveBroadCast receiver = null;
	private BYODDialog privacydialog = null;
	private String privacyContents = null;
	private Button confirmBtn;
	/**
	 * sendsectimer is the 6 s wait after a token code is submitted; ctimer is the short limit on
	 * the first-login dialog.
	 */
	public TimeCount sendsectimer;
	public TimeCount2 ctimer;

	/**
	 * Static so that msgHandle and the timer callbacks can close the dialog without holding the
	 * dialog object themselves.
	 */
	public static BYODDialog firstLoginDialog;
	public static BYODDialog alertdialog;
	private String userAlias;
	/**
	 * Both handlers are built in initViews on the main thread, so their handleMessage bodies run
	 * on the main thread whatever thread sent the message.
	 */
	private Handler aliasHandler,cerHandler;
	/**
	 * aliasHandler ignores msg.what, so this value only labels the message.
	 */
	private static final int UPDATE_ALIAS = 20;
	/**
	 * Acquired in initViews and released in onDestroy.
	 */
	public static WakeLockUtil wakelock;
	public TimeCount secondAuthTimer;
	public TimeCount2 firstLoginTimer;
	/**
	 * Longest old or new password the change dialog accepts: 31 characters pass, 32 are rejected.
	 */
	public static int MaxPwdLength = 31;

	@Override
	public void startProgressBar() {
		if (progressDialog != null) {
			progressDialog.show();
		} else {
			progressDialog = new Dialog(this, R.style.wisdombud_loading_dialog);
			progressDialog.setContentView(R.layout.wisdombud_loading_dialog);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		// The key listener consumes only the back key, so back cannot close the dialog; only
		// endProgressBar does that.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	@Override
	public void endProgressBar() {
		// Clearing the field makes the next startProgressBar build a fresh dialog, since a
		// dismissed one is not kept.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void forgetPwdView(String loginName) {

		SharedPreferences urlSharedPreferences = MainActivity.instance.getSharedPreferences("managerPwdUrl", Activity.MODE_PRIVATE);
		String pwdUrl = urlSharedPreferences.getString("findPwdUrl" + loginName, null);

		if (null != pwdUrl) {
			if (pwdUrl.length() >= 1 && pwdUrl.length()-7 <= 255) {
				MainActivity.instance.findViewById(R.id.forgetPwdUrl).setVisibility(View.VISIBLE);
			} else {
				MainActivity.instance.showTag(MainActivity.instance.getString(R.string.url_len_err));
			}
		} else {
			MainActivity.instance.findViewById(R.id.forgetPwdUrl).setVisibility(View.GONE);
		}
	}

	@SuppressLint("HandlerLeak") 
	@AfterViews
	protected void initViews() {
		instance = this;
		// Makes sure the crash log folder exists on shared storage; mkdirs is a no-op when it is
		// already there.
		File dir = new File("/sdcard/crash/scvpn/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Log.i("2.初始化页面的状态........","app.getState:"+App.getContext()+"====="+App.getContext().getState());
		// When CoreInterface reports a live VPN connection this screen is skipped, so the
		// receiver, observer, wake lock and handlers below are never set up for this instance.
		if(CoreInterface.getVpnConnectState()){
			Intent intent = new Intent(instance,AdvancedActivity_.class);
			startActivity(intent);
			finish();
			instance = null;
			return;
		}
		/* 清空对象数据 */
		CoreInterface.clearConfigs();
		// Listens for the app's own "com.lorverio.vpn.event" broadcasts; onDestroy unregisters the
		// receiver.
		IntentFilter vpnConnectEvent = new IntentFilter();
		vpnConnectEvent.addAction("com.lorverio.vpn.event");
		if (receiver == null) {
			receiver = new ReceiveBroadCast();
		}
		MainActivity.instance.registerReceiver(receiver, vpnConnectEvent);
		// Enter in the password field moves focus to the login button; returning false lets the
		// key event still reach the field's default handling.
		loginPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					findViewById(R.id.loginBtn).setFocusable(true);
					findViewById(R.id.loginBtn).setFocusableInTouchMode(true);
					findViewById(R.id.loginBtn).requestFocus();
					findViewById(R.id.loginBtn).requestFocusFromTouch();
				}
				return false;
			}
		});

		try {
			// Must run before the auto-login lookup below, which searches vpnConfigInfoList for
			// the visited profile's index.
			loadAdapter();
			wakelock = new WakeLockUtil();
			wakelock.acquireWakeLock();
			// Set after loadAdapter; the listener reloads the profile list on each selection.
			loginList.setOnItemSelectedListener(new SpinnerSelectedListener());
			loginList.setVisibility(View.VISIBLE);
			// From here on msgFeedback calls for this observer reach msgHandle.
			BYODObserverManager.getInstance().addObserver(observer);

			// The status bar notification is shown unless a system config row stores statesBar =
			// no; an empty result means no such row exists.
			List<SystemConfigModel> systemConfigList = systemConfigStatusDao
					.queryBuilder().where()
					.eq("systemcfgKey", "statesBar").and()
					.eq("systemcfgValue", "no").query();
			if (systemConfigList.isEmpty()) {
				StatesBarUtil.stateBarNotify("VPN",App.getContext().getString(R.string.company),"","VPN_STATEBAR_ID");
			}

			if(null == aliasHandler)
			{
				aliasHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg) {
						setAlias();
					}
				};
			}
			if(null == cerHandler){
			// The login type listener posts the spinner position as msg.what, so setPage runs on a
			// later pass of the main loop rather than inside the selection callback.
			cerHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					setPage(msg.what);
				}		
			   };
			}
			// The profile with isVisit "1" drives both branches below: auto-login when allowed,
			// otherwise only prefilling the form.
			VpnConfigInfo visitedCfgInfo =vpnDao.queryBuilder().where().eq("isVisit", "1").queryForFirst();
			if (visitedCfgInfo != null) {
				Log.i("3.this is my test......","app.getState:"+App.getContext().getState());
				// Auto-login needs App state false and the profile's auto-login flag set to 1; for
				// example state true with flag 1 takes the else branch and only fills the form.
				if (!App.getContext().getState() && visitedCfgInfo.getAutoLoginMe() == 1) {
					int i = -1;
					// Finds the spinner index by connection name; i stays -1 when no name matches.
					for (int k=0; k < vpnConfigInfoList.size(); k++) {
						if (visitedCfgInfo.getConnactionName().equals(vpnConfigInfoList.get(k).getConnactionName())) {
							i = k;
							break;
						}
					}
					forgetPwdView(visitedCfgInfo.getConnactionName());
					// Login type picks the layout: 1 shows only the certificate rows, 0 shows name
					// and password, 2 shows both.
					int index = visitedCfgInfo.getLoginType();
					loginList.setSelection(i, true);
					logintypeList.setSelection(index, true);
					if (index == 1) {
						loginNameLayout.setVisibility(View.GONE);
						loginPassLayout.setVisibility(View.GONE);
						cerLayout.setVisibility(View.VISIBLE);
						cerText.setVisibility(View.VISIBLE);
						cerText.setText(visitedCfgInfo.getCerAlias().toString());
						GmCertPwdLayout.setVisibility(View.VISIBLE);	
					} else if (index == 0 || index == 2) {
						loginNameLayout.setVisibility(View.VISIBLE);
						loginPassLayout.setVisibility(View.VISIBLE);
						loginName.setText(visitedCfgInfo.getUserName());
						// The stored password is decrypted; if decryption throws, the stored value
						// is shown as it is.
						try {
							loginPassword.setText(SecurityUtil
									.decrypt(visitedCfgInfo.getPassword()));
						} catch (Exception e) {
							loginPassword.setText(visitedCfgInfo.getPassword());
						}
						if (index == 0) {
							cerLayout.setVisibility(View.GONE);
							cerText.setVisibility(View.GONE);
							GmCertPwdLayout.setVisibility(View.GONE);
						}
						if (index == 2) {
							cerLayout.setVisibility(View.VISIBLE);
							cerText.setVisibility(View.VISIBLE);
							cerText.setText(visitedCfgInfo.getCerAlias()
									.toString());
							GmCertPwdLayout.setVisibility(View.VISIBLE);
						}
					}
					loginServer.setText(visitedCfgInfo.getVpnServer());
					loginPort.setText(visitedCfgInfo.getVpnPort());
					if (visitedCfgInfo.getRememberMe() == 1) {
						rememberCheckBox.setChecked(true);
					} else {
						rememberCheckBox.setChecked(false);
					}
					if(visitedCfgInfo.getAutoLoginMe()!=1){
						autoLoginCheckBox.setChecked(false);
					}else{
						autoLoginCheckBox.setChecked(true);
					}
					if(visitedCfgInfo.getGmLogin()!=1){
						gmSupportList.setSelection(0,true);
					}else{
						gmSupportList.setSelection(1,true);
					}

					// For certificate-only login the hidden name and password fields are filled
					// from the profile when empty, which lets the non-empty password check below
					// start the login.
					if(logintypeList.getSelectedItemPosition()==1){
						if(loginName.getText().toString().equals("")) {
							loginName.setText(visitedCfgInfo.getUserName());
						}
						if(loginPassword.getText().toString().equals("")){
							loginPassword.setText(visitedCfgInfo.getPassword());
						}					
					}
					// Auto-login always keeps both remember and auto-login on for the next save.
					HSVpnApi.setRememberMe(1);
                    HSVpnApi.setautoLogin(1);
                    // With GM login on and a certificate type, the certificate file path is read
                    // from the "certFile" preferences under the text now in cerText; without a
                    // stored path a toast is shown and auto-login stops before any call.
                    if(gmSupportList.getSelectedItemPosition()==1){
                    	HSVpnApi.setGmLogin(1);
                    	if(logintypeList.getSelectedItemPosition()==1||logintypeList.getSelectedItemPosition()==2){
                    		HSVpnApi.setGmCertPwd(visitedCfgInfo.getGmCertPwd());
                    		GmCertPwd.setText(visitedCfgInfo.getGmCertPwd());
                    		SharedPreferences certFilePreferences = App.getContext().getSharedPreferences("certFile", Activity.MODE_PRIVATE);
                    	   	String certPath = certFilePreferences.getString(cerText.getText().toString().trim(),null);
                    	   	if(certPath==null){
                    	   		showTag(getString(R.string.certpath));
                    	   		return;
                    	   	}else{
                    	   		HSVpnApi.setGmCertPath(certPath);
                    	   		HSVpnApi.setUsbkeyName(visitedCfgInfo.getUserName());
								HSVpnApi.setUserAlias(visitedCfgInfo.getCerAlias());
	                    	   	Log.d("MainActivity", "auto-login-certPath:"+certPath);
                    	   	}
                    	}
                    }else{
                    	HSVpnApi.setGmLogin(0);
                    }
                    HSVpnApi.setConnactionName(visitedCfgInfo.getConnactionName());
                    HSVpnApi.setGmCertName(cerText.getText().toString().trim());
                    // Login starts only with a non-empty password; otherwise the form stays filled
                    // and waits for the user to press login.
                    if(!"".equals(loginPassword.getText().toString().trim())) {
                        startProgressBar();
                        // Same three-way dispatch as in loginBtn: type 1 sends only the
                        // certificate, type 2 sends name, password and certificate, any other type
                        // sends name and password.
                        if(logintypeList.getSelectedItemPosition()==1){
                        	vpnServiceListener = HSVpnApi.login_cert(MainActivity.this,
                        			loginServer.getText().toString().trim(),
                        			loginPort.getText().toString().trim(),
                        			HSVpnApi.getGmLogin(),
                        			HSVpnApi.getGmCertPath(),
                        			HSVpnApi.getGmCertPwd());
                        }else if(logintypeList.getSelectedItemPosition()==2){
                        	vpnServiceListener = HSVpnApi.loginWithCert(MainActivity.this,
                        			loginServer.getText().toString().trim(),
                        			loginPort.getText().toString().trim(),
                        			loginName.getText().toString().trim(),
                        			loginPassword.getText().toString().trim(),
                        			HSVpnApi.getGmLogin(),
                        			HSVpnApi.getGmCertPath(),
                        			HSVpnApi.getGmCertPwd());
                        }else{
                        	vpnServiceListener = HSVpnApi.login(
                        			MainActivity.this,
                        			loginServer.getText().toString().trim(),
                        			loginPort.getText().toString().trim(),
                        			loginName.getText().toString().trim(),
                        			loginPassword.getText().toString().trim(),
                        			HSVpnApi.getGmLogin());
                        }
                    }
	            }else{

					// A visited profile was found above, so this query has at least one row;
					// ordering by vpnId makes get(0) the visited row with the lowest id.
					VpnConfigInfo vpnCfgInfo = vpnDao.queryBuilder().orderBy("vpnId", true)
							.where().eq("isVisit", "1").query().get(0);
					if (vpnCfgInfo != null) {
						forgetPwdView(vpnCfgInfo.getConnactionName());
					}
					int size = vpnConfigInfoList.size();
					for (int i = 0; i < size; i++) {
						if (vpnCfgInfo.getConnactionName().equals(vpnConfigInfoList.get(i).getConnactionName())) {
							loginList.setSelection(i, true);
							break;
						}
					}
					logintypeList.setSelection(vpnCfgInfo.getLoginType(), true);
					// For certificate types the GM certificate password and key names are restored
					// only when the profile has GM login on.
					if (vpnCfgInfo.getLoginType() == 1 || vpnCfgInfo.getLoginType() == 2) {
						cerLayout.setVisibility(View.VISIBLE);
						cerText.setVisibility(View.VISIBLE);
						cerText.setText(vpnCfgInfo.getCerAlias());
						if(vpnCfgInfo.getGmLogin() == 1) {
							HSVpnApi.setUsbkeyName(vpnCfgInfo.getUserName());
							HSVpnApi.setUserAlias(vpnCfgInfo.getCerAlias());
							GmCertPwdLayout.setVisibility(View.VISIBLE);
							HSVpnApi.setGmCertPwd(vpnCfgInfo.getGmCertPwd());
							GmCertPwd.setText(vpnCfgInfo.getGmCertPwd());
							Log.d("MainActivity","GMCertPwd loaded");
						}
					} else if (vpnCfgInfo.getLoginType() == 0) {
						cerLayout.setVisibility(View.GONE);
						cerText.setVisibility(View.GONE);
					}

					if (vpnCfgInfo.getLoginType() == 1) {
						loginNameLayout.setVisibility(View.GONE);
						loginPassLayout.setVisibility(View.GONE);
					} else if (vpnCfgInfo.getLoginType() == 0 || vpnCfgInfo.getLoginType() == 2){
						loginNameLayout.setVisibility(View.VISIBLE);
						loginPassLayout.setVisibility(View.VISIBLE);
					}
					loginName.setText(vpnCfgInfo.getUserName());
					// The saved password is decrypted only for remembered profiles; otherwise the
					// field is cleared.
					if (vpnCfgInfo.getRememberMe() == 1) {
						rememberCheckBox.setChecked(true);
						loginPassword.setText(SecurityUtil.decrypt(vpnCfgInfo.getPassword()));
					} else {
						rememberCheckBox.setChecked(false);
						loginPassword.setText("");
					}
					loginServer.setText(vpnCfgInfo.getVpnServer());
					loginPort.setText(vpnCfgInfo.getVpnPort());
					if(vpnCfgInfo.getAutoLoginMe() != 1){
						autoLoginCheckBox.setChecked(false);
					}
					if(vpnCfgInfo.getGmLogin() != 1){
						gmSupportList.setSelection(0, true);
					}
					// App state true forces auto-login off on screen; otherwise the checkbox
					// follows the profile's flag.
					if(App.getContext().getState()){
						autoLoginCheckBox.setChecked(false);
					}else{
						if(vpnCfgInfo.getAutoLoginMe()==1){
							autoLoginCheckBox.setChecked(true);
						}
					}
				}
		}
	} catch (Exception e) {
		// Any DB or view error skips the rest of the setup but still lets the privacy check below
		// run.
		e.printStackTrace();
	}
	SharedPreferences sharedPreferences = MainActivity.instance.getSharedPreferences(HSConfig.SP,Activity.MODE_PRIVATE);
	// The privacy dialog returns on every launch until agreeAction stores the flag as true.
	if(!sharedPreferences.getBoolean(HSConfig.SPValue.PrivacyPolicy.getDescription(), false)) {
		// Asset file privacy_zh or privacy_en is picked by system language.
		if (WisdombudUtil_App.SystemIsChineseLanguage(MainActivity.this)) {
			privacyContents = WisdombudUtil_App.getStringFromAssetFile(MainActivity.this,"privacy_zh");
		} else {
			privacyContents = WisdombudUtil_App.getStringFromAssetFile(MainActivity.this,"privacy_en");
		}
		privacydialog = CustomizeDialog.privacyDialog(MainActivity.this, privacyContents,agreeAction, null);
		privacydialog.show();
	}
}
	// 隐私策略
	View.OnClickListener agreeAction = new View.OnClickListener() {
		// Stores the agreement, then on API 23 and higher asks for storage and phone-state
		// permissions. All three are requested together as soon as one is found missing, and the
		// return keeps it to one request per click.
		@Override
		public void onClick(View v) {
			Log.d("MainActivity", "Clicked agree button");
			privacydialog.dismiss();
			SharedPreferences.Editor editor = MainActivity.instance.getSharedPreferences(HSConfig.SP,Activity.MODE_PRIVATE).edit();
			editor.putBoolean(HSConfig.SPValue.PrivacyPolicy.getDescription(), true);
			editor.apply();
			if (Build.VERSION.SDK_INT >= 23) {
				// 检查该权限是否已经获取
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
				for(int i=0;i<permissions.length;i++) {
					int grantResult = checkSelfPermission(permissions[i]);
					// 权限是否已经 授权 GRANTED---授权 DINIED---拒绝
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						// 如果没有授予该权限，就去提示用户请求
						requestPermissions(permissions, 1);
						return;
					}
				}
			}
		}
	};

	private void loadAdapter() {
		// Re-reads every profile so that changes made on other screens show up when loadAdapter is
		// called again from onRestart. If the query throws, the list keeps its earlier contents.
		try {
			vpnConfigInfoList = vpnDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// 新建一个选择项 “ 请选择 ”
		VpnConfigInfo vpnCfgInfo = new VpnConfigInfo();
		vpnCfgInfo.setConnactionName(getString(R.string.choose));
		vpnConfigInfoList.add(0, vpnCfgInfo);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vpnConfigInfoList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		loginList.setAdapter(adapter);

		// 加载下拉列表(连接类型)
		String[] options = getResources().getStringArray(R.array.loginTypeArray);
		// 将可选内容与ArrayAdapter连接起来
		ArrayAdapter<String> loginTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,options);
		loginTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将loginTypeAdapter 添加到logintypeList中
		logintypeList.setAdapter(loginTypeAdapter);
		logintypeList.setOnItemSelectedListener(new ListSpinnerSelectedListener());
		//GM算法
		String[] gmSupportType = getResources().getStringArray(R.array.gmSupportArray);
		ArrayAdapter<String> gmSupportAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, gmSupportType);
		gmSupportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gmSupportList.setAdapter(gmSupportAdapter);
		gmSupportList.setOnItemSelectedListener(new gmSpinnerSelectedListener());
	}

	@Click
	protected void rememberCheckBox() {
		if (autoLoginCheckBox.isChecked() && !rememberCheckBox.isChecked()) {
			autoLoginCheckBox.setChecked(false);
		}
	}

	@Click
	protected void autoLoginCheckBox() {
		if (autoLoginCheckBox.isChecked())
			rememberCheckBox.setChecked(true);
	}

	private void setPage(final int position) {
		// Records the login type for loginBtn, then shows the certificate rows for types 1 and 2;
		// the GM certificate password row appears only when GM is also selected.
		loginModelType = position;
		if (position == 1 || position == 2) {
			select_keystore_button.setVisibility(View.VISIBLE);
			cerLayout.setVisibility(View.VISIBLE);
			cerText.setVisibility(View.VISIBLE);
			if(gmSupportList.getSelectedItemPosition()==1){
				GmCertPwdLayout.setVisibility(View.VISIBLE);	
			}
			// Only for the placeholder profile is the certificate label refilled: first from the
			// GM certificate name, then from the key alias, otherwise it gets the hint text that
			// loginBtn rejects.
			if (loginList.getSelectedItemPosition() == 0) {		
				if(HSVpnApi.getGmCertName()!=null){	
				   if(gmSupportList.getSelectedItemPosition()==1&&HSVpnApi.getGmCertName()!=cerText.getText()){
					   cerText.setText(HSVpnApi.getGmCertName());
				   }
				}else if (HSVpnApi.getUserAlias() != null) {
					cerText.setText(HSVpnApi.getUserAlias());
				} else {
					cerText.setText(R.string.extracahint);
				}
			}
		} else {
			select_keystore_button.setVisibility(View.GONE);
			cerLayout.setVisibility(View.GONE);
			cerText.setVisibility(View.GONE);
			GmCertPwdLayout.setVisibility(View.GONE);	
		}

		// Certificate-only login hides name and password; types 0 and 2 show them.
		if (position == 1) {
			loginNameLayout.setVisibility(View.GONE);
			loginPassLayout.setVisibility(View.GONE);
		} else {
			loginNameLayout.setVisibility(View.VISIBLE);
			loginPassLayout.setVisibility(View.VISIBLE);
		}
	}

	@Click
	protected void loginBtn() {
		// Read before the GM check below, which rejects an empty certificate password.
		HSVpnApi.setGmCertPwd(GmCertPwd.getText().toString().trim());
    	ReconnectService.setFirstRedirectUrlFlag(true);
    	if(gmSupportList.getSelectedItemPosition()==1){
    		if(logintypeList.getSelectedItemPosition()==1||logintypeList.getSelectedItemPosition()==2){
    			SharedPreferences certFilePreferences = App.getContext().getSharedPreferences("certFile", Activity.MODE_PRIVATE);
    	    	String certPath = certFilePreferences.getString(cerText.getText().toString().trim(),null);
    	    	// With GM on and a certificate type, the file path is looked up by the certificate
    	    	// text in cerText, as chosen in onActivityResult.
    	    	if(certPath==null||HSVpnApi.getGmCertPwd().equals("")||HSVpnApi.getGmCertPwd()==null){
    	    		showTag(getString(R.string.certpath));
    	    	   	return;
    	    	}else{
    	    		HSVpnApi.setGmCertPath(certPath);
    	    		HSVpnApi.setGmCertName(cerText.getText().toString().trim());
    	    		Log.d("MainActivity", "loginBtn_certPath:"+certPath);
    	    	}
    		}
    	}
		if (loginServer.getText().toString().equals("")) {
			loginServer.setFocusable(true);
			loginServer.setFocusableInTouchMode(true);
			loginServer.requestFocus();
			showTag(getString(R.string.serverNotNull));
			return;
		}
		if (loginPort.getText().toString().equals("")) {
			loginPort.setFocusable(true);
			loginPort.setFocusableInTouchMode(true);
			loginPort.requestFocus();
			showTag(getString(R.string.portNotNull));
			return;
		}
		// The port must be within 1 to 65535 inclusive; for example, 0, 70000 or "80a" is rejected.
		if (!loginPort.getText().toString().matches("[0-9]{1,5}")
				|| Integer.parseInt(loginPort.getText().toString()) < 1
				|| Integer.parseInt(loginPort.getText().toString()) > 65535) {
			loginPort.setFocusable(true);
			loginPort.setFocusableInTouchMode(true);
			loginPort.requestFocus();
			showTag(getString(R.string.lenillegal));
			return;
		}

        // Certificate types need a real choice: the label must not be the hint, and both the key
        // name and the alias must have been set by setKeystoreCertficate, onActivityResult or a
        // loaded profile. Type 2 does not check name or password here.
        if (loginModelType == 1 || loginModelType == 2) {
            if (cerText.getText().toString().equals(getString(R.string.extracahint))
                    || null == HSVpnApi.getUsbkeyName() || null == HSVpnApi.getUserAlias()) {
                showTag(getString(R.string.extracahint));
                return;
            }
        } else if(loginModelType == 0){
			if (loginName.getText().toString().equals("")) {
				loginName.setFocusable(true);
				loginName.setFocusableInTouchMode(true);
				loginName.requestFocus();
				showTag(getString(R.string.loginNameNotNull));
				return;
			}
			if (loginPassword.getText().toString().equals("")) {
				loginPassword.setFocusable(true);
				loginPassword.setFocusableInTouchMode(true);
				loginPassword.requestFocus();
				showTag(getString(R.string.passwordNotNull));
				return;
			}
		}

		loginPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (rememberCheckBox.isChecked()) {
			HSVpnApi.setRememberMe(1);
		} else {
			HSVpnApi.setRememberMe(0);
		}
		if (autoLoginCheckBox.isChecked()) {
			HSVpnApi.setautoLogin(1);
		} else {
			HSVpnApi.setautoLogin(0);
		}
		if(gmSupportList.getSelectedItemPosition()==1){
			HSVpnApi.setGmLogin(1);
		}else{
			HSVpnApi.setGmLogin(0);
		}
		// New entries get a name of the form name@server:port, for example user "admin", server
		// "gw" and port "443" give "admin@gw:443"; certificate-only login uses the key name in
		// place of the user name.
		if (loginList.getSelectedItem().toString().equals(getString(R.string.choose))) {
            if (loginModelType == 0 || loginModelType == 2) {
                HSVpnApi.setConnactionName(loginName.getText().toString().trim()
                        + "@"
                        + loginServer.getText().toString().trim()
                        + ":"
                        + loginPort.getText().toString().trim());
            } else if (loginModelType == 1) {
                HSVpnApi.setConnactionName(HSVpnApi.getUsbkeyName()
                        + "@"
                        + loginServer.getText().toString().trim()
                        + ":"
                        + loginPort.getText().toString().trim());

            }
		} else {
			// A saved profile keeps its name unless server, port or user now differ from the
			// stored values; generateName then finds a free name so the saved entry is not reused
			// for different settings.
			HSVpnApi.setConnactionName(loginList.getSelectedItem().toString());

            int position = loginList.getSelectedItemPosition();
            VpnConfigInfo vpnCfgInfo = vpnConfigInfoList.get(position);

            if (loginModelType == 0 || loginModelType == 2) {
                if (!(vpnCfgInfo.getVpnServer().equals(loginServer.getText()
                        .toString().trim())
                        && vpnCfgInfo.getVpnPort().equals(loginPort.getText()
                        .toString().trim()) && vpnCfgInfo.getUserName()
                        .equals(loginName.getText().toString().trim())))

				{
					HSVpnApi.setConnactionName(generateName(loginName.getText()
							.toString().trim()
							+ "@"
							+ loginServer.getText().toString().trim()
							+ ":"
							+ loginPort.getText().toString().trim()));
				}
			} else if (loginModelType == 1) {
				// For certificate-only login the stored user name is compared with the certificate
				// label, since no user name field is shown.
				if (!(vpnCfgInfo.getVpnServer().equals(loginServer.getText()
						.toString().trim())
						&& vpnCfgInfo.getVpnPort().equals(loginPort.getText()
								.toString().trim()) && vpnCfgInfo.getUserName()
							.equals(cerText.getText().toString().trim()))) {
					HSVpnApi.setConnactionName(generateName(HSVpnApi
							.getUsbkeyName()
							+ "@"
							+ loginServer.getText().toString().trim()
							+ ":"
							+ loginPort.getText().toString().trim()));
				}
			}
		}

        // The progress dialog stays up until msgHandle or a failed VPN prepare result closes it.
        startProgressBar();
        if(logintypeList.getSelectedItemPosition()==1){
       	    vpnServiceListener = HSVpnApi.login_cert(MainActivity.this,
       			    loginServer.getText().toString().trim(),
       			    loginPort.getText().toString().trim(),
       			    HSVpnApi.getGmLogin(),
       			    HSVpnApi.getGmCertPath(),
           			HSVpnApi.getGmCertPwd());
        }else if(logintypeList.getSelectedItemPosition()==2){
            vpnServiceListener = HSVpnApi.loginWithCert(MainActivity.this,
                	loginServer.getText().toString().trim(),
           			loginPort.getText().toString().trim(),
           			loginName.getText().toString().trim(),
           			loginPassword.getText().toString().trim(),
           			HSVpnApi.getGmLogin(),
           			HSVpnApi.getGmCertPath(),
           			HSVpnApi.getGmCertPwd());
        }else{
               vpnServiceListener = HSVpnApi.login(
           			   MainActivity.this,
           			   loginServer.getText().toString().trim(),
           			   loginPort.getText().toString().trim(),
           			   loginName.getText().toString().trim(),
           			   loginPassword.getText().toString().trim(),
           			   HSVpnApi.getGmLogin());
           }
        //获取登录用户名
		if (null != loginName.getText().toString().trim() && !"".equals(loginName.getText().toString().trim())) {
			HSVpnApi.setResourceListUserName(loginName.getText().toString().trim());
		}
        // The 1 s delay gives the login time to run before the first-connect flag is read; the
        // flag and rules are stored per connection name.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            BYODSSLConnectionConfig config = BYODSSLConnectionConfig.getInstance();
            final SharedPreferences changePassword = HSVpnApi.getContext().getSharedPreferences("managerFirstConnectPwdChange", Activity.MODE_PRIVATE);
            String firstConnectPwd = changePassword.getString("firstConnectPwdChange"+HSVpnApi.getConnactionName(),null);
            final SharedPreferences passwordRules = HSVpnApi.getContext().getSharedPreferences("managerComplexityNum",Activity.MODE_PRIVATE);
            // A missing rule reads as 0, and 0 means the rule is not shown.
            int minPasswordLength = passwordRules.getInt("minPasswordLength"+HSVpnApi.getConnactionName(),0);
            int minCapitalLetterNum = passwordRules.getInt("minCapitalLetterNum"+HSVpnApi.getConnactionName(),0);
            int minLowerLetterNum = passwordRules.getInt("minMinLowerLetterNum"+HSVpnApi.getConnactionName(),0);
            int minNumericCharactersNum = passwordRules.getInt("minNumericCharactersNum"+HSVpnApi.getConnactionName(),0);
            int minSpecialCharactersNum = passwordRules.getInt("minSpecialCharactersNum"+HSVpnApi.getConnactionName(),0);
            int noIncludeUserName = passwordRules.getInt("noIncludeUserName"+HSVpnApi.getConnactionName(),0);
		    // The change dialog appears only when the SSL config exists and a first-connect entry
		    // is stored for this connection.
		    if (config != null && firstConnectPwd!=null) {
				BYODSSLRecieverAllocation.flag = false;
                View dialogView = getLayoutInflater().inflate(R.layout.main_seting_password_dialog, null);
                firstLoginDialog = new BYODDialog(instance, R.style.newConnect, dialogView);
                firstLoginDialog.setContentView(dialogView);
                firstLoginDialog.show();
                //密码复杂度
				TextView complexityTV = (TextView)dialogView.findViewById(R.id.dialogPasswordComplexity);
				// For example minPasswordLength 8 with minCapitalLetterNum 1 and the rest 0 gives
				// the rules heading, a line break, then the length label with 8 and the capital
				// label with 1, each followed by a space.
				if (minPasswordLength==0 && minCapitalLetterNum==0 && minLowerLetterNum==0 && minNumericCharactersNum==0 && minSpecialCharactersNum==0 && noIncludeUserName==0){
                	complexityTV.setVisibility(View.GONE);
				}else{
					String dialogStr = instance.getString(R.string.passwordModificationRules)+"\n";
					if (minPasswordLength!=0){
						dialogStr += instance.getString(R.string.minPasswordLength)+minPasswordLength+" ";
					}
					if (minCapitalLetterNum!=0){
						dialogStr += instance.getString(R.string.minCapitalLetterNum)+minCapitalLetterNum+" ";
					}
					if (minLowerLetterNum!=0){
						dialogStr += instance.getString(R.string.minLowerLetterNum)+minLowerLetterNum+" ";
					}
					if (minNumericCharactersNum!=0){
						dialogStr += instance.getString(R.string.minNumericCharactersNum)+minNumericCharactersNum+" ";
					}
					if (minSpecialCharactersNum!=0){
						dialogStr += instance.getString(R.string.minSpecialCharactersNum)+minSpecialCharactersNum+" ";
					}
					if (noIncludeUserName!=0){
						dialogStr += instance.getString(R.string.noIncludeUserName);
					}
					complexityTV.setVisibility(View.VISIBLE);
					complexityTV.setText(dialogStr);
				}
				// 过期倒计时 60*10=600秒 10分钟
				firstLoginTimer = new TimeCount2(60 * 10 * 1000, 1000);
				firstLoginTimer.start();
				firstLoginDialog.setCanceledOnTouchOutside(false);
				// Both countdowns call onFinishFirstLoginDialog when they end. ctimer runs 110400
				// ms (110.4 s), which is shorter than firstLoginTimer's 600000 ms (10 min). Unless a
				// success, failure or revalidate message cancels both first, the dialog closes and
				// disconnects after 110.4 s.
				ctimer = new TimeCount2(110400L, 1000);
				ctimer.start();
				final Button btnReset = (Button) dialogView.findViewById(R.id.reset);
				final EditText oldPassword = (EditText) dialogView.findViewById(R.id.oldPassword);
				final EditText newPassword = (EditText) dialogView.findViewById(R.id.newPassword);
				final EditText confirmPassword = (EditText) dialogView.findViewById(R.id.confirmPassword);
				// Long press is turned off on the three password fields, which stops the text
				// selection and paste menu.
				oldPassword.setLongClickable(false);
				newPassword.setLongClickable(false);
				confirmPassword.setLongClickable(false);
				confirmPassword.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            btnReset.setFocusable(true);
                            btnReset.setFocusableInTouchMode(true);
                            btnReset.requestFocus();
                            btnReset.requestFocusFromTouch();
                        }
                        return false;
                    }
                });
                btnReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldPwd = oldPassword.getText().toString();
                        String newPwd = newPassword.getText().toString();
                        String confirmPwd = confirmPassword.getText().toString();
                        if (oldPwd.equals("")) {
                            oldPassword.setFocusable(true);
                            oldPassword.setFocusableInTouchMode(true);
                            oldPassword.requestFocus();
                            instance.showTag(instance.getString(R.string.oldPasswordNotNull));
							return;
                        }
                        if (newPwd.equals("")) {
                            newPassword.setFocusable(true);
                            newPassword.setFocusableInTouchMode(true);
                            newPassword.requestFocus();
                            instance.showTag(instance.getString(R.string.newpasswordNotNull));
							return;
                        }
                        if (confirmPwd.equals("")) {
                            confirmPassword.setFocusable(true);
                            confirmPassword.setFocusableInTouchMode(true);
                            confirmPassword.requestFocus();
                            instance.showTag(instance.getString(R.string.confirmPasswordNotNull));
							return;
                        }
						if (oldPwd.length() > MaxPwdLength) {
							oldPassword.setFocusable(true);
							oldPassword.setFocusableInTouchMode(true);
							oldPassword.requestFocus();
							instance.showTag(instance.getString(R.string.oldPwdLength));
							return;
						}
						if (newPwd.length() > MaxPwdLength) {
							newPassword.setFocusable(true);
							newPassword.setFocusableInTouchMode(true);
							newPassword.requestFocus();
							instance.showTag(instance.getString(R.string.newPwdLength));
							return;
						}
						if (newPwd.equals(oldPwd)) {
							newPassword.setText("");
							instance.showTag(instance.getString(R.string.newPwdAndOldPwdMatch));
							newPassword.setFocusable(true);
							newPassword.setFocusableInTouchMode(true);
							newPassword.requestFocus();
							return;
						}
                        if (!newPwd.equals(confirmPwd)) {
                            confirmPassword.setText("");
                            instance.showTag(instance.getString(R.string.vpnCreatePrompt_passwordRepeat));
                            confirmPassword.setFocusable(true);
                            confirmPassword.setFocusableInTouchMode(true);
                            confirmPassword.requestFocus();
							return;
                        }
                        // After the change request is sent the dialog closes, but both timers keep
                        // running until msgHandle gets a result or they fire.
                        instance.startProgressBar();
                    	CoreInterface.firstChangePwd(oldPwd,newPwd);
                        firstLoginDialog.dismiss();
                    }
                });
                Button btnCancel = (Button) dialogView.findViewById(R.id.cancel);
                // Cancel clears the stored flag and rules, stops both timers and disconnects, so
                // the dialog does not return on the next login unless the flag is stored again.
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        firstLoginDialog.cancel();
                        changePassword.edit().clear().commit();
                        passwordRules.edit().clear().commit();
                        firstLoginTimer.cancel();
                        ctimer.cancel();
                        instance.endProgressBar();
                        instance.disconnect();
                    }
                });
                // Both preference files are cleared as soon as the dialog is shown; commit writes
                // synchronously, so a later read in this process no longer finds the flag.
                changePassword.edit().clear().commit();
                passwordRules.edit().clear().commit();
            }
            }
        },1000);
        // 删除日志
        try {
            // Runs right away, not after the delay, and removes every stored log row on each login
            // attempt.
            logDao.deleteBuilder().delete();
        } catch (final java.sql.SQLException e2) {
            e2.printStackTrace();
        }
	}

	@Click
	protected void select_keystore_button() {
		if(gmSupportList.getSelectedItemPosition()==1){
			showFileChooser();		
		}else{
			 showCertDialog();
		}
	}

	/**
	 * Must differ from CoreInterface.VpnPrepareRequestCode, since both are case labels in the
	 * switch in onActivityResult.
	 */
	private static final int FILE_SELECT_CODE = 1;
	private void showFileChooser() {
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	    intent.setType("*/*"); 
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    try {
	       startActivityForResult(intent, FILE_SELECT_CODE);
	    } catch (android.content.ActivityNotFoundException ex) {
	    	Toast.makeText(this, "Please install a File Manager.", 
	    			Toast.LENGTH_LONG).show();
	    }
	  }
	
	public void showCertDialog() {
		// Passing null key types, issuers, host and alias with port -1 shows every installed key
		// with none preselected; a cancelled picker reports a null alias, which setAlias turns
		// into a log line.
		try {
			KeyChainAliasCallback callBack = new KeyChainAliasCallback() {
				@Override
				public void alias(String alias) {
					Log.d("VPN Tag" , String.valueOf(alias));
					userAlias = alias;

					// The KeyChain callback does not come on the UI thread, so the alias is handed
					// to aliasHandler before any view is touched.
					aliasHandler.sendEmptyMessage(UPDATE_ALIAS);
				}

			};
			KeyChain.choosePrivateKeyAlias(instance, callBack, null, null, null, -1, null);

		} catch (ActivityNotFoundException anf) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(instance);
			dlg.setTitle("错误信息");
			dlg.setMessage("没有找到类");
			dlg.setPositiveButton(android.R.string.ok, null);
			dlg.show();
		}

	}
	
	/**
	 * Runs on the main thread through aliasHandler and loads the certificate only when an alias
	 * was chosen.
	 */
	private void setAlias() {
		if (null == userAlias) {
			Log.d("提示信息","没有证书信息");
		} else {
			setKeystoreCertficate();
		}
	}
	
	
	@SuppressLint("NewApi") 
	private void setKeystoreCertficate() {
		Thread thread = new Thread() {
			public void run() {
				String certString = "";
				try{
					// Element 0 of the chain is the certificate that belongs to the chosen key.
					X509Certificate cert = KeyChain.getCertificateChain(instance, userAlias)[0];
					if(Build.VERSION.SDK_INT >= 18){
						PrivateKey keystoreKey = KeyChain.getPrivateKey(
								getApplicationContext(), userAlias);
						String keyAlgorithm = keystoreKey.getAlgorithm();
						String usbkeyName = WisdombudUtil
								.getUsbkeyName(
										getApplicationContext(),
										userAlias);

						if (usbkeyName != null) {
							HSVpnApi.setUsbkeyName(usbkeyName);
						} else {
							HSVpnApi.setUsbkeyName(userAlias);
						}
						HSVpnApi.setUserAlias(userAlias);

						if (KeyChain.isBoundKeyAlgorithm(keyAlgorithm)) {
							certString += "Hardware Keystore:";
						}
					}
					certString += X509Utils.getCertificateFriendlyName(cert);
				}catch(Exception e){
					e.printStackTrace();
                    certString = "Could not get certificate from Keystore: " + e.getLocalizedMessage();
				}	
				
				final String certStringCopy = certString;
				instance.runOnUiThread(new Runnable() {
					public void run() {
						cerText.setText(userAlias);
						Log.d("certStringCopy=========", certStringCopy);
					}
				});
			}
		};

		thread.start();

	
	}
	
	private String generateName(String name) {
		// Returns the first name with no saved row, trying name, then name_1, name_2 and so on;
		// for example if "a@s:1" and "a@s:1_1" exist it returns "a@s:1_2". A database error
		// returns an empty string.
		String connactionName;
		int i = 0;
		try{
			for (; ; i++) {
				if (i == 0) {
					connactionName = name;
				} else {
					connactionName = name + "_" + i;
				}
				if (vpnDao.queryBuilder().where().eq("connactionName", connactionName).query().isEmpty()) {

					return connactionName;
				}
			}
		}catch(java.sql.SQLException e) {
			e.printStackTrace();
		}
		return "";
	}
	

	@UiThread
	public void showTag(String tags) {
		Toast.makeText(this, tags, Toast.LENGTH_SHORT).show();
	}
	@UiThread
	public void pwdComplexityTag(String tags) {
		Toast.makeText(this, tags, Toast.LENGTH_LONG).show();
	}
	@Click
	protected void moreInfomation() {
		Intent intent = new Intent(MainActivity.this,AdvancedActivity_.class);
		startActivity(intent);
	}

	@Click
	protected void forgetPwdUrl() {
		SharedPreferences urlSharedPreferences = MainActivity.instance.getSharedPreferences("managerPwdUrl", Activity.MODE_PRIVATE);
		String pwdUrl = urlSharedPreferences.getString("findPwdUrl" + loginList.getSelectedItem().toString(), null);
		if (null != pwdUrl) {
			// 非http地址，以对话框显示
			if (!pwdUrl.toLowerCase().startsWith("http")) {
				View urlView = getLayoutInflater().inflate(R.layout.urldialog, null);
				alertdialog = new BYODDialog(this, R.style.newConnect, urlView);
				((EditText) urlView.findViewById(R.id.urlinfo)).setText(pwdUrl);
				alertdialog.setCanceledOnTouchOutside(true);
				alertdialog.setContentView(urlView);
				alertdialog.show();
				return;
			}
			Uri uri = Uri.parse(pwdUrl);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} else {
			PhoneMessageUtil.addLog("Error:Forget password url is null");
		}
	}


	/**
	 * Fills the form when a profile is picked. If onPause left a snapshot, the form is restored
	 * from it, typed values for the placeholder or the saved profile reselected by name. Otherwise
	 * the selected profile is loaded, and the snapshot is cleared at the end.
	 */
	private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex,
				long id) {
			Log.d("MainActivity", "SpinnerSelectListener");
			try {
				// The list is re-read and the placeholder put back at 0 on every selection,
				// keeping list indexes in step with the spinner's placeholder-first layout.
				vpnConfigInfoList = vpnDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			VpnConfigInfo vpnCfgInfo = new VpnConfigInfo();
			vpnCfgInfo.setConnactionName(getString(R.string.choose));
			vpnConfigInfoList.add(0, vpnCfgInfo);
			Log.i("下拉列表选择过后的App.getContext().getState()","======="+App.getContext().getState()+"=======");
			if (vpnConfigInfo != null) {
				if (vpnConfigInfo.getConnactionName().equals(
						getString(R.string.choose))) {
					loginServer.setText(vpnConfigInfo.getVpnServer());
					loginPort.setText(vpnConfigInfo.getVpnPort());
					loginName.setText(vpnConfigInfo.getUserName());
					// The snapshot holds the password as typed, so it is set without decrypting.
					loginPassword.setText(vpnConfigInfo.getPassword());
					if(vpnConfigInfo.getGmLogin()==1&&HSVpnApi.getGmCertName()!=null){
						if(logintypeList.getSelectedItemPosition()==1||logintypeList.getSelectedItemPosition()==2){
							cerText.setText(HSVpnApi.getGmCertName());
						}
					}else{
						cerText.setText(vpnConfigInfo.getCerAlias());
					}
					logintypeList.setSelection(
							vpnConfigInfo.getLoginType(), true);

					if (vpnConfigInfo.getRememberMe() == 1) {
						rememberCheckBox.setChecked(true);
					} else {
						rememberCheckBox.setChecked(false);
					}
					if(vpnConfigInfo.getAutoLoginMe() == 1 && !App.getContext().getState()){
						autoLoginCheckBox.setChecked(true);
					}else{
						autoLoginCheckBox.setChecked(false);
					}
					if(vpnConfigInfo.getGmLogin() == 1){
						gmSupportList.setSelection(1, true);
					}else{
						gmSupportList.setSelection(0, true);
					}
				} else {
					// For a saved profile the stored row is found by name and its index and login
					// type are selected again, which fires the listeners once more.
					try {
						VpnConfigInfo savedCfgInfo = vpnDao.queryBuilder()
								.where().eq("connactionName", vpnConfigInfo.getConnactionName())
								.queryForFirst();
						int position = -1;
						for (int i = 0; i < vpnConfigInfoList.size(); i++) {
							if (savedCfgInfo.getConnactionName().equals(
									vpnConfigInfoList.get(i)
											.getConnactionName())) {
								position = i;
								break;
							}
						}
						cerText.setText(vpnConfigInfo.getCerAlias());
						loginList.setSelection(position, true);
						logintypeList.setSelection(
								savedCfgInfo.getLoginType(), true);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			} else {
				// No snapshot: the picked entry is loaded; index 0 gives the placeholder, whose
				// unset fields leave the form blank.
				vpnConfigInfo = vpnConfigInfoList.get(selectedIndex);
				loginServer.setText(vpnConfigInfo.getVpnServer());
				loginPort.setText(vpnConfigInfo.getVpnPort());
				logintypeList.setSelection(vpnConfigInfo.getLoginType(), true);
				loginName.setText(vpnConfigInfo.getUserName());
				try {
					// Same fallback as in initViews: text that cannot be decrypted is shown as
					// stored.
					loginPassword.setText(SecurityUtil.decrypt(vpnConfigInfo.getPassword()));
				} catch (Exception e) {
					loginPassword.setText(vpnConfigInfo.getPassword());
				}
				if((vpnConfigInfo.getLoginType() == 1)){
					loginNameLayout.setVisibility(View.GONE);
					loginPassLayout.setVisibility(View.GONE);
					cerLayout.setVisibility(View.VISIBLE);
					cerText.setVisibility(View.VISIBLE);
					cerText.setText(vpnConfigInfo.getCerAlias());
					HSVpnApi.setUserAlias(vpnConfigInfo.getCerAlias());
				}else if ((vpnConfigInfo.getLoginType() == 0) || (vpnConfigInfo.getLoginType() == 2)) {
					loginNameLayout.setVisibility(View.VISIBLE);
					loginPassLayout.setVisibility(View.VISIBLE);
					if(vpnConfigInfo.getLoginType() == 2){
						cerLayout.setVisibility(View.VISIBLE);
						cerText.setText(vpnConfigInfo.getCerAlias());
						HSVpnApi.setUserAlias(vpnConfigInfo.getCerAlias());
					}
					if(vpnConfigInfo.getLoginType() == 0){
						cerLayout.setVisibility(View.GONE);
					}	
				}
			
				if (vpnConfigInfo.getRememberMe() == 1) {
					rememberCheckBox.setChecked(true);
				} else {
					rememberCheckBox.setChecked(false);
				}
				// Auto-login is ticked only when the profile asks for it and App state is false.
				if(vpnConfigInfo.getAutoLoginMe() == 1 && !App.getContext().getState()){
					autoLoginCheckBox.setChecked(true);
				}else{
					autoLoginCheckBox.setChecked(false);
				}
				if(vpnConfigInfo.getGmLogin() == 1){
					gmSupportList.setSelection(1, true);
				}else{
					gmSupportList.setSelection(0, true);
				}
			}
			// After the first selection App state goes back to false, so later selections can tick
			// auto-login again.
			if(App.getContext().getState()){
				App.getContext().setState(false);
			}
			forgetPwdView(vpnConfigInfo.getConnactionName());
			// Clearing the snapshot makes the next selection load the picked profile rather than
			// restore old values.
			vpnConfigInfo = null;
			loginPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}
   /**
    * GM selected shows the certificate password row only for certificate login types; with type 0
    * it returns and leaves the row as it is. GM off always hides it.
    */
   private class gmSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
			if(position==1){
				if(logintypeList.getSelectedItemPosition()==0){
					return;
				}else{
					GmCertPwdLayout.setVisibility(View.VISIBLE);
				}
			}else{
				GmCertPwdLayout.setVisibility(View.GONE);
			}		
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
   }
	/**
	 * Hands the position to cerHandler instead of calling setPage directly, so the layout change
	 * runs on a later pass of the main loop.
	 */
	private class ListSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			cerHandler.sendEmptyMessage(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (loginList.getSelectedItem().toString()
				.equals(getString(R.string.choose))) {
			vpnConfigInfo = new VpnConfigInfo();
			vpnConfigInfo.setConnactionName(loginList.getSelectedItem().toString());
			vpnConfigInfo.setVpnServer(loginServer.getText().toString().trim());
			vpnConfigInfo.setVpnPort(loginPort.getText().toString().trim());
			vpnConfigInfo.setUserName(loginName.getText().toString().trim());
			vpnConfigInfo.setPassword(loginPassword.getText().toString()
					.trim());
			vpnConfigInfo.setCerAlias(cerText.getText().toString().trim());
			vpnConfigInfo.setLoginType(logintypeList
					.getSelectedItemPosition());
			if (rememberCheckBox.isChecked()) {
				vpnConfigInfo.setRememberMe(1);
			} else {
				vpnConfigInfo.setRememberMe(0);
			}
			if(autoLoginCheckBox.isChecked()){
				vpnConfigInfo.setAutoLoginMe(1);
			}else{
				vpnConfigInfo.setAutoLoginMe(0);
			}
			if(gmSupportList.getSelectedItemPosition()==1){
				vpnConfigInfo.setGmLogin(1);
			}else{
				vpnConfigInfo.setGmLogin(0);
			}
			if(gmSupportList.getSelectedItemPosition()==1){
				vpnConfigInfo.setGmCertPwd(GmCertPwd.getText().toString().trim());		
				if(HSVpnApi.getGmCertName() != null){ //非证书后登陆，cerText无值，要从HSVpnApi取证书别名
				    vpnConfigInfo.setCerAlias(HSVpnApi.getGmCertName());
				}
			}

		} else {
			int position = loginList.getSelectedItemPosition();
			vpnConfigInfo = vpnConfigInfoList.get(position);
			Log.d("MainActivity", "loginList not equal Please Choose");
			// GM login is compared with the spinner position directly because 0 and 1 mean the
			// same in both.
			if(vpnConfigInfo.getLoginType()!=logintypeList.getSelectedItemPosition()||vpnConfigInfo.getGmLogin()!=gmSupportList.getSelectedItemPosition()){
				vpnConfigInfo.setConnactionName(getString(R.string.choose));
				vpnConfigInfo.setLoginType(logintypeList.getSelectedItemPosition());
				vpnConfigInfo.setVpnServer(loginServer.getText().toString().trim());
				vpnConfigInfo.setVpnPort(loginPort.getText().toString().trim());
				vpnConfigInfo.setUserName(loginName.getText().toString().trim());
				vpnConfigInfo.setPassword(loginPassword.getText().toString().trim());
				vpnConfigInfo.setCerAlias(cerText.getText().toString().trim());
				HSVpnApi.setUserAlias(vpnConfigInfo.getCerAlias());
				if(gmSupportList.getSelectedItemPosition()==1){
					vpnConfigInfo.setGmLogin(1);
				}
				
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checkbox labels are set again from resources on each resume.
		rememberCheckBox.setText(getResources().getText(
				R.string.settingRememberPassword));
		autoLoginCheckBox.setText(getResources().getText(
				R.string.settingAutoLogin));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		loadAdapter();
		loginList.setOnItemSelectedListener(new SpinnerSelectedListener());
		logintypeList.setOnItemSelectedListener(new ListSpinnerSelectedListener());
	}

	/**
	 * Runs on an AndroidAnnotations background thread, so callers on the main thread do not wait
	 * for the disconnect.
	 */
	@Background
	public void disconnect() {
		CoreInterface.disconnect();
	}

	@Override
	protected void onDestroy() {
		// Undoes what initViews registered: receiver, observer, the static handle and the wake
		// lock.
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		if (observer != null) {
			BYODObserverManager.getInstance().removeObserver(observer);
			observer = null;
		}
		instance = null;
		wakelock.releaseWakeLock();
	}

	/**
	 * Time of the last back press that showed the exit warning; 0 means none yet.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press, even the first, clears all observers, finishes the connect screen and
		// stops the service before the timing check; exceptions from an absent screen or service
		// are caught and printed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BYODObserverManager.observerList.clear();
            try{
			VpnConnectActivity.instance.finish();
            }catch(Exception e){
            	e.printStackTrace();
            }
            try{
			CoreInterface.stopService();
            }catch(Exception e){
            	e.printStackTrace();
            }
			// Two back presses within 2000 ms exit: presses at 0 and 1500 ms exit, while presses
			// at 0 and 2500 ms show the warning twice.
			if ((System.currentTimeMillis() - exitTime) > 2000) {

				Toast.makeText(this, R.string.exit_warning, Toast.LENGTH_SHORT).show();

				exitTime = System.currentTimeMillis();

			} else {
                // The exit path closes the notification, turns off reconnect, disconnects, blanks
                // both config singletons, finishes the other screens and then ends the process.
                StatesBarUtil.cancelStatesBar();
                BYODSSLConnectionConfig.getInstance().reConnectFlag=false;
                BYODSSLConnection.getInstance().disconnect();

                BYODSSLConnectionConfig.blank();
                BYODVPNConnectionConfig.blank();
                try{
					VpnConnectActivity.instance.finish();
				}catch(Exception ignored){
				}
				try{
					SmsActivity.instance.finish();
				}catch(Exception ignored){
				}
								finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);

			}


			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

	       Log.d("DEBUG","reqCode:"+requestCode+resultCode);
	       switch (requestCode) {
	       	// The chosen file path is stored in the "certFile" preferences under the current GM
	       	// certificate name, which cerText then shows: loginBtn and auto-login look the path up
	       	// using the text in cerText.
	       	case FILE_SELECT_CODE:
	       		if (resultCode == RESULT_OK) {
	       			Uri uri = data.getData();
	       			String path = FileUtils.getPath(this, uri);
	       			if(path == null)
	       				Toast.makeText(App.getContext(), App.getContext().getString(R.string.cert_null), Toast.LENGTH_SHORT).show();
	       			else{
		                HSVpnApi.setGmCertPath(path);
	       				userAlias =  HSVpnApi.getGmCertName();
	       				HSVpnApi.setUsbkeyName(userAlias);
	       				HSVpnApi.setUserAlias(userAlias);
		                SharedPreferences certFilePreferences = App.getContext().getSharedPreferences("certFile", Activity.MODE_PRIVATE);
		                SharedPreferences.Editor editor = certFilePreferences.edit();
		                editor.putString(HSVpnApi.getGmCertName(),HSVpnApi.getGmCertPath());
		                editor.apply();
		                cerText.setText(HSVpnApi.getGmCertName());
	       				Log.d("filePath", "getpath:"+FileUtils.getPath(this, uri));        
	       			}
	       		}break;
	       	case CoreInterface.VpnPrepareRequestCode: {
	       		// Only an approved prepare with a listener from a login call goes on to the
	       		// connect screen and passes the result on; any other case clears the connection
	       		// state, disconnects and hides the progress dialog.
	       		if (vpnServiceListener != null && resultCode == RESULT_OK) {
	       				Intent intent = new Intent(instance,
	       						VpnConnectActivity_.class);
	       				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	       				startActivity(intent);
	       				vpnServiceListener.onActivityResult(requestCode, resultCode,
	       						data);
	       			} else {
	       				BYODSSLConnection.clearScvpn();
	       				CoreInterface.disconnect();
	       				endProgressBar();
	       			}
	       		}break;
	       default :break;
	       }
	   super.onActivityResult(requestCode, resultCode, data);
	}

	private int count = 0;
	@UiThread
	public void secondAuthDialog() {
		View secondAuthView = getLayoutInflater().inflate(
				R.layout.secondauth_dialog, null);
		alertdialog = new BYODDialog(instance, R.style.newConnect, secondAuthView);
		TextView promptText = (TextView) secondAuthView.findViewById(R.id.customizeContents);
		if (HSVpnApi.getSecondAuthPrompt() != null && !HSVpnApi.getSecondAuthPrompt().isEmpty()) {
			promptText.setText(HSVpnApi.getSecondAuthPrompt());
            /***客户定制化输出内容***/
			promptText.setTextColor(getResources().getColor(R.color.black));
		}
		alertdialog.setContentView(secondAuthView);
		alertdialog.show();
		secondAuthTimer = new TimeCount(60 * 10 * 1000, 1000);//过期倒计时 60*10=600秒 10分钟
		secondAuthTimer.start();
		alertdialog.setCanceledOnTouchOutside(false);
		confirmBtn = (Button) secondAuthView.findViewById(R.id.authYes);
		Button cancelBtn = (Button) secondAuthView.findViewById(R.id.authNo);
		final EditText authCodeEdit = (EditText) secondAuthView
				.findViewById(R.id.secondAuthCode);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Codes of 1 to 32 characters are sent; an empty or 33-character code gets a toast
				// and nothing is sent.
				if (authCodeEdit.getText().toString().length() < 1
						|| authCodeEdit.getText().toString().length() > 32) {
					instance.showTag(instance.getString(R.string.token_code_len_err));

                    return;
                }
                // The 6 s timer waits for the verify reply. If it ends first with sendSecFlag 1
                // only a toast is shown; otherwise it closes the dialog as timed out. msgHandle
                // cancels it when the reply comes.
                sendsectimer = new TimeCount(6 * 1000, 1000);//重发倒计时 6秒
                sendsectimer.start();
                CoreInterface.submitTokenOTPVerify(authCodeEdit.getText().toString().trim());
                // The confirm button stays disabled until msgHandle handles a token reply, which
                // stops duplicate submissions.
                confirmBtn.setClickable(false);
            }
        });
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinishSecAuthDialog();
			}
		});

	}


	@UiThread
	public void msgHandle(short msgType, String result, String message) {
		Log.d("MainActivity", "Received message type: " + msgType);
		if (msgType != BYODMessage.BYOD_TOKEN_AUTH) {
			switch (result) {
				case "success":
					endProgressBar();
					if (ctimer != null) {
						ctimer.cancel();
					}
					if (firstLoginTimer != null) {
						firstLoginTimer.cancel();
					}
					break;
				case "failure":
					endProgressBar();
					if (ctimer != null) {
						ctimer.cancel();
					}
					if (firstLoginTimer != null) {
						firstLoginTimer.cancel();
					}
					break;
				case "revalidate":
					endProgressBar();
					BYODSSLConnection.getInstance().disconnect();
					if (ctimer != null) {
						ctimer.cancel();
					}
					if (firstLoginTimer != null) {
						firstLoginTimer.cancel();
					}
					break;
			}
		}
		if (msgType == BYODMessage.BYOD_TOKEN_AUTH) {
        	// Any token reply clears sendSecFlag, enables confirm again and stops the 6 s timer
        	// before the result is read.
        	CoreInterface.sendSecFlag = 0;
        	if (confirmBtn != null) {
    			confirmBtn.setClickable(true);
        	}
    		if(null != sendsectimer) {
    			sendsectimer.cancel();
    			sendsectimer = null;
    		}
			if ("success".equals(result)) {
				/* 下一步是二次认证 */
				if(message.equals("Two-Step")) {
					BYODSSLRecieverAllocation.flag = false;
					if(alertdialog==null||!alertdialog.isShowing()){
						secondAuthDialog();
					}
				}else{
					// Any other success closes the code dialog and its timer, then shows progress
					// while the connection goes on.
					if (alertdialog != null) {
						alertdialog.dismiss();
						alertdialog = null;
					}
					if (secondAuthTimer != null) {
						secondAuthTimer.cancel();
						secondAuthTimer = null;
					}
					Log.d("MainActivity", "verify token success");
					startProgressBar();
					// 动态口令验证成功后，移除本页面的观察者
					if (observer != null) {
						BYODObserverManager.getInstance().removeObserver(observer);
						observer = null;
					}
				}
			} else if ("failure".equals(result)) {
				PhoneMessageUtil.addLog(instance.getString(R.string.send_token_auth_fail) + ":" + message);
				// Wrong code and no connection leave the dialog open for another try; retry limit
				// and auth error close it and disconnect. Other codes are only logged.
				switch (message) {
					case "CM_AUTH_STATUS_FAIL":
						instance.showTag(instance.getString(R.string.tokenAuthCodeErr));
						break;
					case "CM_STATUS_AUTH_RETRY_LIMIT":
						instance.showTag(instance.getString(R.string.token_code_err_times));
						onFinishSecAuthDialog();
						break;
					case "CM_AUTH_STATUS_ERROR":
						instance.showTag(instance.getString(R.string.tokenAuthCodeErrandLimit));
						onFinishSecAuthDialog();
						break;
					case "CM_AUTH_SEC_NOCONNECTION":
						instance.showTag(instance.getString(R.string.secnoconnect));
						break;
				}
			}
		}
	}

	/**
	 * Registered under this class name; each feedback call is passed to msgHandle, which posts the
	 * work to the UI thread.
	 */
	private BYODObserver observer = new BYODObserver(MainActivity.class
			.getName()) {
		@Override
		public void msgFeedback(short msgType, String result, String message) {
			super.msgFeedback(msgType, result, message);
			msgHandle(msgType, result, message);

		}
	};
	/**
	 * Limit timer for the first-login password dialog; on finish it shows an error toast and
	 * closes the dialog with a disconnect. Ticks do nothing.
	 */
	class TimeCount2 extends CountDownTimer {
		public TimeCount2(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {		
			instance.showTag(instance.getString(R.string.errorInformation));
			onFinishFirstLoginDialog();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			
		}
	}

	/**
	 * Used both for the 10 minute code dialog limit and the 6 s reply wait; on finish, sendSecFlag
	 * 1 only shows a no-connection toast, while any other value logs a timeout and closes the code
	 * dialog.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {//计时完毕时触发

			if (CoreInterface.sendSecFlag == 1){
				instance.showTag(instance.getString(R.string.secnoconnect));
			}
			else {
				instance.showTag(instance.getString(R.string.token_code_err_timeout));
                PhoneMessageUtil.addLog(instance.getString(R.string.token_code_err_timeout));
                onFinishSecAuthDialog();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {//计时过程显示
		}

	}
	public void onFinishSecAuthDialog(){
		// Ends the second-step flow: resets the flag, disconnects, stops both timers, drops the
		// confirm button, hides progress and closes the dialog. Each step checks for null first,
		// so a second call only repeats the disconnect.
		CoreInterface.sendSecFlag = 0;
		CoreInterface.disconnect();
		if(null != sendsectimer) {
			sendsectimer.cancel();
			sendsectimer = null;
		}
		if(null != secondAuthTimer) {
			secondAuthTimer.cancel();
			secondAuthTimer = null;
		}
		if(null != confirmBtn) {
			confirmBtn = null;
		}
		this.endProgressBar();
		if(null != alertdialog) {
			alertdialog.dismiss();
			alertdialog = null;
		}
	}
	public void onFinishFirstLoginDialog() {
		// Ends the first-login flow in the same way: background disconnect, both timers cancelled
		// and cleared, progress hidden, dialog dismissed; the null checks let the timers and the
		// cancel path all call it.
		instance.disconnect();
		if ( ctimer != null) {
			ctimer.cancel();
			ctimer = null;

		}
		if ( firstLoginTimer != null) {
			firstLoginTimer.cancel();
			firstLoginTimer = null;

		}
		instance.endProgressBar();
		if ( firstLoginDialog!= null) {
			firstLoginDialog.dismiss();
			firstLoginDialog = null;
		}
	}
}
