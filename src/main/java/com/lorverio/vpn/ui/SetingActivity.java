/*
 * Settings screen that shows and flips three stored yes/no switches (auto reconnect, status bar,
 * wake lock) and offers an exit that tears down the VPN and kills the process. Each switch value
 * is a string row in the system config table, read by getConfigValue and written by
 * updateConfigValue. The on/off image of each ImageView is derived from that stored value each
 * time rather than kept in a field. The DAOs and views are injected before initViews runs, so the
 * images are set from the database once the layout is bound. Clicks reread the stored value, flip
 * it, and update image and row together, and the wake lock switch first asks for confirmation.
 */
package com.lorverio.vpn.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.App;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.SecurityUtil;
import com.lorverio.vpn.util.StatesBarUtil;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.seting)
public class SetingActivity extends BaseActivity {
    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;
    @ViewById(R.id.settingStatesBar)
    ImageView switchStatesBarView;
    /**
     * Backs every switch: rows are looked up through the systemcfgKey column with the keys
     * autoConnection, statesBar and wakeLock.
     */
    @OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
    Dao<SystemConfigModel, Long> configDao;
    @ViewById(R.id.settingAutoReconnect)
    ImageView switchReconnectView;
    @ViewById(R.id.settingWakeLock)
    ImageView switchWakeLockView;

    @AfterViews
    protected void initViews() {
        // Any stored value other than exactly "yes" shows the off image. That includes the empty
        // string getConfigValue returns when no row matches or the query throws, so a missing row
        // reads as off.
        if (this.getConfigValue("autoConnection").equals("yes")) {
            switchReconnectView.setImageResource(R.drawable.on);
        } else {
            switchReconnectView.setImageResource(R.drawable.off);
        }
        if (this.getConfigValue("statesBar").equals("yes")) {
            switchStatesBarView.setImageResource(R.drawable.on);
        } else {
            switchStatesBarView.setImageResource(R.drawable.off);
        }
        if (this.getConfigValue("wakeLock").equals("yes")) {
            switchWakeLockView.setImageResource(R.drawable.on);
        } else {
            switchWakeLockView.setImageResource(R.drawable.off);
        }
    }

    /**
     * Returns the systemcfgvalue of the first row whose systemcfgKey equals key, or "" when no row
     * matches or an SQLException is caught. Rows are sorted by sysConfigId ascending, so
     * duplicates resolve to the lowest id: with rows (id 3, "yes") and (id 7, "no") for one key,
     * the result is "yes".
     */
    private String getConfigValue(String key) {
        String value = "";
        try {
            List<SystemConfigModel> selList = configDao.queryBuilder()
                    .orderBy("sysConfigId", true).where()
                    .eq("systemcfgKey", key).query();
            if (selList != null && selList.size() > 0) {
                SystemConfigModel config = selList.get(0);
                value = config.getSystemcfgvalue();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Repeats the ordered lookup of getConfigValue so it writes the same row that method reads.
     * When no row has this key nothing is inserted and the call has no effect, and SQL errors are
     * only printed.
     */
    private void updateConfigValue(String key, String value) {
        try {
            List<SystemConfigModel> selList = configDao.queryBuilder()
                    .orderBy("sysConfigId", true).where()
                    .eq("systemcfgKey", key).query();
            if (selList != null && selList.size() > 0) {
                SystemConfigModel config = selList.get(0);
                config.setSystemcfgvalue(value);
                configDao.update(selList.get(0));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before quitting. The dialog cannot be dismissed by back or an outside touch, and only
     * the positive button reaches logout, which ends the whole process.
     */
    @Click
    public void exit() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(this.getString(R.string.prompt));
        alertDialog.setMessage(this.getString(R.string.exit));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                this.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SetingActivity.this.logout();
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                this.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * logout
     */
    private void logout() {
        // A connected VPN is shut down through CoreInterface.logout alone; otherwise each piece is
        // torn down directly. Every step has its own try block, so an exception in one does not
        // skip the steps after it.
        if (CoreInterface.getVpnConnectState()) {
            try {
                CoreInterface.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                BYODVPNConnection.getInstance().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BYODVPNConnectionConfig.blank();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // clearScvpn runs before the SSL disconnect, and the two share one try block, so
                // an exception from clearScvpn also skips the disconnect.
                BYODSSLConnection.clearScvpn();
                BYODSSLConnection.getInstance().disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BYODSSLConnectionConfig.blank();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CoreInterface.stopService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both activities are finished and the status bar notification and reconnect flag are
        // cleared before killProcess, since nothing after that call runs. MainActivity.instance is
        // read from a static field, and any exception from it is caught so it cannot stop the
        // shutdown.
        this.finish();
        try {
            MainActivity.instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatesBarUtil.cancelStatesBar();
        BYODSSLConnectionConfig.getInstance().reConnectFlag = false;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void updateRememberMe(String newValue) {
        try {
            if ("yes".equals(newValue)) {
                if (BYODVPNConnectionConfig.getInstance().getConnectName() != null
                        && !"".equals(BYODVPNConnectionConfig.getInstance()
                        .getConnectName())) {
                    List<VpnConfigInfo> vpnList;
                    vpnList = vpnDao
                            .queryBuilder()
                            .where()
                            .eq("connactionName",
                                    BYODVPNConnectionConfig.getInstance()
                                            .getConnectName()).query();
                    if (!vpnList.isEmpty()) {
                        VpnConfigInfo vpnInfo = vpnList.get(0);
                        vpnInfo.setPassword(SecurityUtil
                                .encrypt(BYODVPNConnectionConfig.getInstance()
                                        .getPassword()));
                        vpnDao.update(vpnInfo);
                    }
                }
            } else {
                List<VpnConfigInfo> vpnInfoList = vpnDao.queryForAll();
                for (VpnConfigInfo vpnInfo : vpnInfoList) {
                    vpnInfo.setPassword("");
                    vpnDao.update(vpnInfo);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Click
    public void settingAutoReconnect() {
        // The new value is the opposite of the stored one. The image and the row are changed in
        // the same branch, which keeps the switch display and the database in step whenever the
        // row exists.
        if (getConfigValue("autoConnection").equals("yes")) {
            switchReconnectView.setImageResource(R.drawable.off);
            this.updateConfigValue("autoConnection", "no");

        } else {
            switchReconnectView.setImageResource(R.drawable.on);
            this.updateConfigValue("autoConnection", "yes");
        }
    }

    /**
     * Shows a short toast. The subclass overrides this to post it to the main thread, so callers
     * on any thread may use it.
     */
    @UiThread
    public void showTag(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike the other switches, this one acts at once. Turning it off cancels the notification,
     * turning it on posts one through StatesBarUtil.stateBarNotify, and the new value is stored in
     * both cases.
     */
    @Click
    public void settingStatesBar() {
        String openStatesBar;
        if (getConfigValue("statesBar").equals("yes")) {
            openStatesBar = "no";
            switchStatesBarView.setImageResource(R.drawable.off);
            StatesBarUtil.cancelStatesBar();
        } else {
            openStatesBar = "yes";
            switchStatesBarView.setImageResource(R.drawable.on);
            StatesBarUtil.stateBarNotify("VPN",
                    App.getContext().getString(R.string.company), "",
                    "VPN_STATEBAR_ID");
        }
        updateConfigValue("statesBar", openStatesBar);
    }

    /**
     * Only works out the target state and its image. Nothing is stored or redrawn here, because
     * the change is applied only if the user confirms in showWakeLockDialog.
     */
    @Click
    public void settingWakeLock() {
        final String wakeLockStatus;
        final int switchImage;
        if (getConfigValue("wakeLock").equals("yes")) {
            wakeLockStatus = "no";
            switchImage = R.drawable.off;

        } else {
            wakeLockStatus = "yes";
            switchImage = R.drawable.on;
        }
        this.showWakeLockDialog(wakeLockStatus, switchImage);
    }

    /**
     * The dialog text depends on the direction: "no" uses the off prompt strings and "yes" the on
     * prompt strings. The positive button applies the image passed in and stores wakeLockStates,
     * while the negative button only closes, leaving image and row unchanged.
     */
    private void showWakeLockDialog(final String wakeLockStates, final int switchImage) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        if (wakeLockStates.equals("no")) {
            alertDialog.setTitle(App.getContext().getString(R.string.off_prompt));
            alertDialog.setMessage(App.getContext().getString(
                    R.string.sleep_off_prompt));
        } else if (wakeLockStates.equals("yes")) {
            alertDialog.setTitle(App.getContext().getString(R.string.on_prompt));
            alertDialog.setMessage(App.getContext().getString(
                    R.string.sleep_on_prompt));
        }
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.getContext()
                        .getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchWakeLockView.setImageResource(switchImage);
                        updateConfigValue("wakeLock", wakeLockStates);
                        alertDialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, App.getContext()
                        .getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        alertDialog.dismiss();
                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }
}
