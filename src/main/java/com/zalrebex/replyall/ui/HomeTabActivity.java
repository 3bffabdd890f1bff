package com.zalrebex.replyall.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.replyall.R;
import com.zalrebex.replyall.db.ActivityDataManager;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.service.EmoticonService;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the home screen with one tab per section. The "active_tab" extra picks the tab
 * to show (0 public, 1 explore, 2 activity, 3 more). A user without an account is sent to
 * sign-up instead. The activity and public tabs show their unread counts, which the tab screens
 * announce with the "com.zalrebex.replyall.ui.unreadcountchanged" broadcast.
 */
public class HomeTabActivity extends TabActivity {

	/** The tab host of the home screen, set once it is laid out. */
	public static TabHost mTabHost = null;

	private final List<TextView> mTabLabels = new ArrayList<TextView>();

	/** A reset clears a tab's count; a timestamp counts the items newer than it. */
	private final BroadcastReceiver mUnreadCountChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("activity_timestamp")) {
				showCount(2, R.string.tab_activity, new ActivityDataManager(context)
						.getActivityUnreadMsgCount(intent.getLongExtra("activity_timestamp", 0)));
			}
			if (intent.hasExtra("public_timestamp")) {
				showCount(0, R.string.tab_public, PublicDataManager.getPublicUnreadMsgCount(context,
						intent.getLongExtra("public_timestamp", 0)));
			}
			if (intent.hasExtra("reset_activity")) {
				showCount(2, R.string.tab_activity, 0);
			}
			if (intent.hasExtra("reset_public")) {
				showCount(0, R.string.tab_public, 0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// On the first start, the values of the legacy preferences file (and their defaults) are
		// copied into the preferences table.
		if (!SharedPrefrencesUtils.getBooleanSharedPreferences(this, "is_loaded_sharedpreferences")) {
			SharedPrefrencesUtils.loadSharedPreferences(this);
		}

		if (!SharedPrefrencesUtils.isAccountConfigured(this)) {
			startActivity(new Intent(this, RegistrationActivity.class));
			finish();
			return;
		}

		// The emoticon sets the user has installed are brought up to date (at most every two hours).
		EmoticonService.startService(this);

		setContentView(R.layout.home_tab);
		mTabHost = getTabHost();
		addTab("public", R.string.tab_public, new Intent(this, PublicStreamActivity.class));
		addTab("explore", R.string.tab_explore, new Intent(this, ExploreActivity.class));
		addTab("activity", R.string.tab_activity, new Intent(this, ActivityStreamActivity.class));
		addTab("more", R.string.tab_more, new Intent(this, MoreActivity.class));

		mTabHost.setCurrentTab(getIntent().getIntExtra("active_tab", 0));
		registerReceiver(mUnreadCountChanged, new IntentFilter("com.zalrebex.replyall.ui.unreadcountchanged"));
	}

	private void addTab(String tag, int label, Intent intent) {
		TextView indicator = new TextView(this);
		indicator.setGravity(Gravity.CENTER);
		indicator.setPadding(0, 16, 0, 16);
		indicator.setText(label);
		mTabLabels.add(indicator);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(intent));
	}

	private void showCount(int tab, int label, int count) {
		mTabLabels.get(tab).setText(count > 0 ? getString(label) + " (" + count + ")" : getString(label));
	}

	@Override
	protected void onDestroy() {
		if (!mTabLabels.isEmpty()) {
			unregisterReceiver(mUnreadCountChanged);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("active_tab")) {
			mTabHost.setCurrentTab(intent.getIntExtra("active_tab", 0));
		}
	}
}
