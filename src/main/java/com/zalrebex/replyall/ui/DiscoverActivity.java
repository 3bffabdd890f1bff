/*
 * Shows the discover step of registration, a list of featured groups the user can join before
 * moving on to the home tabs. onCreate saves step "3" in shared preferences, logs tracker events,
 * starts a first contact sync, binds FeaturedAdapter to the list and, if a token is stored,
 * requests the user summary. The skip button sends every group id collected by the adapter in one
 * join call, then opens HomeTabActivity and finishes only when connected. A Handler swaps the
 * button and description texts when it receives a message whose arg1 is 1.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.gupshup.api.CohortAPI;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.adapters.FeaturedAdapter;
import com.zalrebex.replyall.contacts.SyncContacts;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

public class DiscoverActivity extends BaseActivity {

	private final String GA_TAG = "RegDiscover";
	private Activity mContext = null;
	private DiscoverAPI mDiscoverAPI = null;
	private FeaturedAdapter mFeaturedAdapter = null;
	private ListView mListDiscover = null;
	private TextView mTvTitle = null;
	/**
	 * Static, so the text loaded in onCreate is shared by every instance and read later by
	 * mHandler.
	 */
	private static String mJoinDescription = null;
	private static String mNextText = null;
	private TextView mTvDiscoverDesc = null;
	private Button mBtnSkipView = null;

	/**
	 * Only messages with arg1 equal to 1 change the views; it needs setupView to have found the
	 * views and onCreate to have loaded both strings.
	 */
	Handler mHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				mBtnSkipView.setText(mNextText);
				mTvDiscoverDesc.setText(mJoinDescription);
			}
		}
	};

	@Override
	public final void setupView() {

		mTvTitle = (TextView) findViewById(R.id.discover_tv_title);
		mTvDiscoverDesc = (TextView) findViewById(R.id.discover_tv_desc);
		mListDiscover = (ListView) findViewById(R.id.list_discover);
		mBtnSkipView = (Button) findViewById(R.id.btn_skip);
	}

	public final String getCurrentScreen() {
		return GA_TAG;
	}

	public void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discover_activity);

		mContext = this;
		mDiscoverAPI = new DiscoverAPI(mContext);

		// save registration step
		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
				"reg_flow_step", "3");
		ReplyAll.getTracker()
				.trackEvent(mContext,
						GATracker.GAEvents.REGISTRATION_COMPLETED, null);

		// Track Event = Discover screen Shown
		ReplyAll.getTracker().trackEvent(mContext,
				GATracker.GAEvents.DISCOVER_SCREEN_SHOWN, null);

		// The first contact sync starts as soon as the screen opens, which the next event labels
		// First_Time.
		SyncContacts syncContacts = new SyncContacts(mContext, "0");
		syncContacts.fireSync();

		// Track First Time Contact Sync
		ReplyAll.getTracker().trackEvent(mContext,
				GATracker.GAEvents.CONTACT_SYNC_STARTED, "First_Time");

		mFeaturedAdapter = new FeaturedAdapter(mContext);
		mListDiscover.setAdapter(mFeaturedAdapter);

		mJoinDescription = getString(R.string.join_description);
		mNextText = getString(R.string.next);

		mTvTitle.setText(getString(R.string.discover_title));

		if (mBtnSkipView != null)
			mBtnSkipView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Ids are prepended, so joined ids 7 then 9 build "7," and then "9,7,",
					// leaving a trailing comma.
					String sendGroupIds = "";
					for (int i = 0; i < mFeaturedAdapter.joinedGroupsId.size(); i++) {
						if (mFeaturedAdapter != null) {
							sendGroupIds = mFeaturedAdapter.joinedGroupsId
									.get(i) + "," + sendGroupIds;
							int joinedGroupCount = mFeaturedAdapter.joinedGroupsId
									.size();
							// Unjoined count is list size minus joined count, e.g. 5 items with 2
							// joined gives the label "2 , 3"; a negative result falls back to the
							// joined count alone.
							int unJoinedGroupCount = mFeaturedAdapter.lstDiscoverDataItems
									.size() - joinedGroupCount;
							if (unJoinedGroupCount >= 0) {
								ReplyAll.getTracker().trackEvent(
										mContext,
										GATracker.GAEvents.DISCOVER_SCREEN_NEXT,
										joinedGroupCount + " , "
												+ unJoinedGroupCount);
							} else {
								ReplyAll.getTracker().trackEvent(
										mContext,
										GATracker.GAEvents.DISCOVER_SCREEN_NEXT,
										joinedGroupCount + "");
							}
						}
					}
					// The join request goes out only when at least one id was collected, and it is
					// sent before the connectivity check below.
					if (sendGroupIds.length() > 0)
						mDiscoverAPI.joinRooms(sendGroupIds);
					// Without a connection the user stays on this screen and sees the error
					// instead of moving on.
					if (Connectivity.isConnected(mContext)) {
						// open activity tab
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(mContext,
										"activity_first_visit",
										true);
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(mContext,
										"public_first_visit", true);
						// Tab index 0 is passed as active_tab, opening the tab the comment above
						// calls the activity tab.
						Intent i = new Intent(mContext, HomeTabActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("active_tab", 0);
						startActivity(i);
						SharedPrefrencesUtils
								.insertOrUpdateSharedPreferences(mContext,
										"skip_discover",
										true);
						finish();
					} else
						showNoConnError();
				}
			});
		// The user summary is fetched only when a non-empty token is stored.
		String token = SharedPrefrencesUtils.getStringSharedPreferences(
				mContext, "token");
		if (token != null && token.length() > 0) {
			CohortAPI cohortAPI = new CohortAPI(mContext);
			cohortAPI.getUserSummary();
		}
	}

	protected void onResume() {
		// The connection check runs on every return to the screen, before super.onResume.
		if (!Connectivity.isConnected(mContext))
			showNoConnError();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

}
