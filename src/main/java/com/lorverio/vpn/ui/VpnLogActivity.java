/*
 * Shows the stored log rows, with loading done off the UI thread and drawing done on it. initViews
 * and the refresh button both run getAllLog in the background. getAllLog queries all rows by
 * descending logId and hands the list to setHasData or setNoData, which are posted to the UI
 * thread. The progress bar is shown and hidden around the query.
 */
package com.lorverio.vpn.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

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
 * "Log" tab: every LogModel row, newest first, one "timeStamp  logContent" line each. With no
 * rows it shows the no-data view instead.
 */
@EActivity(R.layout.vpnlog)
public class VpnLogActivity extends BaseActivity {
    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;
    @OrmLiteDao(helper = DaoHelper.class, model = LogModel.class)
    Dao<LogModel, Long> logDao;
    @ViewById
    protected ScrollView vpnLogView;
    @ViewById
    protected TextView vpnLog;
    @ViewById
    protected LinearLayout vpnLayOutView;

    @AfterViews
    protected void initViews() {
        getAllLog();
    }

    @Click
    protected void refresh() {
        getAllLog();
    }

    @UiThread
    @Override
    public void startProgressBar() {
        super.startProgressBar();
    }

    @UiThread
    @Override
    public void endProgressBar() {
        super.endProgressBar();
    }

    @Background
    public void getAllLog() {
        startProgressBar();
        try {
            // false means descending, so the row with the highest logId comes first.
            List<LogModel> logList = logDao.queryBuilder().orderBy("logId", false).query();
            if (logList != null && !logList.isEmpty()) {
                setHasData(logList);
            } else {
                setNoData();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            setNoData();
        } finally {
            // All of these calls are posted to the UI thread in order, so the bar closes after the
            // text is set, and it closes even when the query throws.
            endProgressBar();
        }
    }

    @UiThread
    public void setHasData(List<LogModel> logList) {
        StringBuilder sb = new StringBuilder();
        for (LogModel log : logList) {
            // Each row becomes one line: timestamp, two spaces, content and newline, so the text
            // ends with a newline.
            sb.append(log.getTimeStamp()).append("  ").append(log.getLogContent()).append("\n");
        }
        vpnLog.setText(sb.toString());
        vpnLogView.setVisibility(View.VISIBLE);
        vpnLayOutView.setVisibility(View.GONE);
    }

    @UiThread
    public void setNoData() {
        // Clears earlier text, so a refresh that finds no rows leaves nothing stale behind the
        // no-data view.
        vpnLog.setText("");
        vpnLogView.setVisibility(View.GONE);
        vpnLayOutView.setVisibility(View.VISIBLE);
    }
}
