package com.lorverio.vpn.ui;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * "VPN" tab: the saved configurations as an expandable list, one group per entry with its action
 * row as the only child. The list sits in a ScrollView, so its height is set from its rows.
 */
@EActivity(R.layout.vpnlist)
public class VpnListActivity extends BaseActivity {
    @ViewById
    protected ExpandableListView vpnList;
    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;

    /**
     * Ends the progress dialog of a password change (command 14) with its message, and refreshes
     * the rows on every connection state change. Callbacks come from core threads.
     */
    private final BYODObserver observer = new BYODObserver(VpnListActivity.class.getName()) {
        @Override
        public void msgFeedback(short type, String state, String message) {
            // The base class is called before this class handles the message itself.
            super.msgFeedback(type, state, message);
            // Only password-change replies are handled here; other commands only go to the base
            // class.
            if (type == BYODMessage.BYOD_CHANGE_PWD_RSP) {
                pwdChangeResult(message);
            }
        }

        @Override
        public void vpnStateNotice(BYODVPNConnectionConfig config) {
            super.vpnStateNotice(config);
            // This may run on a core thread; the subclass posts the reload to the main thread.
            showVpnConfigInfoList();
        }
    };

    @AfterViews
    protected void initViews() {
        showVpnConfigInfoList();
    }

    /**
     * Registers again on every resume, because MainActivity's Back clears all observers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BYODObserverManager.getInstance().addObserver(observer);
        showVpnConfigInfoList();
    }

    @Override
    protected void onDestroy() {
        BYODObserverManager.getInstance().removeObserver(observer);
        super.onDestroy();
    }

    /**
     * Reloads all rows into a new adapter, expands every group and resizes the list.
     */
    @UiThread
    public void showVpnConfigInfoList() {
        // A new adapter each time, so the rows always match the database.
        VpnListAdapter adapter = new VpnListAdapter(this, vpnDao);
        try {
            adapter.setVpnConfigInfoList(vpnDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
            // If the query fails, the list keeps its previous adapter.
            return;
        }
        vpnList.setAdapter(adapter);
        // Every group is expanded so its action row shows. This must happen before the height is
        // computed, which counts only expanded children.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            vpnList.expandGroup(i);
        }
        setListViewHeightBasedOnChildren(vpnList);
    }

    @UiThread
    protected void pwdChangeResult(String message) {
        endProgressBar();
        if (message != null) {
            showTag(message);
        }
    }

    @UiThread
    public void showTag(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the list height to the sum of its visible rows (groups and the children of expanded
     * groups) plus dividers, so it shows in full inside the ScrollView.
     */
    public void setListViewHeightBasedOnChildren(ExpandableListView listView) {
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        if (adapter == null) {
            return;
        }
        // Before the first layout the width is 0, so rows are then measured without a width limit.
        int widthSpec = listView.getWidth() > 0
                ? MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = 0;
        int rows = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            boolean expanded = listView.isGroupExpanded(i);
            // A null convertView makes the adapter build a new view just for measuring.
            View group = adapter.getGroupView(i, expanded, null, listView);
            group.measure(widthSpec, heightSpec);
            height += group.getMeasuredHeight();
            rows++;
            if (expanded) {
                int children = adapter.getChildrenCount(i);
                for (int j = 0; j < children; j++) {
                    View child = adapter.getChildView(i, j, j == children - 1, null, listView);
                    child.measure(widthSpec, heightSpec);
                    height += child.getMeasuredHeight();
                    rows++;
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers only sit between rows. Example: 3 groups with one child each make 6 rows of 48
        // px and 5 dividers of 2 px, so the height is 6 × 48 + 5 × 2 = 298. An empty list gets 0.
        params.height = height + listView.getDividerHeight() * Math.max(rows - 1, 0);
        listView.setLayoutParams(params);
    }
}
