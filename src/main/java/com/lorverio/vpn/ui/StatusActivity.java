/*
 * Shows the live state of the VPN connection: server, port, user, connected time, byte counters,
 * private addresses, DNS servers and routes, all taken from CoreInterface.getConfig(). initViews
 * fills the screen once, registers an observer and starts a Handler loop; the runnable repaints
 * every TIME ms until onDestroy removes it. An optional redirect row comes from the "url_redirect"
 * shared preferences. Its URL is opened automatically once per connection while ReconnectService's
 * first-redirect flag is set. The disconnect button asks for confirmation, then on a background
 * thread logs out, clears both connection configs, starts MainActivity_ and finishes the other
 * activities.
 */
package com.lorverio.vpn.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.model.RouteModel;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.App;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.StatesBarUtil;
import com.lorverio.vpn.util.WisdombudUtil_App;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 连接状态界面
 */
@EActivity(R.layout.status)
public class StatusActivity extends BaseActivity {

    /**
     * Delay in milliseconds between refreshes, used by refresh().
     */
    public static final int TIME = 5000;
    @ViewById
    protected Button unConnect;
    /**
     * Not injected like its neighbours; initViews looks it up by id before the first refresh is
     * posted, so the runnable can always use it.
     */
    protected TextView connectDesc;
    @ViewById
    protected ScrollView statusScrollView;
    @ViewById
    protected LinearLayout statusValue;
    @ViewById
    protected TextView statusServer;
    @ViewById
    protected TextView statusPort;
    @ViewById
    protected TextView statusUserName;
    @ViewById
    protected TextView statusConnectTime;
    @ViewById
    protected TextView receiveNumber;
    @ViewById
    protected TextView sendNumber;
    @ViewById
    protected TextView cltPrivIpv4;
    @ViewById
    protected TextView svrPrivIpv4;
    @ViewById
    protected TextView netmaskIpv4;
    @ViewById
    protected TextView dnsIpv4;
    @ViewById
    protected TextView route;
    @ViewById
    protected RelativeLayout url_redirect_layout;
    @ViewById
    protected TextView urlRedirect;

    /**
     * Created in initViews on the thread that runs it, so the posted runnable runs on that
     * thread's looper.
     */
    private Handler handler;

    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;

    /**
     * Re-reads the config on every tick and always reschedules itself at the end, so the screen
     * refreshes every 5 s whether connected or not, until it is destroyed.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            BYODVPNConnectionConfig config = getBYODVPNConnectionConfig();
            // The flag is cleared after the first automatic open, so later ticks only show the row
            // and do not reopen the URL.
            if(CoreInterface.getVpnConnectState() && ReconnectService.getFirstRedirectUrlFlag()){
                showUrlRedirect(true);
                ReconnectService.setFirstRedirectUrlFlag(false);
            }else{
                showUrlRedirect(false);
            }
            if (config.isConnectState()) {
                statusServer.setText(config.getUrl());
                statusPort.setText(config.getPort());
                statusUserName.setText(config.getUserName());
                cltPrivIpv4.setText(config.getCltPrivIpv4());
                svrPrivIpv4.setText(config.getSvrPrivIpv4());
                netmaskIpv4.setText(config.getNetmaskIpv4());
                List<String> dns = config.getDnsList();
                if (dns != null && !dns.isEmpty()) {
                    StringBuffer sb = new StringBuffer();
                    for (String eachdns : dns) {
                        sb.append("\r\n");
                        sb.append(eachdns);
                    }
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    dnsIpv4.setText(sb.toString());
                } else {
                    dnsIpv4.setText("");
                }
                List<RouteModel> routes = config.getRouteList();
                if (routes != null && !routes.isEmpty()) {
                    StringBuffer sb = new StringBuffer();
                    for (RouteModel eachRoute : routes) {
                        sb.append("\r\n");
                        sb.append(eachRoute.getRoute());
                        sb.append("/");
                        sb.append(eachRoute.getMask());
                    }
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(0);
                    route.setText(sb.toString());
                } else {
                    route.setText("");
                }

                statusConnectTime.setText(getStatusConnectTime(config.getConnectTime()));
                receiveNumber.setText(config.recieverBytes + getString(R.string.bytes));
                sendNumber.setText(config.senderBytes + getString(R.string.bytes));
                // Resource 0 clears the disconnected background image.
                statusScrollView.setBackgroundResource(0);
                statusValue.setVisibility(View.VISIBLE);
                connectDesc.setVisibility(View.GONE);
            } else {
                //断线
                statusValue.setVisibility(View.GONE);
                connectDesc.setVisibility(View.VISIBLE);
                statusScrollView.setBackgroundResource(R.drawable.connect_off);
            }
            // Reached in both branches, so the loop keeps running while disconnected as well.
            refresh();
        }
    };

    private void refresh() {
        handler.postDelayed(runnable, TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the pending runnable would keep updating views of a destroyed activity.
        handler.removeCallbacks(runnable);
        // Pairs with addObserver in initViews.
        BYODObserverManager.getInstance().removeObserver(observer);
    }

    /**
     * Registered under this class name; it only delegates to the base behaviour.
     */
    private final BYODObserver observer = new BYODObserver(StatusActivity.class.getName()) {
        @Override
        public void vpnStateNotice(BYODVPNConnectionConfig state) {
            super.vpnStateNotice(state);
        }
    };

    @AfterViews
    protected void initViews() {
        BYODVPNConnectionConfig config = getBYODVPNConnectionConfig();
        connectDesc = (TextView) findViewById(R.id.connectDesc);
        // Creates the handler only once, so repeated calls reuse the same one.
        if (handler == null) {
            handler = new Handler();
        }
        if (config.isConnectState()) {
            statusServer.setText(getBYODVPNConnectionConfig().getUrl());
            statusPort.setText(getBYODVPNConnectionConfig().getPort());
            statusUserName.setText(getBYODVPNConnectionConfig().getUserName());
            statusConnectTime.setText(getStatusConnectTime(getBYODVPNConnectionConfig().getConnectTime()));
            receiveNumber.setText(getBYODVPNConnectionConfig().recieverBytes + getString(R.string.bytes));
            sendNumber.setText(getBYODVPNConnectionConfig().senderBytes + getString(R.string.bytes));
            cltPrivIpv4.setText(getBYODVPNConnectionConfig().getCltPrivIpv4());
            svrPrivIpv4.setText(getBYODVPNConnectionConfig().getSvrPrivIpv4());
            netmaskIpv4.setText(getBYODVPNConnectionConfig().getNetmaskIpv4());
            List<String> dns = getBYODVPNConnectionConfig().getDnsList();
            if (dns != null && !dns.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for (String eachdns : dns) {
                    sb.append("\r\n");
                    sb.append(eachdns);
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                dnsIpv4.setText(sb.toString());
            } else {
                dnsIpv4.setText("");
            }
            List<RouteModel> routes = getBYODVPNConnectionConfig().getRouteList();
            if (routes != null && !routes.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for (RouteModel eachRoute : routes) {
                    sb.append("\r\n");
                    sb.append(eachRoute.getRoute());
                    sb.append("/");
                    sb.append(eachRoute.getMask());
                }
                sb.deleteCharAt(0);
                sb.deleteCharAt(0);
                route.setText(sb.toString());
            } else {
                route.setText("");
            }
            statusScrollView.setBackgroundResource(0);
            statusValue.setVisibility(View.VISIBLE);
            connectDesc.setVisibility(View.GONE);
        } else {
            statusScrollView.setBackgroundResource(R.drawable.connect_off);
            statusValue.setVisibility(View.GONE);
            connectDesc.setVisibility(View.VISIBLE);
        }
        BYODObserverManager.getInstance().addObserver(observer);
        if(CoreInterface.getVpnConnectState() && ReconnectService.getFirstRedirectUrlFlag()){
            showUrlRedirect(true);
            ReconnectService.setFirstRedirectUrlFlag(false);
        }else{
            showUrlRedirect(false);
        }
        // Starts the loop; the first repaint happens TIME ms after the views are filled.
        refresh();
    }
    /**
     * The redirect row is shown only when both "url" and "title" are stored. The URL is opened
     * only when openUrl is true.
     */
    protected void showUrlRedirect(boolean openUrl) {
        SharedPreferences sharedPreferences = HSVpnApi.getContext().getSharedPreferences("url_redirect", Context.MODE_PRIVATE);
        String url = sharedPreferences.getString("url", null);
        String title = sharedPreferences.getString("title", null);
        if(url == null || title == null){
            url_redirect_layout.setVisibility(View.GONE);
        }else{
            url_redirect_layout.setVisibility(View.VISIBLE);
            // The title must hold "en=$" before any "&zh=$", otherwise index 1 below throws.
            // Example: "en=$Portal&zh=$..." splits to "en=$Portal", which leaves "Portal" as the
            // shown text.
            String[] titleParts = title.split("[&]" + "zh=[$]");
            String[] englishParts = titleParts[0].split("en=[$]");
            urlRedirect.setText(englishParts[1]);
            if(openUrl)
                WisdombudUtil_App.openUrlChanged(AdvancedActivity.instance, url);
        }
    }
    /**
     * A tap always opens the stored URL, unlike the automatic first-connection path.
     */
    @Click
    protected void url_redirect_click(){
        showUrlRedirect(true);
    }
    /**
     * 点击断开按钮时提示确认
     */
    @Click
    protected void unConnect() {
        // Not cancelable, so the user has to answer yes or no.
        final AlertDialog alertDialog = new AlertDialog.Builder(StatusActivity.this).create();
        alertDialog.setTitle(getString(R.string.prompt));
        alertDialog.setMessage(getString(R.string.disConnect));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // disConnect is a background method, so the dialog is dismissed without waiting
                // for the logout to finish.
                disConnect();
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    @Background
    public void disConnect() {

        try {
            // When no connection is active, nothing at all happens.
            if (CoreInterface.getVpnConnectState()) {
                //注销连接
                CoreInterface.logout();
                // Each cleanup step has its own try, so one failure does not skip the steps after
                // it.
                try {
                    BYODVPNConnectionConfig.blank();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BYODSSLConnectionConfig.blank();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                // Needed because the activity is started from the application context rather than
                // from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //构造MainActivity组件
                ComponentName cn = new ComponentName("com.lorverio.vpn", "com.lorverio.vpn.ui.MainActivity_");
                intent.setComponent(cn);
                App.getContext().startActivity(intent);
                try {
                    // A missing instance throws, and that exception is caught and printed.
                    MainActivity.instance.finish();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    AdvancedActivity.instance.finish();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                StatesBarUtil.cancelStatesBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BYODVPNConnectionConfig getBYODVPNConnectionConfig() {
        return CoreInterface.getConfig();
    }

    public String getStatusConnectTime(Long time) {
        // Whole seconds since time (in epoch milliseconds); time is unboxed, so it must not be
        // null. Example: 3725 s gives hours 1, leaving 125, then minutes 2 and seconds 5, shown as
        // "01:02:05"; hours of 100 or more print in full.
        long elapsed = (System.currentTimeMillis() - time) / 1000;
        String text = "";
        // 计算时
        long hours = elapsed / 3600;
        elapsed = elapsed - hours * 60 * 60;
        // 计算分
        long minutes = elapsed / 60;
        elapsed = elapsed - minutes * 60;
        // 计算秒
        long second = elapsed;
        text += (hours < 10 ? ("0" + hours) : hours) + ":" + (minutes < 10 ? ("0" + minutes) : minutes) + ":" + (second < 10 ? ("0" + second) : second);
        return text;
    }

    /**
     * Can be called from any thread, since the work runs on the UI thread. The counters are read
     * from the current config, not from the argument, and a toast is shown when the argument
     * reports a disconnection.
     */
    @UiThread
    public void setScrollViewBackground(BYODVPNConnectionConfig config) {
        if (config.isConnectState()) {
            statusScrollView.setBackgroundResource(0);
            statusValue.setVisibility(View.VISIBLE);
            connectDesc.setVisibility(View.GONE);
            receiveNumber.setText(getBYODVPNConnectionConfig().recieverBytes + getString(R.string.bytes));
            sendNumber.setText(getBYODVPNConnectionConfig().senderBytes + getString(R.string.bytes));
        } else {
            statusScrollView.setBackgroundResource(R.drawable.connect_off);
            statusValue.setVisibility(View.GONE);
            connectDesc.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.alreadyUnConnect), Toast.LENGTH_SHORT).show();
        }
    }
}
