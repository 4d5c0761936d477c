/*
 * Handles the monthly payment alert broadcast: it posts a notification for the Alert in the intent
 * when payment notices are allowed, then schedules the same broadcast for the alert's day in the
 * next due month at noon. Each delivery sets up the following one, so the chain keeps running only
 * while these alarms fire.
 */
package com.valredex.hongkongcard.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;

import java.util.Calendar;
import java.util.Locale;

public class AlertReceiver extends BroadcastReceiver {
    Alert alert;
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bData = intent.getExtras();
        // The rescheduled intent below carries the same tag, so the next firing passes this check
        // again.
        if (bData.get("msg").equals("com.hongkongcard.alert")) {
            alert = (Alert) bData.get("alert");
            HKC.log("alarm receive", "done");
            Notification outputNotification = getNotification(context, alert);
            if (outputNotification != null) {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Rescheduling still runs when notices are off, so the chain continues while the
                // setting is disabled; the alert tag and id make a later notice for this alert
                // replace this one.
                if(HKC.isAllowPaymentNotice())
                    nm.notify("alert", alert.getAlertId(), outputNotification);
            }
            
       /*
        * Alarm 實際位置
        * */
            
            Calendar mCal = Calendar.getInstance();
            // A day later in this month schedules this month; today or earlier moves to next
            // month, and so does a later day when today is the month's last day (it fired today).
            // If the day does not exist in the target month, Calendar rolls over, so going
            // back to day 1 and then one more day lands on that month's last day. For example, on
            // 10 April with day 31, the date rolls to 1 May and ends as 30 April.
            if (alert.getDate() > mCal.get(Calendar.DATE) && mCal.get(Calendar.DATE) < mCal.getActualMaximum(Calendar.DATE)) {
                int oldMonth = mCal.get(Calendar.MONTH);
                mCal.set(Calendar.DATE, alert.getDate());
                if(mCal.get(Calendar.MONTH)!=oldMonth)
                {
                    mCal.set(Calendar.DATE, 1);
                    mCal.add(Calendar.DATE, -1);
                }
                
            } else {
                // Adding a month clamps the day to the new month's last day when needed, e.g. 31
                // January becomes 28 or 29 February, so the month read next is the target month.
                mCal.add(Calendar.MONTH, 1);
                int oldMonth = mCal.get(Calendar.MONTH);
                mCal.set(Calendar.DATE, alert.getDate());
                if(mCal.get(Calendar.MONTH)!=oldMonth)
                {
                    mCal.set(Calendar.DATE, 1);
                    mCal.add(Calendar.DATE, -1);
                }
            }
            mCal.set(Calendar.HOUR_OF_DAY, 12);
            mCal.set(Calendar.MINUTE, 0);
            mCal.set(Calendar.SECOND, 0);
            
            
            HKC.log("cal", String.format("%1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp", mCal));
            
            Intent intentAlarm = new Intent(context, AlertReceiver.class);
            intentAlarm.putExtra("msg", "com.hongkongcard.alert");
            intentAlarm.putExtra("alert", alert);
            // The same component and request code as the earlier alarm give the same
            // PendingIntent, so am.set replaces that alert's pending alarm instead of adding
            // another.
            PendingIntent pi = PendingIntent.getBroadcast(context, alert.getAlertId(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires once, on wall-clock time, and wakes the device.
            am.set(AlarmManager.RTC_WAKEUP, mCal.getTimeInMillis(), pi);
            HKC.log("alarm setup", "yeah");
        }
    }

    
    /**
     * Tapping the notification opens MainActivity with the alert as an extra, clearing activities
     * above it; auto-cancel dismisses the notification on tap.
     */
    protected Notification getNotification(Context context, Alert alert) {
        String title = alert.getTitle();
        String text = "信用卡繳款日期已到。";
        String tickerText = String.format(Locale.getDefault(), "%s: %s", title, text);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("alert", alert);
        // A time-based request code gives each notification its own PendingIntent, so the extras
        // of an earlier notification are not overwritten.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(title).setContentText(text).setTicker(tickerText).setSmallIcon(R.drawable.ic_launcher).setContentIntent(resultPendingIntent)
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        return mBuilder.build();

    }
}
