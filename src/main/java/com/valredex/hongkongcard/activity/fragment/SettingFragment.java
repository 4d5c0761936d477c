/*
 * Shows the settings screen from the preferences XML and keeps five check boxes in step with flags
 * held by HKC. Each box is first set from its HKC flag. A click then flips the flag, either at
 * once (dark mode, shake to switch, payment notice) or only after a remote change succeeds (reply
 * notice through GeneralRequest, share notice through the Parse installation's channels). For the
 * two remote toggles, a shared progress dialog that cannot be cancelled covers the screen until
 * the callback runs. On failure the box is reset from the unchanged flag.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.core.HKC;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

public class SettingFragment extends PreferenceFragment {
    /**
     * Preference keys; each must match a key in the preferences XML, because findPreference looks
     * the boxes up by them and the result is cast to CheckBoxPreference.
     */
    private static final String IS_DARK_MODE = "is_dark_mode";
    private static final String IS_SHAKE_TO_SWITCH = "is_shake_to_switch";
    private static final String IS_ALLOW_REPLY_NOTICE = "is_allow_reply_notice";
    private static final String IS_ALLOW_PAYMENT_NOTICE = "is_allow_payment_notice";
    private static final String IS_ALLOW_SHARE_NOTICE = "is_allow_share_notice";

    private CheckBoxPreference isDarkModeCheckBox;
    private CheckBoxPreference isShakeToSwitchCheckBox;
    private CheckBoxPreference isAllowReplyNoticeCheckBox;
    private CheckBoxPreference isAllowPaymentNoticeCheckBox;
    private CheckBoxPreference isAllowShareNoticeCheckBox;

    /**
     * Built once in onCreate and reused by the reply and share toggles; cancelable(false) keeps it
     * on screen until a callback dismisses it.
     */
    MaterialDialog loadingDialog;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences);

        loadingDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .content("上傳資料中...")
                .cancelable(false)
                .build();

        isDarkModeCheckBox = (CheckBoxPreference)findPreference(IS_DARK_MODE);
        isShakeToSwitchCheckBox = (CheckBoxPreference)findPreference(IS_SHAKE_TO_SWITCH);
        isAllowReplyNoticeCheckBox = (CheckBoxPreference)findPreference(IS_ALLOW_REPLY_NOTICE);
        isAllowPaymentNoticeCheckBox = (CheckBoxPreference)findPreference(IS_ALLOW_PAYMENT_NOTICE);
        isAllowShareNoticeCheckBox = (CheckBoxPreference)findPreference(IS_ALLOW_SHARE_NOTICE);

        // The boxes take their state from HKC's flags, not from whatever the preference framework
        // stored under the same keys, so box and flag start out equal.
        isDarkModeCheckBox.setChecked(HKC.isDarkMode());
        isShakeToSwitchCheckBox.setChecked(HKC.isShakeToSwitch());
        isAllowReplyNoticeCheckBox.setChecked(HKC.isAllowReplyNotice());
        isAllowPaymentNoticeCheckBox.setChecked(HKC.isAllowPaymentNotice());
        isAllowShareNoticeCheckBox.setChecked(HKC.isAllowShareNotice());

        // By the time a click listener runs, the framework has already toggled the box; returning
        // false leaves the click unconsumed, so normal preference handling goes on.
        isDarkModeCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                HKC.setDarkMode(!HKC.isDarkMode());
                return false;
            }
        });

        isShakeToSwitchCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                HKC.setShakeToSwitch(!HKC.isShakeToSwitch());
                return false;
            }
        });

        // A disabled preference ignores clicks, so logged-out users cannot change reply or payment
        // notices. The share box stays enabled because its handler works only with the Parse
        // installation.
        if (!HKC.isLoggedIn()) {
            isAllowReplyNoticeCheckBox.setEnabled(false);
            isAllowPaymentNoticeCheckBox.setEnabled(false);
        }

        isAllowReplyNoticeCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadingDialog.show();
                // The request carries the installation's object id and the wanted value, which is
                // the opposite of the current flag. Example: the flag is false and the box is now
                // checked, so the request asks for true; on success the flag becomes true and
                // matches the box.
                GeneralRequest request = new GeneralRequest(getActivity());
                request.setReplyNotice(ParseInstallation.getCurrentInstallation().getObjectId(),
                        !HKC.isAllowReplyNotice(), new MyCallback() {
                            @Override
                            public void onSuccess(Object resp) {
                                loadingDialog.dismiss();
                                // The flag flips only here, once the server has accepted the
                                // change.
                                HKC.setAllowReplyNotice(!HKC.isAllowReplyNotice());
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                loadingDialog.dismiss();
                                // On error the flag is untouched, so this returns the box to its
                                // state before the click.
                                isAllowReplyNoticeCheckBox.setChecked(HKC.isAllowReplyNotice());
                                new MaterialDialog.Builder(getActivity())
                                        .content(errorMsg)
                                        .positiveText("確定")
                                        .show();
                            }
                        });
                return false;
            }
        });

        isAllowPaymentNoticeCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Payment notices change only the local flag; no request is made and no dialog is
                // shown.
                HKC.setAllowPaymentNotice(!HKC.isAllowPaymentNotice());
                return false;
            }
        });

        isAllowShareNoticeCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadingDialog.show();
                // Flag currently off: leave the "noShare" channel, then set it on. Flag on: join
                // "noShare" and save the installation, then set it off. On failure the box goes back.
                if (!HKC.isAllowShareNotice()) {
                    ParsePush.unsubscribeInBackground("noShare", new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                HKC.log("com.parse.push","successfully unsubscribed to the noShare channel.");
                                // Reached only when the flag was off, so this turns it on; the
                                // code keeps share notices on exactly when the installation is not
                                // in noShare.
                                HKC.setAllowShareNotice(!HKC.isAllowShareNotice());
                                loadingDialog.dismiss();
                            } else {
                                HKC.log("com.parse.push","failed to unsubscribe for push" + e.toString());
                                HKC.toast("發生未知錯誤", Toast.LENGTH_SHORT);
                                // The flag stays as it was, and the box goes back to it.
                                isAllowShareNoticeCheckBox.setChecked(HKC.isAllowShareNotice());
                                loadingDialog.dismiss();
                            }
                        }
                    });
                } else {
                    // The channel change stays local until saveInBackground below sends it; only
                    // its callback flips the flag off.
                    ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
                    // addUnique, as the channel subscriptions use: add cannot follow an unsaved addUnique.
                    currentInstallation.addUnique("channels", "noShare");

                    currentInstallation.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                HKC.log("com.parse.push", "successfully subscribed to the noShare channel.");
                                HKC.setAllowShareNotice(!HKC.isAllowShareNotice());
                                loadingDialog.dismiss();
                            } else {
                                HKC.log("com.parse.push", "failed to subscribe for push" + e.toString());
                                HKC.toast("發生未知錯誤", Toast.LENGTH_SHORT);
                                isAllowShareNoticeCheckBox.setChecked(HKC.isAllowShareNotice());
                                loadingDialog.dismiss();
                            }
                        }
                    });
                }
                return false;
            }
        });
    }
}
