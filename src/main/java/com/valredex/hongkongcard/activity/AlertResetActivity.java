/*
 * Runs with no visible screen. It moves its task to the back and asks the server for the alerts
 * matching today's day of the month. For each alert it then schedules a wake-up alarm at noon on
 * that alert's next day of the month, delivered as a broadcast to AlertReceiver with the alert
 * attached. finish() is called as soon as the request is issued, not when it answers, so the
 * callback must not rely on the activity still being shown.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.AlertRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;
import com.valredex.hongkongcard.utility.AlertReceiver;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AlertResetActivity extends Activity {
    protected AlertRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moveTaskToBack(true);
        final Calendar mCal = Calendar.getInstance();
        request = new AlertRequest(this);
        request.getAlert(mCal.get(Calendar.DAY_OF_MONTH), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {

                // The response is a map whose "alertList" entry maps keys to Alert objects in
                // insertion order; an empty list schedules nothing.
                LinkedHashMap<String, Object> alertList = (LinkedHashMap) ((HashMap) resp).get("alertList");
                String listString[] = alertList.keySet().toArray(new String[alertList.size()]);
                if (listString.length > 0) {
                    for(String key : alertList.keySet()){

                        Alert alert = (Alert) alertList.get(key);

                        // Next occurrence of the alert day, clamped to the last day of the month.
                        // A day that lands on today, clamped or not, goes to next month.
                        Calendar mCal = Calendar.getInstance();
                        if (alert.getDate() > mCal.get(Calendar.DAY_OF_MONTH) && mCal.get(Calendar.DAY_OF_MONTH) < mCal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                            int oldMonth = mCal.get(Calendar.MONTH);
                            mCal.set(Calendar.DAY_OF_MONTH, alert.getDate());
                            // Setting a day past the month's end rolls into the next month. Going
                            // back to day 1 and subtracting a day lands on the last day instead.
                            // Example: today is the 10th of a 30-day month and the alert day is
                            // 31. The set gives the 1st of next month, the month differs, and the
                            // result is the 30th of this month.
                            if (mCal.get(Calendar.MONTH) != oldMonth) {
                                mCal.set(Calendar.DAY_OF_MONTH, 1);
                                mCal.add(Calendar.DAY_OF_MONTH, -1);
                            }
                        } else {

                            // Reached when the day is today or earlier, or when today is the
                            // month's last day. Example: on Jan 31 an alert for day 30 first moves
                            // to Feb 28. The set then rolls into March, so the clamp gives Feb 28
                            // again; an alert for day 5 gives Feb 5.
                            mCal.add(Calendar.MONTH, 1);
                            int oldMonth = mCal.get(Calendar.MONTH);
                            mCal.set(Calendar.DAY_OF_MONTH, alert.getDate());
                            if (mCal.get(Calendar.MONTH) != oldMonth) {
                                mCal.set(Calendar.DAY_OF_MONTH, 1);
                                mCal.add(Calendar.DAY_OF_MONTH, -1);
                            }
                        }
                        // Fires at noon local time on the chosen day.
                        mCal.set(Calendar.HOUR_OF_DAY, 12);
                        mCal.set(Calendar.MINUTE, 0);
                        mCal.set(Calendar.SECOND, 0);



                        HKC.log("cal", String.format("%1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp", mCal));

                        Intent intentAlarm = new Intent(AlertResetActivity.this, AlertReceiver.class);
                        intentAlarm.putExtra("msg", "com.hongkongcard.alert");
                        intentAlarm.putExtra("alert", alert);
                        // The alert id is the request code. A later run for the same alert yields
                        // a matching PendingIntent, whose extras are replaced, and
                        // AlarmManager.set cancels the earlier alarm for it, so each alert keeps
                        // one alarm.
                        PendingIntent pi = PendingIntent.getBroadcast(AlertResetActivity.this, alert.getAlertId(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        am.set(AlarmManager.RTC_WAKEUP, mCal.getTimeInMillis(), pi);
                        HKC.log("alarm setup", "yeah");
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
        finish();
    }
}
