/*
 * Hosts the explore home: a ViewPager driven by ExploreAdapter under a title indicator, a search
 * field that opens SearchGupshupActivity, and a menu for contacts, the stored group and settings.
 * onCreate also requests the user's joined groups and shows an overlay. Each onResume creates and
 * registers a fresh broadcast receiver that refreshes the pager adapter on the UI thread, then
 * refreshes whichever page is showing. onPause unregisters that receiver, with
 * mReceiversRegistered keeping each registration paired with one unregistration.
 */
package com.zalrebex.replyall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zalrebex.gupshup.api.JoinedGroupsAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.adapters.DiscoverAdapter;
import com.zalrebex.replyall.adapters.ExploreAdapter;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.viewpagerindicator.TitlePageIndicator;

public class ExploreActivity extends BaseActivity {

	private final String GA_TAG = "ExploreHome";
	Context mContext = null;

	private JoinedGroupsAPI mJoinedGroupAPI = null;
	private DiscoverAdapter mDiscoverAdapter = null;
	private ExploreAdapter mExploreAdapter = null;

	private ViewPager mViewPager = null;
	private TitlePageIndicator mTitlePageIndicator = null;
	protected BroadcastReceiver mBroadCastReceiver = null;

	/**
	 * True from the registration in onResume until the unregistration in onPause.
	 */
	private boolean mReceiversRegistered = false;

	@Override
	public final void setupView() {

	}

	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore_home);

		mContext = this;

		mExploreAdapter = new ExploreAdapter(this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mTitlePageIndicator = (TitlePageIndicator) findViewById(R.id.indicator);

		mViewPager.setAdapter(mExploreAdapter);
		mTitlePageIndicator.setViewPager(mViewPager);
		mTitlePageIndicator.setBackgroundColor(Color.parseColor("#F5E9DE"));

		EditText etExploreSearch = (EditText) findViewById(R.id.etExploreSearch);

		// The field acts as a button: a click opens the search screen rather than filtering
		// anything here.
		etExploreSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(mContext,
						SearchGupshupActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

			}
		});

		mJoinedGroupAPI = new JoinedGroupsAPI(mContext);
		// Joined groups are requested once per creation, not on each resume.
		mJoinedGroupAPI.getJoinedGroups();

		// Display Explore Overlay
		displayOverlay(3);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_tab_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_contacts:
			Intent intent = new Intent(this, ContactsActivity.class);
			startActivity(intent);
			handled = true;
			break;

		case R.id.action_open_group:
			// Opens the group whose name and id were stored under "group" and "group_id" in shared
			// preferences.
			String groupName = SharedPrefrencesUtils.getStringSharedPreferences(
					mContext, "group");
			String groupId = SharedPrefrencesUtils.getStringSharedPreferences(
					mContext, "group_id");

			UtilsActivity.openPublicGroupActivity(this, groupId, groupName,
					1);
			handled = true;
			String msg = "Opening Group: " + groupName;

			break;

		case R.id.action_settings:
			UtilsActivity.openSettings(this);
			handled = true;
			break;

		default:
			// Items not matched above go to the base class, whose result is returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onResume() {

		// A new receiver is built on every resume because onPause unregisters the previous one and
		// sets the field to null.
		mBroadCastReceiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				// Each broadcast on the update_ui_thread action only refreshes the pager adapter;
				// the intent contents are not read.
				runOnUiThread(new Runnable() {

					@Override
					public final void run() {
						mExploreAdapter.notifyDataSetChanged();
					}
				});

			}
		};
		// intent filters
		IntentFilter intentFilter = new IntentFilter(
				"com.zalrebex.replyall.ui.event.update_ui_thread");
		// register the broadcast receiver
		registerReceiver(mBroadCastReceiver, intentFilter);
		mReceiversRegistered = true;

		if (!Connectivity.isConnected(mContext))
			showNoConnError();
		if (mExploreAdapter != null) {
			mDiscoverAdapter = mExploreAdapter.getDiscAdapter();
			// On the first page the discover list is reset: load-more is re-enabled and both
			// requested groups and loaded items are cleared, so the list loads again from the
			// start.
			if (mViewPager.getCurrentItem() == 0) {

				if (mDiscoverAdapter != null) {
					mDiscoverAdapter.enableLoadMore();
					mDiscoverAdapter.requestedGroups.clear();
					mDiscoverAdapter.lstDiscoverDataItems.clear();
					mDiscoverAdapter.notifyDataSetChanged();
				}

				mExploreAdapter.notifyDataSetChanged();
			} else if (mViewPager.getCurrentItem() == 1) {
				if (mExploreAdapter != null) {
					mExploreAdapter.notifyDataSetChanged();
					if (mExploreAdapter.mAppUsersAdapter != null)
						mExploreAdapter.mAppUsersAdapter.notifyDataSetChanged();
				}
			}

		}
		super.onResume();
	}

	@Override
	protected void onPause() {

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is only logged and the pause continues.
		try {
			if (mReceiversRegistered) {
				if (mBroadCastReceiver != null) {
					unregisterReceiver(mBroadCastReceiver);
					mBroadCastReceiver = null;
				}
				mReceiversRegistered = false;
			}
		} catch (IllegalArgumentException ie) {
			Log.e("ExploreActivity",
					"Catched Exception - Broadcast Receiver may not be registered",
					ie);
		}
		super.onPause();
	}

}
