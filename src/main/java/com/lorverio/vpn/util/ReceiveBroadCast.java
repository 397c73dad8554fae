/*
 * Receives a broadcast whose "result" string extra reports a login outcome, and moves the user
 * between screens to match. Each branch works through the static instance fields that the
 * activities expose: it finishes old screens, clears their fields and starts the next screen from
 * whichever activity was last stored in currentActivity. After a successful login, a delayed task
 * reads two per-connection preference flags and may write a user image and open the web view.
 * saveDir and startUrl both use files under currentActivity's internal files directory.
 */
package com.lorverio.vpn.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.AdvancedActivity;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.EmailActivity;
import com.lorverio.vpn.ui.MainActivity;
import com.lorverio.vpn.ui.SmsActivity;
import com.lorverio.vpn.ui.SmsActivity_;
import com.lorverio.vpn.ui.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;

public class ReceiveBroadCast extends BroadcastReceiver {

    /**
     * Shared by every onReceive call and by saveDir and startUrl. It keeps its last value when
     * neither MainActivity nor AdvancedActivity has a live instance, so it can still refer to an
     * activity stored by an earlier broadcast.
     */
    private static Activity currentActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 进入不同的页面
        String result = intent.getStringExtra("result");
        // MainActivity wins over AdvancedActivity: when both instances exist, currentActivity is
        // the main screen and its progress bar is stopped.
        if (MainActivity.instance != null) {
            currentActivity = MainActivity.instance;
            MainActivity.instance.endProgressBar();
        } else if (AdvancedActivity.instance != null) {
            currentActivity = AdvancedActivity.instance;
        }


        // SSL登录成功
        if ("login success".equals(result)) {
            // 提示连接成功
            Toast.makeText(currentActivity, R.string.connect_success, Toast.LENGTH_SHORT).show();

            // The advanced screen is launched before MainActivity, SmsActivity and EmailActivity
            // are finished and their instance fields are nulled below.
            Intent advancedIntent = new Intent(currentActivity, AdvancedActivity_.class);
            currentActivity.startActivity(advancedIntent);
            // Each cleanup block has its own try, so an exception from one screen still lets the
            // next screens be finished. Nulling the static field stops later broadcasts from
            // reusing a finished activity.
            try {
                if (MainActivity.instance != null) {
                    MainActivity.instance.endProgressBar();
                    MainActivity.instance.finish();
                    MainActivity.instance = null;
                }
            } catch (Exception ex) {

            }

            try {
                if (SmsActivity.instance != null) {
                    SmsActivity.instance.endProgressBar();
                    SmsActivity.instance.finish();
                    SmsActivity.instance = null;
                }
            } catch (Exception ex) {

            }

            try {
                if (EmailActivity.instance != null) {
                    EmailActivity.instance.endProgressBar();
                    EmailActivity.instance.finish();
                    EmailActivity.instance = null;
                }
            } catch (Exception ex) {

            }

            // The no-argument Handler binds to the looper of the thread running onReceive, and
            // runs the resource-list check 5000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences preferences = HSVpnApi.getContext().getSharedPreferences("manageResourceList", Context.MODE_PRIVATE);
                    SharedPreferences reconnectPreferences = HSVpnApi.getContext().getSharedPreferences("reconnectFlag", Context.MODE_PRIVATE);
                    // Both keys end with the connection name; for connection name vpn1 they are
                    // resourceListFlagvpn1 and reconnectFlagvpn1. A missing key reads as 0.
                    int ifShow = preferences.getInt("resourceListFlag" + HSVpnApi.getConnactionName(), 0);
                    int ifFresh = reconnectPreferences.getInt("reconnectFlag" + HSVpnApi.getConnactionName(), 0);
                    // The resource list opens only when the list flag is set and no reconnect is
                    // flagged: ifShow 1 with ifFresh 0 opens it, while ifFresh 1 skips it.
                    if (ifShow != 0 && ifFresh == 0) {

                        saveDir();

                        Intent intentLogin = new Intent(currentActivity, WebViewActivity.class);
                        currentActivity.startActivity(intentLogin);
                    }
                }
            }, 5000);
        } else if ("email".equals(result)) {
            // 关闭页面
            if (EmailActivity.instance != null) {
                // The existing email screen is finished and its field cleared, so the
                // EmailActivity started below in a new task is the only one left.
                EmailActivity.instance.finish();
                EmailActivity.instance = null;
            }
            try {
                if (MainActivity.instance != null) {
                    MainActivity.instance.endProgressBar();
                }
            } catch (Exception ex) {

            }
            Intent intentLogin = new Intent(currentActivity, EmailActivity.class);
            intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            currentActivity.startActivity(intentLogin);
        } else if ("sms".equals(result)) {
            // 关闭页面
            try {
                if (SmsActivity.instance != null) {
                    SmsActivity.instance.finish();
                    SmsActivity.instance = null;
                }
            } catch (Exception ex) {

            }

            // The SmsActivity and SmsActivity_ instance fields are each checked and cleared, and
            // the screen started afterwards is SmsActivity_.
            try {
                if (SmsActivity_.instance != null) {
                    SmsActivity_.instance.finish();
                    SmsActivity_.instance = null;
                }
            } catch (Exception ex) {

            }

            try {
                if (MainActivity.instance != null) {
                    MainActivity.instance.endProgressBar();
                }
            } catch (Exception ex) {

            }

            Intent intentLogin = new Intent(currentActivity, SmsActivity_.class);
            intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            currentActivity.startActivity(intentLogin);
        } else if ("firstLogin".equals(result)) {

        } else {
            // Any other value is shown as is in a short toast; the firstLogin value above leads to
            // no action at all.
            Toast.makeText(currentActivity, result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes the user drawable and writes it as PNG to user.png in the internal files directory,
     * replacing any earlier file. PNG is lossless, so the quality value 100 has no effect, and any
     * failure is only printed.
     */
    public void saveDir() {
        Bitmap bitmap = BitmapFactory.decodeResource(currentActivity.getResources(), R.drawable.user);
        String fileName = currentActivity.getFilesDir().getAbsolutePath() + "/user.png";
        try {
            File file = new File(fileName);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startUrl() {

        String fileName = currentActivity.getFilesDir().getAbsolutePath() + "/resourceList.html";
        File file = new File(fileName);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = currentActivity.getPackageName() + ".fileProvider";
            Uri contentUri = FileProvider.getUriForFile(currentActivity, authority, file);
            Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ContentResolver resolver = currentActivity.getContentResolver();
            // The MIME type comes from the provider's getType, and setDataAndType sets the same
            // URI again together with that type.
            String type = resolver.getType(contentUri);
            intent.setDataAndType(contentUri, type);
            currentActivity.startActivity(intent);
        } else {
            Uri uri = Uri.parse("file://" + fileName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentActivity.startActivity(intent);
        }
    }
}
