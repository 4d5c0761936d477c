/*
 * Drives the payment-alert screen and AlertReceiver through the app's own UI and broadcasts, and
 * checks the results in Robolectric's shadow alarm and notification managers. Helpers open the
 * alert section as the seeded user, add an alert through its dialog and find an alert's alarm by
 * its request code. nextNoon gives the expected trigger time in seconds, which each test compares
 * with the alarm's time divided by 1000.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.valredex.hongkongcard.activity.AlertResetActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.AlertFragment;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;
import com.valredex.hongkongcard.utility.AlertReceiver;

import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Job 7: payment alerts, their alarms, notifications and re-arming after boot. */
public class AlertTest extends CoreTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The second of 12:00 on the first day after today that is the alert's day (or the month's last, if shorter). */
    private static long nextNoon(int day) {
        // Starts from tomorrow, so a due day equal to today is never today; on the 15th, day 20
        // gives the 20th of this month and day 15 the 15th of next month, and in a 30-day month
        // day 31 matches the 30th.
        Calendar c = Calendar.getInstance();
        do {
            c.add(Calendar.DATE, 1);
        } while (c.get(Calendar.DATE) != Math.min(day, c.getActualMaximum(Calendar.DATE)));
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The millisecond field keeps the current time, so times are compared in whole seconds.
        return c.getTimeInMillis() / 1000;
    }

    /** The alarm set for this alert: a wake-up broadcast to AlertReceiver, keyed by the alert id. */
    private static ScheduledAlarm alarmOf(int alertId) {
        // The request code of the alarm's PendingIntent is the alert id; the first match must be a
        // wake-up RTC alarm aimed at AlertReceiver, and null means the alert has no alarm.
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == alertId) {
                assertEquals(AlertReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
                assertEquals(AlarmManager.RTC_WAKEUP, a.type);
                return a;
            }
        }
        return null;
    }

    private static AlertFragment openAlerts() throws Exception {
        login("demo@example.com", "password");
        MainActivity main = launchToMain();
        tapLeft(main, "繳款提示");
        AlertFragment alerts = (AlertFragment) section(main);
        // The seeded user starts with two alerts, so a count of 2 means the list has loaded.
        waitFor(() -> list(alerts).getCount() == 2);
        return alerts;
    }

    private static ListView list(AlertFragment alerts) {
        return alerts.getView().findViewById(R.id.listview);
    }

    private static View row(AlertFragment alerts, int i) {
        // Builds a new row from the adapter with no view to reuse, so its text shows the adapter's
        // current data even before layout.
        return list(alerts).getAdapter().getView(i, null, list(alerts));
    }

    private static String title(AlertFragment alerts, int i) {
        return ((TextView) row(alerts, i).findViewById(R.id.alert_title)).getText().toString();
    }

    private static void fillAddDialog(AlertFragment alerts, String title, int day) {
        alerts.getView().findViewById(R.id.textView_add).performClick();
        ((EditText) dialog().findViewById(R.id.editText_title)).setText(title);
        ((NumberPicker) dialog().findViewById(R.id.numberPicker)).setValue(day);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static int addAlert(AlertFragment alerts, String title, int day) throws Exception {
        fillAddDialog(alerts, title, day);
        // The new alert is expected as the third and last item, and its id is read from the
        // adapter's model object.
        waitFor(() -> list(alerts).getCount() == 3);
        return ((Alert) list(alerts).getAdapter().getItem(2)).getAlertId();
    }

    @Test
    public void alertsListAndAnAddedOneGetsItsAlarmButNotAnEmptyTitle() throws Exception {
        AlertFragment alerts = openAlerts();
        assertEquals("匯豐信用卡還款", title(alerts, 0));
        assertEquals("恒生信用卡還款", title(alerts, 1));
        // Nothing is added, so the alarm count checked below covers only the alert added next.
        fillAddDialog(alerts, "", 10); // an empty title is refused
        assertEquals("請輸入標題", ShadowToast.getTextOfLatestToast());
        int today = Calendar.getInstance().get(Calendar.DATE);
        int id = addAlert(alerts, "渣打信用卡還款", today);
        assertEquals(3, list(alerts).getCount());
        // Only the new alert has an alarm: opening the list does not arm the two existing ones.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("渣打信用卡還款", title(alerts, 2));
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = alarmOf(id);
        assertEquals(nextNoon(today), alarm.triggerAtTime / 1000); // today's day: next month
        // The alarm's intent carries the Alert itself as the parcelable extra "alert".
        assertEquals("渣打信用卡還款", ((Alert) shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("alert")).getTitle());
    }

    @Test
    public void anAlertAddedJustBeforeLeavingTheScreenStillGetsItsAlarm() throws Exception {
        AlertFragment alerts = openAlerts();
        MainActivity main = (MainActivity) alerts.getActivity();
        java.util.concurrent.CountDownLatch slowNetwork = new java.util.concurrent.CountDownLatch(1);
        // The single-thread pool set before each test runs this blocking task first, so the add
        // request waits in the queue until the latch opens.
        com.valredex.hongkongcard.api.API.client.getThreadPool().submit(() -> { slowNetwork.await(); return null; });
        fillAddDialog(alerts, "花旗信用卡還款", 15);
        // The screen is left while the request is held, so its success handling must set the alarm
        // without the fragment on screen.
        tapLeft(main, "主頁"); // before the answer comes
        slowNetwork.countDown();
        waitFor(() -> "新增成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void removeModeDeletesAnAlertWithItsAlarm() throws Exception {
        AlertFragment alerts = openAlerts();
        int id = addAlert(alerts, "大新信用卡還款", 28);
        TextView removeIcon = (TextView) bar(alerts.getActivity(), R.id.action_bar_right_icon);
        // Puts the list in remove mode, which changes the icon's glyph and shows each row's delete
        // button.
        removeIcon.performClick();
        assertEquals("\uE613", removeIcon.getText().toString());
        View delete = row(alerts, 2).findViewById(R.id.alert_delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        waitFor(() -> list(alerts).getCount() == 2);
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        // Deleting the alert must cancel its alarm too.
        assertNull(alarmOf(id));
    }

    @Test
    public void alarmNotifiesAndItsTapOpensTheAlerts() throws Exception {
        int id = addAlert(openAlerts(), "中銀信用卡還款", 3);
        // Fires the alarm as the system would; the receiver must post a notification tagged
        // "alert" with the alert id and arm the alarm again for the next due day.
        alarms().fireAlarm(alarmOf(id));
        waitFor(() -> notices().getNotification("alert", id) != null);
        Notification n = notices().getNotification("alert", id);
        assertEquals("中銀信用卡還款", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("信用卡繳款日期已到。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(nextNoon(3), alarmOf(id).triggerAtTime / 1000);
        // Opening MainActivity with the notification's saved intent must land on the alert
        // section.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> section(opened) instanceof AlertFragment);
    }

    @Test
    public void alarmRearmsForTheNextDueDayAndNotifiesOnlyWhenAllowed() throws Exception {
        // With payment notices off, every alarm must still be re-armed but nothing posted.
        HKC.setAllowPaymentNotice(false);
        for (int day = 1; day <= 31; day++) {
            // Ids 901 to 931 cover every possible due day, including 29 to 31, which fall back to
            // a shorter month's last day.
            Alert alert = Alert.make(new JSONObject().put("alert_id", 900 + day).put("title", "提示").put("date", day));
            app().sendBroadcast(new Intent(app(), AlertReceiver.class).putExtra("msg", "com.hongkongcard.alert").putExtra("alert", alert));
        }
        waitFor(() -> alarms().getScheduledAlarms().size() == 31);
        for (int day = 1; day <= 31; day++) { // on a month's last day, a later day moves to next month
            assertEquals("day " + day, nextNoon(day), alarmOf(900 + day).triggerAtTime / 1000);
        }
        assertTrue(notices().getAllNotifications().isEmpty());
    }

    @Test
    public void afterBootEveryAlertGetsItsAlarm() throws Exception {
        login("demo@example.com", "password");
        // The boot broadcast must start AlertResetActivity, which finishes straight after setup
        // and arms the user's two alerts, ids 401 and 402, due on the 5th and the 20th.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlertResetActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(AlertResetActivity.class, start).setup().get().isFinishing());
        waitFor(() -> alarms().getScheduledAlarms().size() == 2);
        assertEquals(nextNoon(5), alarmOf(401).triggerAtTime / 1000);
        assertEquals(nextNoon(20), alarmOf(402).triggerAtTime / 1000);
    }
}
