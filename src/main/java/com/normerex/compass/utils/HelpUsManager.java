/*
 * Schedules a support dialog by storing the last show time and an interval in days in the
 * "SupportUs" preferences. On first run, app_launched seeds the time and a 3-day interval unless
 * the user opted out. checkAndShowRateDialog shows the dialog once the interval has passed and
 * restarts the timer. The dialog's buttons either request a rewarded video through a local
 * broadcast or stretch the interval to 4 days.
 */
package com.normerex.compass.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerex.compass.NVApplication;
import com.normerex.compass.R;

public class HelpUsManager {

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("SupportUs", Context.MODE_PRIVATE);
        boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
        if (dontShowAgain) { return ; }

        // Zero means no time has been stored yet, so only the first call writes the seed values.
        Long lastDate = prefs.getLong("lastShowDate",0);
        if(lastDate==0){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastShowDate", System.currentTimeMillis());
            editor.putInt("showAfterDays", 3);
            editor.apply();
        }
    }

    public static void checkAndShowRateDialog(final Activity act) {
        SharedPreferences prefs = act.getSharedPreferences("SupportUs", Context.MODE_PRIVATE);
        int showAfterDays = prefs.getInt("showAfterDays",3);
        Long lastDate = prefs.getLong("lastShowDate",0);
        // The 1000l literal makes the final multiply long; for example, 3 days gives 259200 * 1000
        // = 259,200,000 ms.
        Long showAfterMillis = showAfterDays * 24 * 60 * 60 * 1000l;

        // With no stored time, lastDate is 0, so the sum falls far in the past and the dialog
        // shows at once.
        Long nextShowTime = lastDate+ showAfterMillis;
        Long now = System.currentTimeMillis();
        if(nextShowTime > now ){
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The time is stamped before the dialog is shown, so the next dialog waits a full interval
        // whichever button is pressed.
        editor.putLong("lastShowDate", System.currentTimeMillis());
        editor.apply();

        showRateDialog(act);
    }

    private static void showRateDialog(final Activity act) {
        final Dialog dialog = new Dialog(act);
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_rate_app, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.show();

        TextView watchVideo = view.findViewById(R.id.btnWatchVideo);
        watchVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // A local broadcast reaches only receivers registered within this app's process.
                LocalBroadcastManager.getInstance(NVApplication.getContext())
                        .sendBroadcast(new Intent(NVApplication.SHOW_REWARDED_VIDEO));
            }
        });

        view.findViewById(R.id.btnNoThanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                SharedPreferences.Editor editor = act.getSharedPreferences("SupportUs", Context.MODE_PRIVATE).edit();
                // A longer interval applies from the timestamp already written when the dialog
                // opened.
                editor.putInt("showAfterDays", 4);
                editor.apply();
            }
        });
    }
}
