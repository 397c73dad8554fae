/*
 * Shows the stored VPN connection entries as an expandable list and handles the actions in each
 * entry's single child row: log in or out, edit, change password, open the resource list, and
 * delete. Entries come from a list set by the hosting activity and are persisted through an
 * ORMLite Dao. Each group row reads the current connection config from CoreInterface to choose its
 * status icon. The child row uses the same config to pick button labels and to enable or grey out
 * buttons. The hosting context must be a VpnListActivity, because handlers cast it to call
 * showTag, the progress bar and list refresh. Logging in always goes through login(), which
 * updates the visited flags in the database and restarts the main activity.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.App;
import com.lorverio.vpn.util.StatesBarUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * The group count and group views read vpnConfigInfoList directly, so setVpnConfigInfoList must be
 * called before the list view asks for groups, or getGroupCount throws a NullPointerException.
 */
public class VpnListAdapter extends BaseExpandableListAdapter {
    /**
     * Upper bound on old and new password length in the change-password dialog: a password of 32
     * characters is rejected and one of 31 passes. It is public and static, so a change applies to
     * every adapter instance.
     */
    public static int MaxPwdLength = 31;
    private final Context context;
    private List<VpnConfigInfo> vpnConfigInfoList;
    private Dao<VpnConfigInfo, Long> dao;
    /**
     * Password complexity rules, stored per connection under keys made of a rule name followed by
     * the active connection name from HSVpnApi. The whole file is cleared when the active entry is
     * deleted or disconnected.
     */
    final SharedPreferences passwordRules = HSVpnApi.getContext().getSharedPreferences("managerComplexityNum", Activity.MODE_PRIVATE);
    /**
     * Holds the per-connection "resourceListFlag" that enables the resource list button. It is
     * cleared together with passwordRules.
     */
    final SharedPreferences resourceListPreferences = HSVpnApi.getContext().getSharedPreferences("manageResourceList", Activity.MODE_PRIVATE);
    /**
     * Fixed path in the app's files directory, resolved once when the adapter is built. The file
     * is deleted on the same occasions that clear the two preference files.
     */
    String path = HSVpnApi.getContext().getFilesDir().getAbsolutePath() + "/resourceList.html";
    File file = new File(path);
    public List<VpnConfigInfo> getVpnConfigInfoList() {
        return vpnConfigInfoList;
    }

    public void setVpnConfigInfoList(List<VpnConfigInfo> vpnConfigInfoList) {
        this.vpnConfigInfoList = vpnConfigInfoList;
    }

    /**
     * Only stores its arguments. The list is supplied later through setVpnConfigInfoList, and the
     * preference files and path are field initialisers that need HSVpnApi.getContext() to be ready
     * when the adapter is built.
     */
    public VpnListAdapter(Context context, Dao<VpnConfigInfo, Long> dao) {
        this.context = context;
        this.dao = dao;
    }

    @Override
    public Object getGroup(int index) {
        // Positions come straight from the list view, so an index outside the current list throws.
        return vpnConfigInfoList.get(index);
    }

    @Override
    public int getGroupCount() {
        return vpnConfigInfoList.size();
    }

    @Override
    public long getGroupId(int index) {
        // The entry's own id, so that it stays with the entry when an earlier one is removed.
        return vpnConfigInfoList.get(index).getVpnId();
    }

    /**
     * 用于设置一级列表项视图，显示连接信息和连接状态
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Every text and the icon are set again below, so no value
        // from the previous entry is left behind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.vpnlist_adapter, null);
        }

        TextView groupText = (TextView) convertView.findViewById(R.id.connectionName);
        groupText.setText(vpnConfigInfoList.get(groupPosition).getConnactionName().trim());

        TextView adapterServer = (TextView) convertView.findViewById(R.id.adapterServer);
        adapterServer.setText(vpnConfigInfoList.get(groupPosition).getVpnServer());

        TextView adapterPort = (TextView) convertView.findViewById(R.id.adapterPort);
        adapterPort.setText(vpnConfigInfoList.get(groupPosition).getVpnPort());

        TextView adapterUserName = (TextView) convertView.findViewById(R.id.adapterUserName);
        adapterUserName.setText(vpnConfigInfoList.get(groupPosition).getUserName());

        ImageView imageView = (ImageView) convertView.findViewById(R.id.connectStatus);
        // The icon is green only when all three hold: a config exists, it reports connected, and
        // its vpnId is this entry's id. For example, a config with vpnId 3 that is not connected
        // still shows entry 3 as off.
        BYODVPNConnectionConfig connectionConfig = CoreInterface.getConfig();
        VpnConfigInfo vpnConfigInfo = vpnConfigInfoList.get(groupPosition);
        if ((connectionConfig != null) && connectionConfig.isConnectState()
                && (vpnConfigInfo.getVpnId() == connectionConfig.getVpnId())) {
            imageView.setBackgroundResource(R.drawable.connect_on);
        } else {
            imageView.setBackgroundResource(R.drawable.connect_off);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Works together with getGroupId returning each entry's vpnId, so ids stay unique only
        // while no two entries in the list share a vpnId.
        return true;
    }

    /**
     * 用于设置点击字View后展开的视图
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        BYODVPNConnectionConfig connectionConfig;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.vpnlist_item_adapter, null);
        }
        // Read fresh on every bind, so each rebind (for example after notifyDataSetChanged) shows
        // the state as it is now.
        connectionConfig = CoreInterface.getConfig();
        VpnConfigInfo vpnConfigInfo = this.vpnConfigInfoList.get(groupPosition);
        Button buttonLogin = (Button) convertView.findViewById(R.id.adapterItemLoginOrLogout);
        // The label depends only on the id match and not on the connected flag. An entry whose id
        // is in the config reads "unConnect" even while the group icon shows it as off.
        if (connectionConfig != null && vpnConfigInfo.getVpnId() == connectionConfig.getVpnId()) {
            buttonLogin.setText(App.getContext().getString(R.string.unConnect));
        } else {
            buttonLogin.setText(App.getContext().getString(R.string.login));
        }
        // The label is captured at bind time. The click handlers decide from this text and not
        // from the current button state, so a state change after binding is seen only after the
        // row is bound again.
        final String text = buttonLogin.getText().toString().trim();
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A direct login runs only when the label is "login" and no VPN is connected. For
                // example, if the label is "login" but another entry is connected, control falls
                // to the confirmation dialog, and its Listener logs out before logging in.
                if (text.equals(App.getContext().getString(R.string.login)) && !CoreInterface.getVpnConnectState()) {
                    // Each teardown step has its own try block, so a failure in one still lets the
                    // rest run. The order is the VPN connection, then its config, then the SSL
                    // connection, then its config, then the service. login runs only after all
                    // five.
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
                    login(vpnConfigInfo);
                } else {
                    // Shown both for "unConnect" and for "login while connected". The Listener
                    // gets the captured label and decides which of the two paths to take.
                    final AlertDialog alertDialog = new AlertDialog.Builder(VpnListAdapter.this.context).create();
                    alertDialog.setTitle(App.getContext().getString(R.string.prompt));
                    alertDialog.setMessage(App.getContext().getString(R.string.disConnect));
                    alertDialog.setCancelable(false);
                    // Listener gets the entry bound in this view. It does not get the position, so
                    // a later removal from the list does not change which entry it acts on.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.getContext().getString(R.string.yes), new Listener(text, vpnConfigInfo));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, App.getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
            }
        });

        Button edit = (Button) convertView.findViewById(R.id.adapterItemEdit);
        edit.setClickable(true);
        edit.setFocusable(true);
        edit.setBackgroundResource(R.drawable.common_title_btn_normal);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context must be an Activity for getLayoutInflater and BYODDialog. Otherwise
                // this cast throws a ClassCastException.
                LayoutInflater inflater = ((Activity) VpnListAdapter.this.context).getLayoutInflater();
                final View layout = inflater.inflate(R.layout.vpn_editconfig_dialog, null);
                final BYODDialog alertDialog = new BYODDialog((Activity) VpnListAdapter.this.context, R.style.newConnect, layout);
                alertDialog.setContentView(layout);
                // Fetched again by position when the edit button is clicked. The fields are filled
                // from the entry at that position at that moment, not from the one captured at
                // bind time.
                final VpnConfigInfo editedConfig = VpnListAdapter.this.vpnConfigInfoList.get(groupPosition);
                EditText connectionName = (EditText) layout.findViewById(R.id.vpnConnName);
                connectionName.setText(editedConfig.getConnactionName());
                EditText server = (EditText) layout.findViewById(R.id.vpnServerURL);
                server.setText(editedConfig.getVpnServer());
                EditText port = (EditText) layout.findViewById(R.id.vpnPort);
                port.setText(editedConfig.getVpnPort());
                EditText userName = (EditText) layout.findViewById(R.id.editUserName);
                userName.setText(editedConfig.getUserName());
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(false);
                // 点击编辑；将用户页面修改的信息保存到数据库中
                  final Button btnEditConnection = (Button) layout.findViewById(R.id.btnEditConnection);
                // 用户名输入框回车时将焦点移到编辑按钮

                userName.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // The key action is not checked, so this runs on both key-down and key-up
                        // of Enter. Returning false lets the EditText still handle the key as
                        // well.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            btnEditConnection.setFocusable(true);
                            btnEditConnection.setFocusableInTouchMode(true);
                            btnEditConnection.requestFocus();
                            btnEditConnection.requestFocusFromTouch();
                        }
                        return false;
                    }
                });
                btnEditConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The views are looked up again from the dialog layout, so the values read
                        // are whatever the user typed into the dialog.
                        EditText connectionName = (EditText) layout.findViewById(R.id.vpnConnName);
                        EditText server = (EditText) layout.findViewById(R.id.vpnServerURL);
                        EditText port = (EditText) layout.findViewById(R.id.vpnPort);
                        EditText userName = (EditText) layout.findViewById(R.id.editUserName);
                        // Checks stop at the first failure, in this order: name, server, port
                        // empty, port range (a value that is no number of at most five digits is
                        // out of range), user name.
                        if (connectionName.getText().toString().equals("")) {
                            // Setting focusableInTouchMode before requestFocus lets focus land on
                            // the field even in touch mode, where requestFocus is ignored for
                            // views that are not focusable in touch mode.
                            connectionName.setFocusable(true);
                            connectionName.setFocusableInTouchMode(true);
                            connectionName.requestFocus();
                            ((VpnListActivity) VpnListAdapter.this.context).showTag(VpnListAdapter.this.context.getString(R.string.connactionNameNotNull));
                            return;
                        }
                        if (server.getText().toString().equals("")) {
                            server.setFocusable(true);
                            server.setFocusableInTouchMode(true);
                            server.requestFocus();
                            ((VpnListActivity) VpnListAdapter.this.context).showTag(VpnListAdapter.this.context.getString(R.string.serverNotNull));
                            return;
                        }
                        // The range test after this one checks the pattern first. Because of
                        // short-circuit evaluation, Integer.parseInt only ever sees one to five
                        // digits and cannot throw. For example, "70000" fits the pattern but fails
                        // the upper bound, "0" fails the lower bound, and "8a" fails the pattern.
                        if (port.getText().toString().equals("")) {
                            port.setFocusable(true);
                            port.setFocusableInTouchMode(true);
                            port.requestFocus();
                            ((VpnListActivity) VpnListAdapter.this.context).showTag(VpnListAdapter.this.context.getString(R.string.portNotNull));
                            return;
                        }
                        // 判断端口号是否在规定范围内
                        if (!port.getText().toString().matches("\\d{1,5}") || (Integer.parseInt(port.getText().toString()) < 1) || (Integer.parseInt(port.getText().toString()) > 65535)) {
                            port.setFocusable(true);
                            port.setFocusableInTouchMode(true);
                            port.requestFocus();
                            ((VpnListActivity) VpnListAdapter.this.context).showTag(VpnListAdapter.this.context.getString(R.string.lenillegal));
                            return;
                        }
                        if (userName.getText().toString().equals("")) {
                            userName.setFocusable(true);
                            userName.setFocusableInTouchMode(true);
                            userName.requestFocus();
                            ((VpnListActivity) VpnListAdapter.this.context).showTag(VpnListAdapter.this.context.getString(R.string.loginNameNotNull));
                            return;
                        }
                        try {
                            // Looks for any other entry (a different vpnId) that already uses the
                            // typed name. Keeping this entry's own name passes, because its own id
                            // is excluded. A clash clears the name field and keeps the dialog
                            // open.
                            List<VpnConfigInfo> configInfoList = dao.queryBuilder().where().eq("connactionName", connectionName.getText().toString()).and().ne("vpnId", editedConfig.getVpnId()).query();
                            if (configInfoList.size() > 0) {
                                connectionName.setFocusable(true);
                                connectionName.setFocusableInTouchMode(true);
                                connectionName.requestFocus();
                                connectionName.setText("");
                                ((VpnListActivity) VpnListAdapter.this.context).showTag(VpnListAdapter.this.context.getString(R.string.vpnEditPrompt_exist));
                                return;
                            }
                            // The in-memory list entry is changed in place and then written with
                            // dao.update, so the list and the database agree without a reload of
                            // the object.
                            VpnConfigInfo config = VpnListAdapter.this.vpnConfigInfoList.get(groupPosition);
                            config.setConnactionName(connectionName.getText().toString());
                            config.setVpnServer(server.getText().toString());
                            config.setVpnPort(port.getText().toString());
                            config.setUserName(userName.getText().toString());
                            // Only this entry's visited flag is set here. Other rows are left as
                            // they are, unlike login(), which clears the flag on rows with other
                            // names.
                            config.setIsVisit("1");
                            dao.update(config);
                            // 重新显示列表
                            ((VpnListActivity) VpnListAdapter.this.context).showVpnConfigInfoList();
                            // Reached only after a successful update. If a SQLException is thrown,
                            // the trace is printed and the dialog stays open with the user's
                            // input.
                            alertDialog.dismiss();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final Button cancel = (Button) layout.findViewById(R.id.editConnectionCancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.cancel();
                    }
                });
            }
        });

        Button reset = (Button) convertView.findViewById(R.id.resetPassword);
        // Server-side password change: the entry must be the one in the config, the VPN must be
        // connected, HSVpnApi's active name must match this entry's name, and a change-password
        // URL must exist. Otherwise the local dialog branch below is tried.
        if (
                (CoreInterface.getVpnConnectState()) && (connectionConfig != null)
                        && (vpnConfigInfo.getVpnId() == connectionConfig.getVpnId())
                        && (HSVpnApi.getConnactionName().equals(vpnConfigInfo.getConnactionName()))
                        && (HSVpnApi.getChangePwdUrl() != null)
                ) {
            // The URL must be non-empty, and its length minus 7 must be at most 255, which means
            // at most 262 characters. For example, a 262-character URL enables the button and a
            // 263-character one greys it out.
            if (HSVpnApi.getChangePwdUrl().length() >= 1 && HSVpnApi.getChangePwdUrl().length() - 7 <= 255) {
                reset.setClickable(true);
                reset.setFocusable(true);
                reset.setBackgroundResource(R.drawable.common_title_btn_normal);
                reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All work is passed to CoreInterface. No dialog or input is shown on this
                        // path.
                        CoreInterface.changePwdUrl(null);
                    }
                });
            } else {
                // This branch runs while the view is being bound, so the error tag is shown on
                // every bind of this row, not on a click.
                reset.setClickable(false);
                reset.setFocusable(false);
                reset.setBackgroundResource(R.color.greyBtn);
                ((VpnListActivity) context).showTag(context.getString(R.string.url_len_err));
            }
        } else if (connectionConfig != null && vpnConfigInfo.getVpnId() == connectionConfig.getVpnId() && connectionConfig.getAllowPwd() != 0) {
            // Local password dialog: only for the entry in the config, and only when its
            // allow-password value is non-zero. Unlike the first branch, it does not need the
            // connected flag.
            reset.setClickable(true);
            reset.setFocusable(true);
            reset.setBackgroundResource(R.drawable.common_title_btn_normal);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 获得布局
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    final View dialogReset = inflater.inflate(R.layout.main_seting_password_dialog, null);

                    final BYODDialog alertDialog = new BYODDialog((Activity) context, R.style.newConnect, dialogReset);
                    alertDialog.setContentView(dialogReset);
                    alertDialog.show();
                    // Missing keys default to 0, and 0 means the rule is not set. The keys use the
                    // active connection name from HSVpnApi, not this entry's name.
                    int minPasswordLength = passwordRules.getInt("minPasswordLength" + HSVpnApi.getConnactionName(), 0);
                    int minCapitalLetterNum = passwordRules.getInt("minCapitalLetterNum" + HSVpnApi.getConnactionName(), 0);
                    int minLowerLetterNum = passwordRules.getInt("minMinLowerLetterNum" + HSVpnApi.getConnactionName(), 0);
                    int minNumericCharactersNum = passwordRules.getInt("minNumericCharactersNum" + HSVpnApi.getConnactionName(), 0);
                    int minSpecialCharactersNum = passwordRules.getInt("minSpecialCharactersNum" + HSVpnApi.getConnactionName(), 0);
                    int noIncludeUserName = passwordRules.getInt("noIncludeUserName" + HSVpnApi.getConnactionName(), 0);
                    TextView dialogPasswordComplexity = (TextView) dialogReset.findViewById(R.id.dialogPasswordComplexity);
                    // With no rule set, the hint text is hidden entirely. Otherwise a line is
                    // built only from the non-zero rules.
                    if (minPasswordLength == 0 && minCapitalLetterNum == 0 && minLowerLetterNum == 0 && minNumericCharactersNum == 0 && minSpecialCharactersNum == 0 && noIncludeUserName == 0) {
                        dialogPasswordComplexity.setVisibility(View.GONE);
                    } else {
                        // For example, a minimum length of 8 and one capital letter, with all
                        // others 0, give the heading, a newline, then "<length label>8; <capital
                        // label>1; ". The no-user-name rule adds only its label, with no number.
                        String passwordComplexity = context.getString(R.string.passwordModificationRules) + "\n";
                        if (minPasswordLength != 0) {
                            passwordComplexity = passwordComplexity + context.getString(R.string.minPasswordLength) + minPasswordLength + "; ";
                        }
                        if (minCapitalLetterNum != 0) {
                            passwordComplexity = passwordComplexity + context.getString(R.string.minCapitalLetterNum) + minCapitalLetterNum + "; ";
                        }
                        if (minLowerLetterNum != 0) {
                            passwordComplexity = passwordComplexity + context.getString(R.string.minLowerLetterNum) + minLowerLetterNum + "; ";
                        }
                        if (minNumericCharactersNum != 0) {
                            passwordComplexity = passwordComplexity + context.getString(R.string.minNumericCharactersNum) + minNumericCharactersNum + "; ";
                        }
                        if (minSpecialCharactersNum != 0) {
                            passwordComplexity = passwordComplexity + context.getString(R.string.minSpecialCharactersNum) + minSpecialCharactersNum + "; ";
                        }
                        if (noIncludeUserName != 0) {
                            passwordComplexity = passwordComplexity + context.getString(R.string.noIncludeUserName);
                        }
                        dialogPasswordComplexity.setVisibility(View.VISIBLE);
                        dialogPasswordComplexity.setText(passwordComplexity);
                    }
                    alertDialog.setCanceledOnTouchOutside(false);
                    final Button resetPassword = (Button) dialogReset.findViewById(R.id.reset);
                    final EditText oldPassword = (EditText) dialogReset.findViewById(R.id.oldPassword);
                    final EditText newPassword = (EditText) dialogReset.findViewById(R.id.newPassword);
                    final EditText confirmPassword = (EditText) dialogReset.findViewById(R.id.confirmPassword);
                    // 设置密码输入框不显示长按复制粘贴
                    oldPassword.setLongClickable(false);
                    // Turning off long-click removes the copy/paste menu on all three password
                    // fields.
                    newPassword.setLongClickable(false);
                    confirmPassword.setLongClickable(false);
                    // 确认密码输入框回车时将焦点移到修改按钮
                    confirmPassword.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                resetPassword.setFocusable(true);
                                resetPassword.setFocusableInTouchMode(true);
                                resetPassword.requestFocus();
                                resetPassword.requestFocusFromTouch();
                            }
                            return false;
                        }
                    });
                    // 点击修改密码
                    resetPassword.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The raw text is used without trimming, so spaces count toward the
                            // length limit and toward the equality checks.
                            String oldPwd = oldPassword.getText().toString();
                            String newPwd = newPassword.getText().toString();
                            String confirmPwd = confirmPassword.getText().toString();
                            // 判断用户是否输入旧密码
                            if (oldPwd.equals("")) {
                                oldPassword.setFocusable(true);
                                oldPassword.setFocusableInTouchMode(true);
                                oldPassword.requestFocus();
                                ((VpnListActivity) context).
                                        showTag(context
                                                .getString(R.string.oldPasswordNotNull));
                                return;
                            }
                            // 判断用户是否输入新密码
                            if (newPwd.equals("")) {
                                newPassword.setFocusable(true);
                                newPassword.setFocusableInTouchMode(true);
                                newPassword.requestFocus();
                                ((VpnListActivity) context).
                                        showTag(context
                                                .getString(R.string.newpasswordNotNull));
                                return;
                            }
                            // 判断用户是否重复输入新密码
                            if (confirmPwd.equals("")) {
                                confirmPassword.setFocusable(true);
                                confirmPassword.setFocusableInTouchMode(true);
                                confirmPassword.requestFocus();
                                ((VpnListActivity) context).
                                        showTag(context
                                                .getString(R.string.confirmPasswordNotNull));
                                return;
                            }
                            // 验证旧密码
                            if (oldPwd.length() > MaxPwdLength) {
                                // These length checks run after all three empty checks, so an
                                // empty field is always reported before a too-long one.
                                oldPassword.setFocusable(true);
                                oldPassword.setFocusableInTouchMode(true);
                                oldPassword.requestFocus();
                                ((VpnListActivity) context).
                                        showTag(context.getString(R.string.oldPwdLength));
                                return;
                            }
                            // 验证新密码
                            if (newPwd.length() > MaxPwdLength) {
                                newPassword.setFocusable(true);
                                newPassword.setFocusableInTouchMode(true);
                                newPassword.requestFocus();
                                ((VpnListActivity) context).
                                        showTag(context.getString(R.string.newPwdLength));
                                return;
                            }
                            // 若新密码与旧密码一致
                            if (newPwd.equals(oldPwd)) {
                                // Only the new password field is cleared, and focus goes back to
                                // it.
                                newPassword.setText("");
                                ((VpnListActivity) context).
                                        showTag(context.getString(R.string.newPwdAndOldPwdMatch));
                                newPassword.setFocusable(true);
                                newPassword.setFocusableInTouchMode(true);
                                newPassword.requestFocus();
                                return;
                            }
                            // 验证两次输入的新密码是否一致
                            if (!newPwd.equals(confirmPwd)) {
                                // The confirmation is cleared and refocused, and the new password
                                // is kept.
                                confirmPassword.setText("");
                                ((VpnListActivity) context).
                                        showTag(context.getString(R.string.vpnCreatePrompt_passwordRepeat));
                                confirmPassword.setFocusable(true);
                                confirmPassword.setFocusableInTouchMode(true);
                                confirmPassword.requestFocus();
                                return;
                            }
                            ((VpnListActivity) context).startProgressBar();
                            changePwd(oldPwd, newPwd);
                            alertDialog.dismiss();
                        }
                    });

                    // 取消密码修改
                    final Button cancel = (Button) dialogReset.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.cancel();
                        }
                    });
                }
            });
        } else {
            reset.setClickable(false);
            reset.setFocusable(false);
            reset.setBackgroundResource(R.color.greyBtn);
        }
        Button resourceList = (Button) convertView.findViewById(R.id.resourceList);
        // The flag key uses HSVpnApi's active connection name. The button is enabled only when the
        // flag is non-zero and this entry is the one in the config.
        int resourceListFlag = resourceListPreferences.getInt("resourceListFlag" + HSVpnApi.getConnactionName(), 0);
        if ((connectionConfig != null) && (vpnConfigInfo.getVpnId() == connectionConfig.getVpnId()) && resourceListFlag != 0) {
            resourceList.setClickable(true);
            resourceList.setFocusable(true);
            resourceList.setBackgroundResource(R.drawable.common_title_btn_normal);
            resourceList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Intent carries no extras, so WebViewActivity has to find its content on
                    // its own. The context must be a VpnListActivity for the call.
                    Intent intent = new Intent(context, WebViewActivity.class);
                    ((VpnListActivity) context).startActivity(intent);
                }
            });
        } else {
            resourceList.setClickable(false);
            resourceList.setFocusable(false);
            resourceList.setBackgroundResource(R.color.greyBtn);
        }
        Button delete = (Button) convertView.findViewById(R.id.adapterItemDelete);
        // Delete is enabled on every row, whatever its connection state.
        delete.setClickable(true);
        delete.setFocusable(true);
        delete.setBackgroundResource(R.drawable.common_title_btn_normal);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-cancelable dialog: only its two buttons close it. Nothing is deleted until
                // the positive button is pressed.
                final AlertDialog alertDialog = new AlertDialog.Builder(VpnListAdapter.this.context).create();
                alertDialog.setTitle(VpnListAdapter.this.context.getString(R.string.prompt));
                alertDialog.setMessage(VpnListAdapter.this.context.getString(R.string.vpnCreatePrompt_delete));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, VpnListAdapter.this.context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The entry leaves the in-memory list only once the database delete
                            // went through. The list height is recomputed afterwards because the
                            // number of groups changed.
                            VpnListAdapter.this.dao.delete(VpnListAdapter.this.vpnConfigInfoList.get(groupPosition));
                            VpnListAdapter.this.vpnConfigInfoList.remove(groupPosition);
                            VpnListAdapter.this.notifyDataSetChanged();
                            ((VpnListActivity) VpnListAdapter.this.context).setListViewHeightBasedOnChildren(((VpnListActivity) VpnListAdapter.this.context).vpnList);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // The dialog closes whether or not the delete succeeded. On a SQLException
                        // the entry stays in both the database and the list.
                        alertDialog.dismiss();
                        // The stored rules, resource list and page are the active connection's:
                        // only deleting that entry clears them.
                        if (vpnConfigInfo.getConnactionName().equals(HSVpnApi.getConnactionName())) {
                            //shareperference管理系统密码长度
                            VpnListAdapter.this.passwordRules.edit().clear().commit();
                            //shareperference管理资源列表
                            VpnListAdapter.this.resourceListPreferences.edit().clear().commit();
                            // The result of file.delete() is ignored. If the path is not a regular
                            // file, nothing is removed.
                            if (file.isFile() && file.exists()) {
                                file.delete();
                            }
                        }
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, VpnListAdapter.this.context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
        });
        return convertView;
    }

    /**
     * CoreInterface.changePwd runs on a new thread, so the UI thread is not blocked. This method
     * returns right away and reports no result to its caller.
     */
    public void changePwd(final String oldPwd, final String newPwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CoreInterface.changePwd(oldPwd, newPwd);
            }
        }).start();
    }

    /**
     * Positive-button handler of the login/disconnect confirmation. It holds the label captured at
     * bind time and the entry it acts on.
     */
    private class Listener implements DialogInterface.OnClickListener {
        private String text;
        private VpnConfigInfo model;

        public Listener(String text, VpnConfigInfo model) {
            this.text = text;
            this.model = model;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.i("点击了登入或者断开连接", "=======" + App.getContext() + "=======");
            // Set on every confirmation before either path runs. Its effect is decided by App, not
            // here.
            App.getContext().setState(true);
            if (this.text.equals(App.getContext().getString(R.string.login))) {
                // Under the "login" label, a connected VPN is logged out through CoreInterface,
                // and the shared config is reset to not connected with vpnId 0. Otherwise the full
                // five-step teardown runs, each step in its own try block. Both paths end in
                // login.
                if (CoreInterface.getVpnConnectState()) {
                    try {
                        CoreInterface.logout();
                        BYODVPNConnectionConfig.getInstance().setConnectState(false);
                        BYODVPNConnectionConfig.getInstance().setVpnId(0);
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
                VpnListAdapter.this.login(model);
            } else if (this.text.equals(App.getContext().getString(R.string.unConnect))) {
                // This logout is not wrapped in try, unlike the login path above. An exception
                // here stops the clearing and the later steps.
                CoreInterface.logout();
                BYODVPNConnectionConfig.getInstance().setConnectState(false);
                BYODVPNConnectionConfig.getInstance().setVpnId(0);
                //shareperference管理系统密码长度
                passwordRules.edit().clear().commit();
                //shareperference管理资源列表
                resourceListPreferences.edit().clear().commit();
                // The stored rules, the resource list flag and the file are removed before the
                // configs are blanked. Then login runs for this entry, which restarts the main
                // activity.
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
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
                VpnListAdapter.this.login(model);
            }
        }
    }

    /**
     * Marks the entry as visited when it is not already, and reopens the main activity. The
     * database work is skipped when the flag is already "1".
     */
    private void login(VpnConfigInfo vpnConfigInfo) {
        // getIsVisit must not return null, or equals throws here.
        if (!vpnConfigInfo.getIsVisit().equals("1")) {
            vpnConfigInfo.setIsVisit("1");
            try {
                dao.update(vpnConfigInfo);
                // Every row whose name differs from this entry's name gets "0", one update per
                // row. For example, with entries A, B and C and a login to B, A and C end up "0"
                // and B ends up "1".
                List<VpnConfigInfo> modelList = dao.queryBuilder().where().ne("connactionName", vpnConfigInfo.getConnactionName()).query();
                if (!modelList.isEmpty()) {
                    for (VpnConfigInfo model : modelList) {
                        model.setIsVisit("0");
                        dao.update(model);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        // The activity is started from the application context, not an Activity, and Android needs
        // FLAG_ACTIVITY_NEW_TASK for that.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Explicit component by package and class name, so the target class must exist under that
        // exact name.
        intent.setComponent(new ComponentName("com.lorverio.vpn",
                "com.lorverio.vpn.ui.MainActivity_"));
        App.getContext().startActivity(intent);
        try {
            // Each finish has its own try block. Any exception, such as a null instance, is
            // printed, and the next step still runs.
            MainActivity.instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AdvancedActivity.instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatesBarUtil.cancelStatesBar();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // The child row holds the buttons, so it must be selectable for their views to react.
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Child views are built from the group position alone, so there is no child data object.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // With exactly one child per group, a constant id is enough.
        return 0;
    }

    @Override
    public int getChildrenCount(int index) {
        /**
         * 此处，项数为1，每个一级菜单决定下面的子项
         */
        return 1;
    }
}
