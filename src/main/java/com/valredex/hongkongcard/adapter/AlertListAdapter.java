/*
 * Shows the user's monthly payment alerts as rows keyed by alert id, in the order they were first
 * added. addItem and setItem keep the shared itemList and mKeys in step. getView binds the title
 * and day and wires a delete button for each row. removeAlert asks the server first, and only on
 * success drops the row and cancels the matching alarm. setIsRemoveMode affects only rows bound
 * after it is called, so rows already on screen keep their old button state until the list is
 * redrawn.
 */
package com.valredex.hongkongcard.adapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.AlertRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;
import com.valredex.hongkongcard.utility.AlertReceiver;

/**
 * Rows of the user's payment alerts, keyed by alert id. In remove mode every row shows a delete
 * button, which deletes the alert on the server and then cancels its alarm.
 */
public class AlertListAdapter extends HKCListAdapter {
    private boolean isRemoveMode = false;

    public AlertListAdapter(Activity activity) {
        super(activity);
    }

    public void setIsRemoveMode(boolean isRemoveMode) {
        this.isRemoveMode = isRemoveMode;
    }

    @Override
    public void addItem(Object item) {
        Alert alert = (Alert) item;
        // The int id becomes the string key of both itemList and mKeys. A repeated id is ignored,
        // so the first alert kept holds its place.
        String key = String.valueOf(alert.getAlertId());
        if (!itemList.containsKey(key)) {
            itemList.put(key, alert);
            mKeys.add(key);
        }
    }

    @Override
    public void setItem(Object item) {
        Alert alert = (Alert) item;
        String key = String.valueOf(alert.getAlertId());
        // Only an alert already listed is replaced, in place. mKeys and the order stay as they
        // are, and an unknown id is dropped.
        if (itemList.containsKey(key)) {
            itemList.put(key, alert);
        }
    }

    static class ViewHolder {
        TextView title;
        TextView date;
        Button deleteBtn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Alert alert = (Alert) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.alert_list_row, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.alert_title);
            holder.date = (TextView) convertView.findViewById(R.id.alert_date);
            holder.deleteBtn = (Button) convertView.findViewById(R.id.alert_delete_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(alert.getTitle());
        // The alert's day of the month is placed between the fixed monthly wording, so a date of
        // 15 shows as the day 15 of every month.
        holder.date.setText("每月 " + alert.getDate() + " 日");
        holder.deleteBtn.setVisibility(isRemoveMode ? View.VISIBLE : View.GONE);
        // The listener is replaced on every bind, because a recycled row must delete the alert it
        // now shows, not the one it was first built for.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAlert(alert);
            }
        });
        return convertView;
    }

    private void removeAlert(final Alert alert) {
        // The cast holds because the constructor only accepts an Activity.
        new AlertRequest((Activity) mContext).deleteAlert(alert.getAlertId(), new MyCallback() {
            @Override
            public void onSuccess(Object resp) {
                String key = String.valueOf(alert.getAlertId());
                // The key leaves both the map and the key order together, which keeps getCount and
                // getItem consistent.
                itemList.remove(key);
                mKeys.remove(key);
                notifyDataSetChanged();

                // Same receiver and request code as when the alarm was set, so this matches it.
                Intent intentAlarm = new Intent(mContext, AlertReceiver.class);
                // The alert id used as the request code is what tells one alert's alarm from
                // another's.
                PendingIntent pi = PendingIntent.getBroadcast(mContext, alert.getAlertId(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
                HKC.toast("刪除成功", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On failure the row stays in the list, so the delete can be tried again.
                HKC.toast(errorMsg, Toast.LENGTH_SHORT);
            }
        });
    }
}
