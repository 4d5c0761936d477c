/*
 * Robolectric tests of the settings screen reached from the main screen's left menu, and of the
 * shake detector that flips dark mode. Helpers open settings from the intent the menu tap started,
 * find the preference page on android.R.id.content, and tap check boxes as a user does. They idle
 * the main looper so listeners run before a test reads the result. Tests then check the box, HKC's
 * flag, the setting shared preferences or the server. Dark mode repaints the topic list once
 * settings returns RESULT_OK, and the notice boxes for replies and payments need a login. The
 * reply notice box goes back on a server error, and the share notice box moves the Parse
 * installation in and out of the noShare channel.
 */
package com.valredex.hongkongcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.SettingActivity;
import com.valredex.hongkongcard.core.HKC;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

/** Job 4 (settings) and job 5 (shake to switch the theme). */
public class SettingsTest extends CoreTestBase {

    private static SettingActivity openSettings(MainActivity main) {
        tapLeft(main, "設定");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        // Idling runs what setup posted to the main looper before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static PreferenceFragment page(SettingActivity settings) {
        // Settings shows its preferences as a fragment placed on the content root, which is where
        // it is found.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static CheckBoxPreference box(SettingActivity settings, String key) {
        return (CheckBoxPreference) page(settings).findPreference(key);
    }

    /** Taps the box as a user does (it toggles, then its listener runs). */
    private static CheckBoxPreference tapBox(SettingActivity settings, String key) {
        // The box is looked up again after idling, as its listener may change the checked state,
        // for instance putting it back after an error.
        box(settings, key).performClick(page(settings).getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return box(settings, key);
    }

    private static int listColor(MainActivity main) {
        // The list background is a plain ColorDrawable, whose colour is compared with DARK and
        // LIGHT below.
        return ((ColorDrawable) section(main).getView().findViewById(R.id.topic_list_container).getBackground()).getColor();
    }

    /**
     * Opaque near-black and white as ARGB ints; the topic list background takes one of them.
     */
    private static final int DARK = 0xFF111111;
    private static final int LIGHT = 0xFFFFFFFF;

    @Test
    public void darkModeTakesEffectOnTheListWhenLeavingSettings() throws Exception {
        MainActivity main = launchToMain();
        tapLeft(main, "全部討論");
        assertEquals(LIGHT, listColor(main));
        SettingActivity settings = openSettings(main);
        // One tap turns dark mode on and stores it under is_dark_mode in the setting preferences,
        // but the list is not repainted yet.
        assertTrue(tapBox(settings, "is_dark_mode").isChecked());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).getBoolean("is_dark_mode", false));
        bar(settings, R.id.action_bar_left_icon).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Passing the OK result back to the main screen is what repaints the list dark.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(DARK, listColor(main));
    }

    @Test
    public void noticeSwitchesNeedALoginAndShakeIsLocal() throws Exception {
        SettingActivity settings = openSettings(launchToMain());
        // Without a login the reply and payment notice boxes are disabled, while the share box is
        // not.
        assertFalse(box(settings, "is_allow_reply_notice").isEnabled());
        assertFalse(box(settings, "is_allow_payment_notice").isEnabled());
        assertTrue(box(settings, "is_allow_share_notice").isEnabled());
        tapBox(settings, "is_shake_to_switch");
        assertTrue(HKC.isShakeToSwitch());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).getBoolean("is_shake_to_switch", false));
    }

    @Test
    public void paymentNoticeIsLocalAndReplyNoticeIsSentWithItsBoxGoingBackOnAnError() throws Exception {
        login("demo@example.com", "password");
        SettingActivity settings = openSettings(launchToMain());
        // One tap clears payment notice in both the box and HKC's flag.
        assertFalse(tapBox(settings, "is_allow_payment_notice").isChecked());
        assertFalse(HKC.isAllowPaymentNotice());
        tapBox(settings, "is_allow_reply_notice");
        // Reply notice waits on the server, so the flag is polled until the answer arrives.
        waitFor(() -> !HKC.isAllowReplyNotice());
        assertFalse(box(settings, "is_allow_reply_notice").isChecked());

        // With the server broken the tap is undone: the dialog shows the server error and both
        // flag and box stay off.
        breakServer();
        tapBox(settings, "is_allow_reply_notice");
        waitFor(() -> "對不起，服務器發生問題，請稍候再試。".equals(dialogText()));
        assertFalse(HKC.isAllowReplyNotice());
        assertFalse(box(settings, "is_allow_reply_notice").isChecked());
    }

    private static String channels(String objectId) throws Exception {
        // Reads the installation's channels as JSON text; a missing array gives the string null,
        // which holds no channel name.
        return String.valueOf(server().parse().installation(objectId).optJSONArray("channels"));
    }

    @Test
    public void shareNoticeBoxJoinsThenLeavesTheNoShareChannel() throws Exception {
        login("demo@example.com", "password");
        SettingActivity settings = openSettings(launchToMain());
        // The installation gets its object id asynchronously, so the test waits for it before
        // reading channels.
        waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        String objectId = ParseInstallation.getCurrentInstallation().getObjectId();
        assertFalse(tapBox(settings, "is_allow_share_notice").isChecked());
        waitFor(() -> !HKC.isAllowShareNotice());
        assertTrue(channels(objectId).contains("\"noShare\""));

        assertTrue(tapBox(settings, "is_allow_share_notice").isChecked());
        waitFor(() -> HKC.isAllowShareNotice());
        assertFalse(channels(objectId).contains("\"noShare\""));
        assertTrue(box(settings, "is_allow_share_notice").isChecked());
        // Neither change raised a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sensor time in nanoseconds, only ever moved forward, so samples from different shakes never
     * share a window.
     */
    private long clock;

    /** A quarter second of strong movement, as the shake detector needs it. */
    private void shake(SensorManager sensors) {
        // Each shake starts a full second after the previous one began.
        clock += 1_000_000_000L;
        // Six samples 50 ms apart cover 0 to 250 ms; 20 on every axis gives a magnitude of about
        // 34.6.
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {20f, 20f, 20f}).setTimestamp(clock + i * 50_000_000L).build());
        }
    }

    @Test
    public void shakeFlipsTheThemeOnlyWhenShakeToSwitchIsOn() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer has to exist before the main screen starts, so it is added first.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = launchToMain();
        tapLeft(main, "全部討論");
        // With the setting off, a shake leaves the theme light.
        shake(sensors);
        assertFalse(HKC.isDarkMode());
        assertEquals(LIGHT, listColor(main));

        HKC.setShakeToSwitch(true);
        shake(sensors);
        assertTrue(HKC.isDarkMode());
        assertEquals(DARK, listColor(main));
        // A second shake switches back, so each shake toggles dark mode rather than setting it.
        shake(sensors);
        assertFalse(HKC.isDarkMode());
        assertEquals(LIGHT, listColor(main));
    }
}
