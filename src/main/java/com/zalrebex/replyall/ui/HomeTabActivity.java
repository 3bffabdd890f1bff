package com.zalrebex.replyall.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.TabHost;

import com.zalrebex.replyall.R;
import com.zalrebex.replyall.service.EmoticonService;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

/**
 * The launcher: the home screen with one tab per section. The "active_tab" extra picks the tab
 * to show (0 activity, 1 public, 2 explore, 3 more). A user without an account is sent to
 * sign-up instead.
 */
public class HomeTabActivity extends TabActivity {

	/** The tab host of the home screen, set once it is laid out. */
	public static TabHost mTabHost = null;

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
		addTab("activity", R.string.tab_activity, new Intent(this, ActivityStreamActivity.class));
		addTab("public", R.string.tab_public, new Intent(this, PublicStreamActivity.class));
		addTab("explore", R.string.tab_explore, new Intent(this, ExploreActivity.class));
		addTab("more", R.string.tab_more, new Intent(this, MoreActivity.class));

		mTabHost.setCurrentTab(getIntent().getIntExtra("active_tab", 0));
	}

	private void addTab(String tag, int label, Intent intent) {
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(intent));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("active_tab")) {
			mTabHost.setCurrentTab(intent.getIntExtra("active_tab", 0));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_tab_activity, menu);
		return true;
	}
}
