/*
 * Turns Parse push messages into system notifications. On a push, the JSON payload under
 * com.parse.Data is parsed, and its area and id become the notification tag and id. The overridden
 * builder then picks the activity to open from area and builds the model object that activity
 * needs. A push with neither alert nor title produces no notification, and icons come from app
 * resources on Lollipop and later.
 */
package com.valredex.hongkongcard.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.BlogActivity;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.activity.PrivilegeActivity;
import com.valredex.hongkongcard.activity.TopicActivity;
import com.valredex.hongkongcard.activity.WebViewActivity;
import com.valredex.hongkongcard.activity.WelcomeOfferActivity;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.WelcomeOffer;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HKCPushReceiver extends ParsePushBroadcastReceiver {
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        JSONObject pushData = this.getPushData(intent);
        HKC.log("push", "success:" + pushData);
        String area = null;
        int id = 0;
        if (pushData != null) {
            // Without a payload, the tag stays null and the id 0; optInt converts a numeric string
            // id and otherwise gives 0. Pushes that share area and id replace each other's
            // notification.
            area = pushData.optString("area", null);
            id = pushData.optInt("id", 0);
        }

        Notification outputNotification = getNotification(context, intent);
        if (outputNotification != null) {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            nm.notify(area, id, outputNotification);
        }
    }

    /**
     * Returns null after logging when the payload is not valid JSON; both callers parse the intent
     * separately.
     */
    private JSONObject getPushData(Intent intent) {
        JSONObject object = null;
        try {
            object = new JSONObject(intent.getStringExtra("com.parse.Data"));
        } catch (JSONException exception) {
            HKC.log("push", "error:" + exception.toString());
        }
        return object;
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        JSONObject pushData = this.getPushData(intent);
        // A payload needs alert or title to produce a notification; whichever is missing falls
        // back to fixed default text.
        if (pushData != null && (pushData.has("alert") || pushData.has("title"))) {
            String title = pushData.optString("title", "信用卡優惠");
            String alert = pushData.optString("alert", "討論串有新的回覆");
            String area = pushData.optString("area", null);
            String url = pushData.optString("url", null);
            int page = pushData.optInt("page", 0);
            // The id stays a string and is set on every id field of the model, e.g. a blog push
            // with id 42 sets both forum and article id to 42.
            String id = pushData.optString("id", "0");
            String tickerText = String.format(Locale.getDefault(), "%s: %s", title, alert);
            Intent resultIntent = null;
            // Switching on a null String would throw, so a missing area maps to the empty string
            // and reaches default, which opens MainActivity without extras, as any unknown area
            // does.
            switch (area != null ? area : "") {
                case "topic":
                    Topic topic = new Topic();
                    topic.setForumId(id);
                    resultIntent = new Intent(context, TopicActivity.class);
                    resultIntent.putExtra("topic", topic);
                    resultIntent.putExtra("selected_page", page);
                    break;
                case "blog":
                    Blog blog = new Blog();
                    blog.setForumId(id);
                    blog.setArticleId(id);
                    resultIntent = new Intent(context, BlogActivity.class);
                    resultIntent.putExtra("item", blog);

                    break;
                case "privilege":
                    Privilege privilege = new Privilege();
                    privilege.setForumId(id);
                    privilege.setNewsId(id);
                    resultIntent = new Intent(context, PrivilegeActivity.class);
                    resultIntent.putExtra("item", privilege);
                    break;
                case "welcomeoffer":
                    WelcomeOffer wo = new WelcomeOffer();
                    wo.setForumId(id);
                    wo.setCardId(id);
                    resultIntent = new Intent(context, WelcomeOfferActivity.class);
                    resultIntent.putExtra("item", wo);
                    break;
                case "ad":
                    // The url extra is null when the payload has no url.
                    resultIntent = new Intent(context, WebViewActivity.class);
                    resultIntent.putExtra("url", url);
                    break;
                case "share":

                    resultIntent = new Intent(context, MainActivity.class);
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The extra holds area itself, so it is always the string share.
                    resultIntent.putExtra("share", area);
                    break;
                default:
                    resultIntent = new Intent(context, MainActivity.class);

                    break;
            }


            // A time-based request code gives each notification its own PendingIntent, so a newer
            // push does not rewrite the extras of an earlier one.
            final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(title).setContentText(alert).setTicker(tickerText).setSmallIcon(getSmallIconId(context, intent)).setContentIntent(resultPendingIntent)
                    .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);

            return mBuilder.build();
        } else {
            return null;
        }
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {

        // Lollipop and later use the app's own notice icon; earlier versions keep the icon Parse
        // chooses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return R.drawable.ic_notice_logo;
        }else{
            return super.getSmallIconId(context, intent);
        }
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        // The same version split applies to the large icon, using the launcher image on Lollipop
        // and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }else{
            return  super.getLargeIcon(context, intent);
        }
    }

}
