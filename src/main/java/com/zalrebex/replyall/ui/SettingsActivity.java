/*
 * Shows the notification settings screen and keeps each checkbox in step with a boolean shared
 * preference, writing the new value and sending a tracking event whenever a box changes. Tapping a
 * row toggles its checkbox, so row and box run the same listener. Turning on mute-all stores a
 * mute-until timestamp one hour ahead, and a duration dialog can rewrite that timestamp.
 * updateTime renders the stored timestamp, or switches mute-all off once it has passed, and
 * showNotToast sums up the stored state in a toast. Mute-related views are enabled only while
 * mute-all is checked.
 */
package com.zalrebex.replyall.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.GATracker.GAEvents;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SettingsActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener {

	private final String GA_TAG = "Settings";

	/**
	 * Each box is bound to one preference key: vibrate_setting, sound_setting, light_setting,
	 * mute_all_setting and mute_public_setting.
	 */
	private CheckBox mVibrateCheckBox, mSoundsCheckBox, mLightCheckBox,
			mMuteAllCheckBox, mMutePublicCheckBox;
	/**
	 * Application context, used for every preference read and write, tracking call and toast on
	 * this screen.
	 */
	private Context mContext;
	TextView mTvTitle;
	CustomDialogs yesNo = null, customDialogs = null;

	@Override
	public final void setupView() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds content, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mContext = getApplicationContext();

		mTvTitle = (TextView) findViewById(R.id.tv_title_h);
		mTvTitle.setText(R.string.notifications);

		mVibrateCheckBox = (CheckBox) findViewById(R.id.cb_v);
		boolean vibrateEnabled = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"vibrate_setting");
		// The saved state is applied before the listener is attached, so loading the screen sends
		// no tracking event and writes no preference.
		mVibrateCheckBox.setChecked(vibrateEnabled);
		mVibrateCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public final void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// GA Track
						ReplyAll.getTracker().trackEvent(mContext,
								GAEvents.SETTINGS_ACTION, "Vibrate");

						mVibrateCheckBox.setChecked(isChecked);
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(
										mContext,
										"vibrate_setting",
										isChecked);
					}
				});

		mSoundsCheckBox = (CheckBox) findViewById(R.id.cb_s);
		boolean soundEnabled = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"sound_setting");
		mSoundsCheckBox.setChecked(soundEnabled);
		mSoundsCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public final void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// GA Track
						ReplyAll.getTracker().trackEvent(mContext,
								GAEvents.SETTINGS_ACTION, "Sound");

						mSoundsCheckBox.setChecked(isChecked);
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(mContext,
										"sound_setting",
										isChecked);
					}
				});

		mLightCheckBox = (CheckBox) findViewById(R.id.cb_l);
		boolean lightEnabled = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"light_setting");
		mLightCheckBox.setChecked(lightEnabled);
		mLightCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public final void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// GA Track
						ReplyAll.getTracker().trackEvent(mContext,
								GAEvents.SETTINGS_ACTION, "Light");

						mLightCheckBox.setChecked(isChecked);
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(mContext,
										"light_setting", isChecked);
					}
				});

		mMuteAllCheckBox = (CheckBox) findViewById(R.id.cb_mall);
		boolean muteAllEnabled = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"mute_all_setting");
		mMuteAllCheckBox.setChecked(muteAllEnabled);
		mMuteAllCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public final void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						mMuteAllCheckBox.setChecked(isChecked);
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(mContext,
										"mute_all_setting",
										isChecked);
						// Checking mute-all sets a one-hour mute (3,600,000 ms ahead), and
						// unchecking stores 0, which makes updateTime clear and hide the
						// muted-till text.
						if (isChecked) {

							// GA Track
							ReplyAll.getTracker().trackEvent(
									mContext,
									GATracker.GAEvents.DISABLE_NOTIFICATIONS,
									"Checked");

							// muting defaults to one hour
							setMuteTime(System.currentTimeMillis() + 3600000);

							// The value just written as true is read back and copied to the
							// allow-private box. If that box was unchecked, this fires its own
							// listener, which tracks, stores mute_public_setting and shows a toast
							// before this listener's toast.
							boolean muteAllEnabled = SharedPrefrencesUtils
									.getBooleanSharedPreferences(mContext,
											"mute_all_setting");
							mMutePublicCheckBox.setChecked(muteAllEnabled);

						} else {

							// GA Track
							ReplyAll.getTracker().trackEvent(
									mContext,
									GATracker.GAEvents.DISABLE_NOTIFICATIONS,
									"Unchecked");

							setMuteTime(0);
						}
						showNotToast();
						// Enables or greys out the duration and allow-private controls to match
						// the new mute-all state.
						disableMute(isChecked);

					}
				});

		mMutePublicCheckBox = (CheckBox) findViewById(R.id.cb_allow_private);
		boolean mutePublicEnabled = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"mute_public_setting");
		mMutePublicCheckBox.setChecked(mutePublicEnabled);
		mMutePublicCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public final void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// GA Track
						ReplyAll.getTracker().trackEvent(mContext,
								GAEvents.ALLOW_PRIVATE, null);

						mMutePublicCheckBox.setChecked(isChecked);
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(
										mContext,
										"mute_public_setting",
										isChecked);

						// The toast reads mute_all_setting and the timestamp from preferences, so
						// it shows the mute period that is already stored.
						showNotToast();

					}
				});

		findViewById(R.id.rl_receive_sounds).setOnClickListener(this);
		findViewById(R.id.rl_vibrate).setOnClickListener(this);
		findViewById(R.id.rl_light).setOnClickListener(this);
		findViewById(R.id.rl_mute).setOnClickListener(this);
		findViewById(R.id.rl_allow_private).setOnClickListener(this);
		findViewById(R.id.ll_disable).setOnClickListener(this);
		findViewById(R.id.rl_disable).setOnClickListener(this);
		// updateTime runs after all listeners are attached, so an expired mute toggles mute-all
		// off through its listener, which writes false and stores a timestamp of 0.
		updateTime();
		// Sets the enabled state from the box as it stands after updateTime, so an expired mute
		// leaves the mute controls disabled.
		disableMute(mMuteAllCheckBox.isChecked());

	}

	@Override
	public void onClick(View v) {

		// Each row's id is compared with the id of the view found for that row. toggle() flips the
		// box and runs its listener just like a direct tap.
		if (v.getId() == findViewById(R.id.rl_receive_sounds).getId()) {
			mSoundsCheckBox.toggle();
		} else if (v.getId() == findViewById(R.id.rl_vibrate).getId()) {
			mVibrateCheckBox.toggle();
		} else if (v.getId() == findViewById(R.id.rl_light).getId()) {
			mLightCheckBox.toggle();
		} else if (v.getId() == findViewById(R.id.rl_mute).getId()) {
			mMuteAllCheckBox.toggle();
		} else if (v.getId() == findViewById(R.id.rl_allow_private).getId()) {
			mMutePublicCheckBox.toggle();
		} else if (v.getId() == findViewById(R.id.ll_disable).getId()
				|| v.getId() == findViewById(R.id.rl_disable).getId()) {
			// These labels must contain the substrings that onItemClick matches, or choosing them
			// does nothing.
			ArrayList<String> menuItem = new ArrayList<String>();
			menuItem.add("1 hour");
			menuItem.add("4 hour");
			menuItem.add("8 hour");
			menuItem.add("1 day");
			menuItem.add("1 week");
			customDialogs = new CustomDialogs("Select Duration", menuItem, this);
			customDialogs.setMenuListener(this);
			customDialogs.show();

		}
	}

	/**
	 * true enables and false disables the mute panel, the duration rows, the muted-till text and
	 * the allow-private row and box. A disabled row gets no clicks, so the duration dialog opens
	 * only while mute-all is checked.
	 */
	private void disableMute(boolean enabled) {

		((LinearLayout) findViewById(R.id.ll_mute)).setEnabled(enabled);
		((LinearLayout) findViewById(R.id.ll_disable)).setEnabled(enabled);
		((LinearLayout) findViewById(R.id.rl_disable)).setEnabled(enabled);
		((TextView) findViewById(R.id.tv_1)).setEnabled(enabled);
		((TextView) findViewById(R.id.tv_2)).setEnabled(enabled);
		((ImageView) findViewById(R.id.iv_disable)).setEnabled(enabled);
		((RelativeLayout) findViewById(R.id.rl_allow_private)).setEnabled(enabled);
		((TextView) findViewById(R.id.tv_3)).setEnabled(enabled);
		((CheckBox) findViewById(R.id.cb_allow_private)).setEnabled(enabled);
	}

	/**
	 * Three cases: a nonzero timestamp in the past ends the mute, a positive timestamp still ahead
	 * is shown as text, and 0 or less hides the text.
	 */
	@SuppressLint("SimpleDateFormat")
	private void updateTime() {
		long muteTime = SharedPrefrencesUtils.getLongSharedPreferences(
				mContext, "push_mute_timestamp");
		// an expired mute period switches muting off again
		if (muteTime != 0 && System.currentTimeMillis() > (muteTime)) {
			// Toggling only when the box is checked keeps an expired mute from being switched back
			// on.
			if (mMuteAllCheckBox.isChecked()) {
				mMuteAllCheckBox.toggle();
			}
		} else {
			if (muteTime > 0) {

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(muteTime);

				SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
				String time = formatter.format(cal.getTime());
				SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy");
				String date = formatter2.format(cal.getTime());
				// The time (for example 03:30 PM) and the date (for example 14/02/2025) fill the
				// two slots of the muted_till string, which is then rendered as HTML.
				String mutedTill = String.format(
						mContext.getString(R.string.muted_till), time, date);

				((TextView) findViewById(R.id.tv_2)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_2)).setText(Html
						.fromHtml(mutedTill));
			} else {
				((TextView) findViewById(R.id.tv_2)).setText("");
				((TextView) findViewById(R.id.tv_2)).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * The message is built from stored preferences, not from the checkboxes. Allow-private only
	 * changes the wording while mute-all is on.
	 */
	private void showNotToast() {

		boolean muteAllEnabled = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"mute_all_setting");
		boolean mutePublicEnabled = SharedPrefrencesUtils
				.getBooleanSharedPreferences(mContext,
						"mute_public_setting");

		long muteTimestamp = SharedPrefrencesUtils.getLongSharedPreferences(
				mContext, "push_mute_timestamp");

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(muteTimestamp);

		SimpleDateFormat formatter = new SimpleDateFormat(
				"hh:mm a , dd/MM/yyyy");
		// The timestamp is formatted even when mute-all is off, but only the muted messages use
		// it.
		String muteTillText = formatter.format(cal.getTime());

		if (muteAllEnabled) {
			if (mutePublicEnabled) {
				Toast.makeText(mContext,
						"You will receive only private notifications till "
								+ muteTillText, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext,
						"You will not receive any notifications till "
								+ muteTillText, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, "You will receive all notifications",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Stores the end of the mute period in milliseconds, with 0 meaning no mute, then refreshes
	 * the muted-till text through updateTime.
	 */
	private void setMuteTime(long muteTill) {

		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
				"push_mute_timestamp", muteTill + "");
		updateTime();

	}
	
	@Override
    public final String getCurrentScreen() {
        return GA_TAG;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The dialog is cancelled before the choice is handled, so the later isShowing checks find
		// it already closed.
		if (customDialogs != null) {
			customDialogs.cancel();
		}
		String keyword = parent.getItemAtPosition(position).toString();
		// Matching uses the label text and the list id, so only items from the duration menu
		// count, and an unknown label leaves the mute time unchanged.
		if (parent.getId() == R.id.lv_menu
				&& (keyword.contains("1 hour"))) {

			// GA Track
			ReplyAll.getTracker().trackEvent(mContext,
					GATracker.GAEvents.DISABLE_TILL_CLICKED, "1 hour");

			// Choosing a duration only moves the stored end time. The mute-all box and its
			// preference stay as they are.
			setMuteTime(System.currentTimeMillis() + 3600000);
			if (customDialogs != null && customDialogs.isShowing()) {
				customDialogs.dismiss();
			}
			showNotToast();
		} else if (parent.getId() == R.id.lv_menu
				&& (keyword.contains("4 hour"))) {

			// GA Track
			ReplyAll.getTracker().trackEvent(mContext,
					GATracker.GAEvents.DISABLE_TILL_CLICKED, "4 hour");

			// Four hours is 4 × 3,600,000 = 14,400,000 ms.
			setMuteTime(System.currentTimeMillis() + (4 * 3600000));
			if (customDialogs != null && customDialogs.isShowing()) {
				customDialogs.dismiss();
			}
			showNotToast();
		} else if (parent.getId() == R.id.lv_menu
				&& (keyword.contains("8 hour"))) {

			// GA Track
			ReplyAll.getTracker().trackEvent(mContext,
					GATracker.GAEvents.DISABLE_TILL_CLICKED, "8 hour");

			setMuteTime(System.currentTimeMillis() + (8 * 3600000));
			if (customDialogs != null && customDialogs.isShowing()) {
				customDialogs.dismiss();
			}
			showNotToast();
		} else if (parent.getId() == R.id.lv_menu
				&& (keyword.contains("1 day"))) {

			// GA Track
			ReplyAll.getTracker().trackEvent(mContext,
					GATracker.GAEvents.DISABLE_TILL_CLICKED, "1 day");

			// One day is 24 × 3,600,000 = 86,400,000 ms.
			setMuteTime(System.currentTimeMillis() + (24 * 3600000));
			if (customDialogs != null && customDialogs.isShowing()) {
				customDialogs.dismiss();
			}
			showNotToast();
		} else if (parent.getId() == R.id.lv_menu
				&& (keyword.contains("1 week"))) {

			// GA Track
			ReplyAll.getTracker().trackEvent(mContext,
					GATracker.GAEvents.DISABLE_TILL_CLICKED, "1 week");

			// One week is 7 × 24 × 3,600,000 = 604,800,000 ms. The int product stays below
			// 2,147,483,647, so it does not overflow before being added to the long time.
			setMuteTime(System.currentTimeMillis() + (7 * 24 * 3600000));
			if (customDialogs != null && customDialogs.isShowing()) {
				customDialogs.dismiss();
			}
			showNotToast();
		}

	}
}
