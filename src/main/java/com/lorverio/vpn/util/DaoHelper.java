/*
 * Creates and upgrades the app's SQLite database through ORMLite, holding VPN configurations, log
 * entries and key-value system settings. On first creation it builds the three tables and seeds
 * the settings table with default rows, which PhoneMessageUtil later reads, for example the host
 * id that it fills in. Callers construct a helper and take DAOs from it with getDao.
 */
package com.lorverio.vpn.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;

import java.sql.SQLException;

public class DaoHelper extends OrmLiteSqliteOpenHelper {

    //数据库名
    private static String DATABASE_NAME="hillStoneData.db";
    //国密要增加两个字段，版本对应为5
    private static int DATABASE_VERSION=5;

    /**
     * Uses the fixed name and version 5; a database stored with a lower version is upgraded
     * through onUpgrade by the open helper.
     */
    public DaoHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets the caller pick the file name and version instead of the defaults.
     */
    public DaoHelper(Context context,String name,int databaseVersion) {
        super(context, name, null, databaseVersion);
    }

    /**
     * Seeds six settings rows: autoConnection and statesBar on, autoLogin, rememberMe and wakeLock
     * off, and hostId empty so that getHostId generates and stores an id on first use. A failed
     * insert is printed and the remaining inserts are skipped.
     */
    private void initSystemConfig() {
        try {
            Dao<SystemConfigModel, String> dao = getDao(SystemConfigModel.class);
            SystemConfigModel systemConfigModel = new SystemConfigModel();
            systemConfigModel.setSystemcfgKey("autoConnection");
            systemConfigModel.setSystemcfgvalue("yes");
            SystemConfigModel systemConfigModelAutoLogin = new SystemConfigModel();
            systemConfigModelAutoLogin.setSystemcfgKey("autoLogin");
            systemConfigModelAutoLogin.setSystemcfgvalue("no");
            SystemConfigModel systemConfigModelStatesBar = new SystemConfigModel();
            systemConfigModelStatesBar.setSystemcfgKey("statesBar");
            systemConfigModelStatesBar.setSystemcfgvalue("yes");
            SystemConfigModel systemConfigModelRememberMe = new SystemConfigModel();
            systemConfigModelRememberMe.setSystemcfgKey("rememberMe");
            systemConfigModelRememberMe.setSystemcfgvalue("no");
            SystemConfigModel systemConfigModelWakeLock = new SystemConfigModel();
            systemConfigModelWakeLock.setSystemcfgKey("wakeLock");
            systemConfigModelWakeLock.setSystemcfgvalue("no");
            SystemConfigModel hostid = new SystemConfigModel();
            hostid.setSystemcfgKey("hostId");
            hostid.setSystemcfgvalue("");

            dao.create(systemConfigModel);
            dao.create(systemConfigModelAutoLogin);
            dao.create(systemConfigModelStatesBar);
            dao.create(systemConfigModelRememberMe);
            dao.create(systemConfigModelWakeLock);
            dao.create(hostid);

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase database,
                         ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, VpnConfigInfo.class);
            TableUtils.createTable(connectionSource, LogModel.class);
            TableUtils.createTable(connectionSource, SystemConfigModel.class);
            // Defaults are seeded only after the settings table exists; a failure while creating a
            // table skips the seeding.
            initSystemConfig();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            // The branch tests the class constant, not oldVersion: while it is 5 the two gm
            // columns are added to the existing vpnconfiginfo table, otherwise all three tables
            // are dropped with their data before onCreate runs.
            if (DATABASE_VERSION == 5){
                getDao(VpnConfigInfo.class).executeRaw("ALTER TABLE `vpnconfiginfo` ADD COLUMN gmLogin INTEGER DEFAULT 0;");
                getDao(VpnConfigInfo.class).executeRaw("ALTER TABLE `vpnconfiginfo` ADD COLUMN gmCertPwd TEXT DEFAULT 0;");
            } else {
                TableUtils.dropTable(connectionSource, VpnConfigInfo.class, true);
                TableUtils.dropTable(connectionSource, LogModel.class, true);
                TableUtils.dropTable(connectionSource, SystemConfigModel.class, true);
            }
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
