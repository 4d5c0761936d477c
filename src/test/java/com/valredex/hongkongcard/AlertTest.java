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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.activity.AlertResetActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.fragment.AlertFragment;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;
import com.valredex.hongkongcard.utility.AlertReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: payment alerts, their alarms, notifications and re-arming after boot. */
public class AlertTest extends CoreTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** 12:00 on the first day after today that is the alert's day, or the month's last day when it is shorter. */
    private static long nextNoon(int day) {
        Calendar c = Calendar.getInstance();
        do {
            c.add(Calendar.DATE, 1);
        } while (c.get(Calendar.DATE) != Math.min(day, c.getActualMaximum(Calendar.DATE)));
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The scheduled alarm of this alert: its alert and trigger second. */
    private static ScheduledAlarm alarmOf(int alertId) {
        for (ScheduledAlarm a : alarms()) {
            if (shadowOf(a.operation).getRequestCode() == alertId) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                assertEquals(AlertReceiver.class.getName(), i.getComponent().getClassName());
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
        waitFor(() -> list(alerts).getCount() == 2);
        return alerts;
    }

    private static ListAdapter list(AlertFragment alerts) {
        return ((ListView) alerts.getView().findViewById(R.id.listview)).getAdapter();
    }

    private static String title(AlertFragment alerts, int row) {
        View v = list(alerts).getView(row, null, alerts.getView().findViewById(R.id.listview));
        return ((TextView) v.findViewById(R.id.alert_title)).getText().toString();
    }

    private static MaterialDialog addDialog(AlertFragment alerts, String title, int day) {
        alerts.getView().findViewById(R.id.textView_add).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_title)).setText(title);
        ((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(day);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        return d;
    }

    private static int addAlert(AlertFragment alerts, String title, int day) throws Exception {
        addDialog(alerts, title, day);
        waitFor(() -> list(alerts).getCount() == 3);
        return ((Alert) list(alerts).getItem(2)).getAlertId();
    }

    @Test
    public void alertsListAndAnAddedOneGetsItsAlarm() throws Exception {
        AlertFragment alerts = openAlerts();
        assertEquals("匯豐信用卡還款", title(alerts, 0));
        assertEquals("恒生信用卡還款", title(alerts, 1));
        int today = Calendar.getInstance().get(Calendar.DATE);
        int id = addAlert(alerts, "渣打信用卡還款", today);
        assertEquals("渣打信用卡還款", title(alerts, 2));
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        ScheduledAlarm alarm = alarmOf(id);
        assertEquals(nextNoon(today), alarm.triggerAtTime / 1000);
        assertEquals("渣打信用卡還款", ((Alert) shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("alert")).getTitle());
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        AlertFragment alerts = openAlerts();
        addDialog(alerts, "", 10);
        assertEquals("請輸入標題", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(2, list(alerts).getCount());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void removeModeDeletesAnAlertWithItsAlarm() throws Exception {
        AlertFragment alerts = openAlerts();
        int id = addAlert(alerts, "大新信用卡還款", 28);
        MainActivity main = (MainActivity) alerts.getActivity();
        TextView removeIcon = main.getActionBar().getCustomView().findViewById(R.id.action_bar_right_icon);
        removeIcon.performClick();
        assertEquals("\uE613", removeIcon.getText().toString());
        View row = list(alerts).getView(2, null, alerts.getView().findViewById(R.id.listview));
        assertEquals(View.VISIBLE, row.findViewById(R.id.alert_delete_btn).getVisibility());
        row.findViewById(R.id.alert_delete_btn).performClick();
        waitFor(() -> list(alerts).getCount() == 2);
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        assertNull(alarmOf(id));
        removeIcon.performClick();
        assertEquals("\uE616", removeIcon.getText().toString());
    }

    private static Intent alarmIntent(int id, String title, int day) throws Exception {
        Alert alert = Alert.make(new JSONObject().put("alert_id", id).put("title", title).put("date", day));
        return new Intent(app(), AlertReceiver.class).putExtra("msg", "com.hongkongcard.alert").putExtra("alert", alert);
    }

    @Test
    public void alarmNotifiesAndTheTapOpensTheAlerts() throws Exception {
        AlertFragment alerts = openAlerts();
        int id = addAlert(alerts, "中銀信用卡還款", 3);
        ScheduledAlarm alarm = alarmOf(id);
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        waitFor(() -> shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("alert", id) != null);
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("alert", id);
        assertEquals("中銀信用卡還款", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("信用卡繳款日期已到。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(nextNoon(3), alarmOf(id).triggerAtTime / 1000);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor(() -> section(opened) instanceof AlertFragment);
    }

    @Test
    public void alarmRearmsForTheNextMonthAndNotifiesOnlyWhenAllowed() throws Exception {
        HKC.setAllowPaymentNotice(false);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> days = new ArrayList<>();
        for (int day = 1; day <= 31; day++) {
            app().sendBroadcast(alarmIntent(900 + day, "提示" + day, day));
            days.add(day);
        }
        waitFor(() -> alarms().size() == 31);
        for (int day : days) {
            assertEquals("day " + day, nextNoon(day), alarmOf(900 + day).triggerAtTime / 1000);
        }
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void afterBootEveryAlertGetsItsAlarm() throws Exception {
        login("demo@example.com", "password");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlertResetActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        AlertResetActivity reset = Robolectric.buildActivity(AlertResetActivity.class, start).setup().get();
        assertTrue(reset.isFinishing());
        waitFor(() -> alarms().size() == 2);
        assertEquals(nextNoon(5), alarmOf(401).triggerAtTime / 1000);
        assertEquals(nextNoon(20), alarmOf(402).triggerAtTime / 1000);
    }
}
