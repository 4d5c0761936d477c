/*
 * Lists the user's monthly alerts and lets the user add one, each tied to a day of the month from
 * 1 to 31. Adding one sends it through AlertRequest, and on success the fragment appends it to the
 * list and schedules a one-shot alarm at noon on the next occurrence of that day. mContext is set
 * in onAttach and cleared in onDetach, and both casts there require the host to be a MainActivity.
 * The action bar's right icon toggles the adapter's remove mode. As in the other fragments, the
 * Category comes from saved state or the arguments.
 */
package com.valredex.hongkongcard.activity.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.activity.MainActivity;
import com.valredex.hongkongcard.adapter.AlertListAdapter;
import com.valredex.hongkongcard.api.MyCallback;
import com.valredex.hongkongcard.api.request.AlertRequest;
import com.valredex.hongkongcard.core.HKC;
import com.valredex.hongkongcard.model.Alert;
import com.valredex.hongkongcard.model.Category;
import com.valredex.hongkongcard.utility.AlertReceiver;
import com.valredex.hongkongcard.utility.slidemenu.SlidingMenu;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class AlertFragment extends Fragment{
	protected Activity mContext;
	private Category category;
	private ListView mListView;
	/**
	 * Remove mode flag, flipped by the right action-bar icon and mirrored into the adapter.
	 */
	private boolean isRemove = false;
	private AlertListAdapter mListAdapter;
	private TextView emptyView;
	/**
	 * The dialog is held in a field so its button callback can read the title and picker views
	 * inside it.
	 */
	private MaterialDialog editDialog;
	private TextView addTextView;
	private AlertRequest request;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_alert, container, false);
		
		mListView = (ListView) view.findViewById(R.id.listview);
		emptyView = (TextView) view.findViewById(R.id.emptyView);
		addTextView = (TextView)  view.findViewById(R.id.textView_add);
		
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getArguments();
		}
		
		category = Category.make(bundle);		
		initActionBar();
		
		// mContext is already set here because onAttach runs before onCreateView.
		mListAdapter = new AlertListAdapter(mContext);	
		Calendar calendar = Calendar.getInstance();
		request = new AlertRequest(mContext);
		// Today's day of the month is sent along with the fetch request.
		request.getAlert(calendar.get(Calendar.DATE), new MyCallback() {
			
			@Override
			public void onSuccess(Object resp) {
				// The response is a map whose "alertList" entry is a LinkedHashMap, so the adapter
				// receives the alerts in the server's order.
				LinkedHashMap<String, Object> alertList = (LinkedHashMap<String, Object>) ((HashMap<String, Object>) resp).get("alertList");
				String[] listString = alertList.keySet().toArray(new String[alertList.size()]);
				
				// An empty list, or a reply that arrives after onDetach has cleared mContext,
				// shows the empty view instead of filling the adapter.
				if(listString.length > 0 && mContext != null) {
					mListAdapter.addItemList(alertList);
					mListAdapter.notifyDataSetChanged();
				}else {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				HKC.toast(errorMsg, Toast.LENGTH_SHORT);				
			}
		});
		
		// A fresh dialog is built on every tap, replacing the one held before.
		addTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editDialog = new MaterialDialog.Builder(mContext)
										.customView(R.layout.activity_alert, true)
										.positiveText(R.string.alert_btn_positive)
										.negativeText(R.string.alert_btn_negative)
										.callback(new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												// An empty title is rejected with a toast, and
												// nothing is sent.
												if (((TextView)editDialog.findViewById(R.id.editText_title)).getText().toString().equals("")) {
													HKC.toast(getString(R.string.alert_title_hint), Toast.LENGTH_SHORT);
												}else{
													// The alarm is set through the application, since the answer
													// can arrive after onDetach has cleared mContext.
													final Context context = mContext.getApplicationContext();
													// The request carries the entered title and the day
													// chosen on the picker.
													request.addAlert(
															((TextView)editDialog.findViewById(R.id.editText_title)).getText().toString(), 
															((NumberPicker)editDialog.findViewById(R.id.numberPicker)).getValue(),
															new MyCallback() {
														
														@Override
														public void onSuccess(Object resp) {
															// The add reply is a JSONObject, which Alert.make
															// turns into the item that is listed and scheduled.
															Alert alert = Alert.make((JSONObject) resp);
															mListAdapter.addItem(alert);
															mListAdapter.notifyDataSetChanged();
															HKC.toast("新增成功", Toast.LENGTH_SHORT);
															Calendar calendar = Calendar.getInstance();
															// Picks the next occurrence of the alert's day of
															// month: this month if the day is still ahead,
															// otherwise next month, including when it is today.
															// A day past the month's end makes the lenient
															// Calendar roll into the following month. Setting
															// day 1 and then going back one day gives the last
															// day of the intended month. For example, on 10 Feb
															// in a non-leap year, day 30 becomes 2 Mar, then 1
															// Mar, then 28 Feb. On the month's last day, which
															// such a day would land on, it goes to next month.
															if (alert.getDate() > calendar.get(Calendar.DATE) && calendar.get(Calendar.DATE) < calendar.getActualMaximum(Calendar.DATE)) {
																int oldMonth = calendar.get(Calendar.MONTH);
																calendar.set(Calendar.DATE, alert.getDate()); 
																if (calendar.get(Calendar.MONTH) != oldMonth) {
																	 calendar.set(Calendar.DATE, 1);
																	 calendar.add(Calendar.DATE, -1);
																}
															}else{
																// add(MONTH, 1) clamps the day to the new month's
																// length: on 31 Jan in a non-leap year it gives 28
																// Feb, so oldMonth is February before the alert's
																// day is applied.
																calendar.add(Calendar.MONTH, 1);
																int oldMonth = calendar.get(Calendar.MONTH);
																calendar.set(Calendar.DATE, alert.getDate());
																
																if (calendar.get(Calendar.MONTH) != oldMonth) {
																	 calendar.set(Calendar.DATE, 1);
																	 calendar.add(Calendar.DATE, -1);
																}
															}
															// Every alarm fires at 12:00:00 local time on the
															// chosen day.
															calendar.set(Calendar.HOUR_OF_DAY, 12);
															calendar.set(Calendar.MINUTE, 0);
															calendar.set(Calendar.SECOND, 0);
															HKC.log("cal", String.format("%1$tA %1$tb %1$td %1$tY at %1$tI:%1$tM %1$Tp", calendar));

															// The alert travels as an extra so the receiver gets
															// the whole object when the alarm fires.
															Intent intentAlarm = new Intent(context, AlertReceiver.class);
															intentAlarm.putExtra("msg", "com.hongkongcard.alert");
															intentAlarm.putExtra("alert", alert);
															// The alert id is used as the request code, so each
															// alert gets its own PendingIntent;
															// FLAG_UPDATE_CURRENT refreshes the extras when the
															// same id is scheduled again.
															PendingIntent pi = PendingIntent.getBroadcast(context, alert.getAlertId(),
																	intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
															AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
															// RTC_WAKEUP fires on wall-clock time and wakes the
															// device; set schedules a single firing, and nothing
															// here repeats it.
															am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi); 
															HKC.log("alarm setup", "yeah");
															// Scrolls to the last row, where addItem has put the
															// new alert.
															mListView.setSelection(mListAdapter.getCount()-1);
														}

														@Override
														public void onError(int errorCode, String errorMsg) {
															HKC.toast(errorMsg, Toast.LENGTH_SHORT);
														}
													});
												}
											}
											@Override
											public void onNegative(MaterialDialog dialog) {
												dialog.dismiss();
											}
										}).build();
				// The picker views exist only once build() has run, so the range is set after it;
				// 1 to 31 with no wrapping matches the days a month can have.
				NumberPicker numberPicker = (NumberPicker)editDialog.findViewById(R.id.numberPicker);
			    numberPicker.setMinValue(1);
			    numberPicker.setMaxValue(31);
			    numberPicker.setWrapSelectorWheel(false);
				editDialog.show();
			}
		});
				
		mListView.setAdapter(mListAdapter);	
		// With the empty view attached, the ListView shows it on its own whenever the adapter
		// holds no items.
		mListView.setEmptyView(emptyView);
		return view;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Kept where onCreateView looks first when the fragment is restored.
		outState.putAll(category.toBundle());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored first because onCreateView and the callbacks use mContext as both Context and
		// MainActivity.
		mContext = activity;
		((MainActivity) mContext).moveAd(false);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		((MainActivity) mContext).moveAd(true);
		mContext = null;
	}
	
	private void initActionBar() {
		// Exact class match, so the action bar is set only when the host is MainActivity itself.
		if (mContext.getClass() == MainActivity.class) {
			((MainActivity) mContext).setActionBarTitle(category.getName());
			((MainActivity) mContext).setActionBarTitleOnClick(null);
			((MainActivity) mContext).isShowRightIcon2(false);
			((MainActivity) mContext).changeRightIconFont(1);
			((MainActivity) mContext).setRightIconText("\uE616");
			((MainActivity) mContext).isShowRightIcon(true);
			((MainActivity) mContext).setRightIconOnClick(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					// Each tap flips the mode, redraws the rows and swaps the icon glyph between
					// the two icon-font characters used here.
					isRemove = !isRemove;
					mListAdapter.setIsRemoveMode(isRemove);
					mListAdapter.notifyDataSetChanged();
					if (isRemove){
						((MainActivity) mContext).setRightIconText("\uE613");
					}else{
						((MainActivity) mContext).setRightIconText("\uE616");
					}
				}
			});
			((MainActivity) mContext).isShowRightMenu(false);
			((MainActivity) mContext).setSlidingTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}	
}
