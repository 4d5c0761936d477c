/*
 * Runs the startup requests and decides when, or whether, to move on to the main screen. A
 * suggested-word list is fetched only when HKC reports that it needs updating, and a config
 * request always runs. Their callbacks funnel into startMainActivity, which uses isInit as a gate
 * so that MainActivity opens only after the last needed response. The config response also stores
 * categories and may first hold the user at a notice or update dialog. For logged-in users, the
 * Parse installation object id is also sent to the server, with no effect on navigation.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.GeneralRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Category;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LauncherActivity extends Activity {

    /**
     * Holds whichever config dialog was built last; each branch that shows a dialog reassigns it.
     */
    MaterialDialog dialog;
    /**
     * Gate for startMainActivity. onCreate sets it to false when the word list must be fetched, so
     * two arrivals are needed, and to true otherwise, so the config arrival alone launches.
     */
    private boolean isInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        GeneralRequest request = new GeneralRequest(this);

        // When the list needs updating, both this callback and the config path must reach
        // startMainActivity before the main screen opens.
        if (HKC.isNeedUpdateWordList()){
            isInit = false;
            request.getSuggestedJson(new MyCallback() {
                @Override
                public void onSuccess(Object resp) {
                    // The response is read as a map whose suggestWordList entry is a list of
                    // strings; the list goes to HKC before this counts as an arrival.
                    HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                    ArrayList<String> suggestWordList = (ArrayList<String>) respObj.get("suggestWordList");
                    HKC.setSuggestWordList(suggestWordList, LauncherActivity.this);
                    startMainActivity();
                }
                @Override
                public void onError(int errorCode, String errorMsg) {
                    startMainActivity(); // an arrival too: the old list stays, fetched again next start
                }
            });
        } else {
            isInit = true;
        }

        // The config request runs even while the word-list request is still outstanding. Each
        // success branch counts one arrival, holds at a dialog whose button counts it, or hands
        // the flow to the update dialog.
        request.config(new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                HashMap<String, Object> respObj = (HashMap<String, Object>) resp;
                // Categories are stored before the version fields are read, so they are kept even
                // if the user leaves at the update dialog.
                onReceiveConfig(respObj);
                final String version = (String) respObj.get("version");
                String message = (String) respObj.get("message");
                boolean open = (Boolean) respObj.get("open");
                boolean update = (Boolean) respObj.get("update");

                // The server version is compared with a fixed version literal; a match skips the
                // update prompt entirely.
                if (version.equals("4.1.5")){
                    HKC.log("update", "same ver.");
                    // The notice shows once per new server version. For example, with stored
                    // 4.1.4, server 4.1.5 and open true, the message shows and 4.1.5 is saved, so
                    // the next start goes straight through.
                    if (!version.equals(HKC.getCurrentAppVersion()) && open){
                        dialog = new MaterialDialog.Builder(LauncherActivity.this)
                                .content(message)
                                .positiveText("關閉")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        startMainActivity();
                                    }
                                })
                                .build();
                        HKC.setCurrentAppVersion(version);
                        dialog.show();
                    } else {
                        startMainActivity();
                    }
                } else {
                    // Here the version differs and an update is demanded. The user either goes to
                    // the store or exits, and neither button calls startMainActivity.
                    if (update){
                        HKC.log("update","true");
                        dialog = new MaterialDialog.Builder(LauncherActivity.this)
                                .title("更新資訊")
                                .content(message)
                                .positiveText("更新")
                                .negativeText("離開")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        final String appPackageName = getPackageName();
                                        try {
                                            // The market scheme targets an installed store app; if
                                            // none handles it, startActivity throws
                                            // ActivityNotFoundException and the web listing for
                                            // the same package id opens instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                })
                                .build();
                        dialog.show();
                    } else {
                        HKC.log("update", "false");
                        // Uses the same once-per-version notice as the matching-version branch,
                        // here for when no update is demanded.
                        if (!version.equals(HKC.getCurrentAppVersion()) && open){
                            dialog = new MaterialDialog.Builder(LauncherActivity.this)
                                    .content(message)
                                    .positiveText("關閉")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();
                                            startMainActivity();
                                        }
                                    })
                                    .build();
                            HKC.setCurrentAppVersion(version);
                            dialog.show();
                        } else {
                            startMainActivity();
                        }
                    }
                }
            }
            @Override
            public void onError(int errorCode, String errorMsg) {
                // Only an alert with the server message appears; this path never calls
                // startMainActivity.
                errorSystemProperty(errorCode,errorMsg);
            }
        });

        // Installation registration runs apart from the gate, and both of its callbacks are empty,
        // so its result never affects navigation.
        if (HKC.isLoggedIn()){
            // Reply notices default to allowed when the preference was never set.
            boolean isAllowReplyNotice = getSharedPreferences("setting", MODE_PRIVATE).getBoolean("is_allow_reply_notice", true);
            String objectId = ParseInstallation.getCurrentInstallation().getObjectId();
            // The installation may have no object id yet, in which case nothing is sent.
            if (objectId != null){
                request.updateObjectId(objectId, isAllowReplyNotice, new MyCallback() {
                    @Override
                    public void onSuccess(Object resp) {
                    }
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                    }
                });
            }
        }

    }

    public void onReceiveConfig(HashMap<String, Object> resp) {
        // The category entry is cast to a LinkedHashMap, whose iteration follows insertion order,
        // and passed to HKC as is.
        LinkedHashMap<String, Category> category = (LinkedHashMap<String, Category>) resp.get("category");
        HKC.setCategory(category);
    }

    public void errorSystemProperty(int errorCode, String errorMsg) {
        // Shows a plain message dialog with no buttons set; errorCode is not used.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(errorMsg);
        dialog.show();
    }

    // Opens the main screen only once both the word list and the config have arrived
    public void startMainActivity() {
        HKC.log("test", "testing");
        // For example, if the list needed updating, isInit starts false: the config arrives first
        // and flips it to true, then the word list arrives and launches. If the list was current,
        // the first config arrival launches directly.
        if (isInit){
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            // finish removes the launcher from the back stack, so Back from MainActivity does not
            // return here.
            finish();
        } else {
            isInit = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.launcher, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
