/*
 * Shows one public message with its group header, counts and replies, and lets the user favorite,
 * repost, share, forward, report or reply to it. onCreate reads the post and group from intent
 * extras and fills views bound by setupView. It then picks one of four display paths, which differ
 * in where the post comes from and where the title button leads. Each resume fetches replies over
 * HTTP; responseHandler parses them into two static lists and posts to handler, which either
 * rebuilds the replies layout or appends a "load more" page, chosen by the static
 * sLoadMoreRepliesCalled flag. Favorite, repost and report-abuse observers send results back
 * through handler, favoriteHandler or runOnUiThread.
 */
package com.zalrebex.replyall.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.FavoriteAPI;
import com.zalrebex.gupshup.api.GupShupPostAPI;
import com.zalrebex.gupshup.api.ObservableAPI;
import com.zalrebex.gupshup.api.ReportAbuseAPI;
import com.zalrebex.gupshup.api.RestClient;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.controls.LinkEnabledTextView;
import com.zalrebex.replyall.controls.TextLinkClickListener;
import com.zalrebex.replyall.db.ActivityDataManager;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.obj.dataitem.SharedDataItem;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicMessageViewActivity extends BaseActivity implements
		OnClickListener, TextLinkClickListener {

	/**
	 * Log tag used by every log call in this activity.
	 */
	static String TAG = "PublicMessageRepliesActivity";
	/**
	 * Replies now on screen. Being static, the list is shared by every instance of this activity.
	 * A full fetch replaces it and addViewsToUI grows it.
	 */
	private static ArrayList<PublicDataItem> mRepliesList = new ArrayList<PublicDataItem>();
	/**
	 * Holds only the latest page fetched through the load-more row; addViewsToUI copies each entry
	 * into mRepliesList.
	 */
	private static ArrayList<PublicDataItem> mMoreRepliesList = new ArrayList<PublicDataItem>();

	/**
	 * True while a load-more request is pending. responseHandler reads it to decide whether a
	 * response replaces mRepliesList (false) or fills mMoreRepliesList to be appended (true).
	 */
	private static boolean sLoadMoreRepliesCalled = false;

	/*
	 * GA Screen name
	 */
	private final String GA_TAG = "PublicMessageView";

	// Favorite progress events
	public final int EVENT_START_FAVORITE_PROGRESS = 11;
	/**
	 * With the start code above, these are the what-codes favoriteHandler switches on to show and
	 * hide the favorite spinner.
	 */
	public final int EVENT_END_FAVORITE_PROGRESS = 12;

	/*
	 * Views
	 */
	private ImageLoader mImageLoader = null;

	private ImageView mIvGroupImageView = null;
	private ImageView mIvTitleInfoView = null;
	private ImageView mIvUserImageView = null;

	private TextView mTvReplyView = null;
	private TextView mTvGroupNameView = null;
	private LinkEnabledTextView mTvMessageView = null;
	private TextView mTvTimeView = null;
	/**
	 * Header count above the reply list, written by setReplyCount; the summary counts below the
	 * message are written by setCounts.
	 */
	private TextView mTvReplyListCountView = null;
	private TextView mTvOriginator = null;
	private TextView mTvReplyCountView = null;
	private TextView mTvRepostCountView = null;
	private TextView mTvFavoriteCountView = null;
	/**
	 * Separator between reply and like counts, visible only when both counts are shown.
	 */
	private TextView mTvCountSeparator1 = null;
	/**
	 * Separator before the repost count, visible when reposts are shown and at least one of the
	 * other two counts is.
	 */
	private TextView mTvCountSeparator2 = null;
	/**
	 * Favorite button image; its picture shows the current favorite state and it is hidden while a
	 * favorite request runs.
	 */
	ImageView mIvFavoriteIcon;

	private LinearLayout mLlRepliesLayout = null;
	/**
	 * Spinner shown while a favorite request is in flight.
	 */
	private ProgressBar mProgressFavorite = null;

	private LinearLayout mLlOriginator = null;

	/*
	 * Variables
	 */
	private View mLoadMoreRepliesView = null;

	// Others
	Context mContext = null;
	GroupDataManager mGroupDataManager = null;
	ReportAbuseAPI mReportAbuseAPI = null;
	private GupShupPostAPI mGupShupPostApi = null;
	private FavoriteAPI mFavoriteAPI = null;
	CustomDialogs mRepostConfirmationDialog = null;
	CustomDialogs mReportAbuseConfirmationDialog = null; 
	private Resources mResources = null;
	/**
	 * Built by displayPost for the originator label once the originator's name and membership are
	 * known.
	 */
	private OnClickListener msgOriginatorClickListener = null;

	/*
	 * Integer Values
	 */
	private int mReplyCount = 0;
	/**
	 * Nonzero only when opened for a shared item; it selects the shared-post path in onCreate and
	 * in the favorite refresh.
	 */
	long mShareId = 0;
	/**
	 * 1 selects the explore path in onCreate; any other value leaves the choice to the later
	 * checks.
	 */
	private int mFromExplore = 0;
	private int mFromReplies = 0; // set 1 if groupReplies
	/*
	 * Data Values
	 */
	String mPostId = null, mGroupId = null, mGroupName = null,
			mGroupImage = null, mPostMsg = null;
	/**
	 * Post time kept as a numeric string and parsed with Long.parseLong where needed; stays "0"
	 * until a display method sets it.
	 */
	private String mPostTimestamp = "0";

	/**
	 * Creation time of the last reply on screen, sent as "since" when more replies are requested.
	 */
	private long mSinceTimeStamp = 0;
	/**
	 * Set once onResume registers the receiver; onPause unregisters only when it is set.
	 */
	private boolean mBroadCastReceiverRegistered = false;

	protected BroadcastReceiver mGroupImageSavedInCache = null;

	/**
	 * User's own group name from the "group" preference, used in the repost confirmation text and
	 * success toast.
	 */
	private String mGupshupGroupName = "";
	private int mFavoriteCount = 0;
	int mRepostCount = 0;
	/**
	 * 1 when the user has favorited the post, 0 otherwise; flipped when a favorite request
	 * succeeds.
	 */
	int mIsUserFavorite = 0;

	/**
	 * Filled only on the share_id path; when it is null, displaySharedPost only hides the favorite
	 * icon.
	 */
	private SharedDataItem mSharedDataItem = null;

	/**
	 * Reads extras, fills the header, asks the server for group info when it is not stored
	 * locally, makes links in the message clickable, then chooses a display path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Request no window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The no-title feature is requested before this because Android requires window features
		// before content is added.
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_replies);
		mResources = mContext.getResources();

		displayOverlay(6);

		// Get button instances
		findViewById(R.id.btnPostReply).setOnClickListener(this);
		findViewById(R.id.btnFavorite).setOnClickListener(this);
		findViewById(R.id.btnFwd).setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);
		findViewById(R.id.btnRepost).setOnClickListener(this);
		findViewById(R.id.btnPostReplyImage).setOnClickListener(this);

		Intent intent = getIntent();

		if (intent.hasExtra("post_id")) {
			// Id extras arrive as longs and are kept as strings, e.g. 42 becomes "42"; when the
			// extra is absent the field stays null.
			mPostId = "" + intent.getLongExtra("post_id", 0);
		}
		if (intent.hasExtra("group_id")) {
			mGroupId = "" + intent.getLongExtra("group_id", 0);
		}
		if (intent.hasExtra("group_name")) {
			mGroupName = intent
					.getStringExtra("group_name");
		}
		if (intent.hasExtra("group_image_url")) {
			mGroupImage = intent
					.getStringExtra("group_image_url");
		}
		if (intent.hasExtra("post_reply_count")) {
			mReplyCount = intent.getIntExtra(
					"post_reply_count", 0);
		}
		if (intent.hasExtra("post_favorite_count")) {
			mFavoriteCount = intent.getIntExtra(
					"post_favorite_count", 0);
		}
		if (intent.hasExtra("post_repost_count")) {
			mRepostCount = intent.getIntExtra(
					"post_repost_count", 0);
		}
		if (intent.hasExtra("post_is_favorite")) {
			mIsUserFavorite = intent.getIntExtra(
					"post_is_favorite", 0);
		}

		if (intent.hasExtra("share_id")) {
			mShareId = intent.getLongExtra("share_id", 0);
		}
		if (intent.hasExtra("from_explore")) {
			mFromExplore = intent.getIntExtra("from_explore",
					0);
		}

		if (intent.hasExtra("from_replies")) {
			mFromReplies = intent.getIntExtra(
					"from_replies", 0);
		}

		// set
		mImageLoader.DisplayImage(mGroupImage, mIvGroupImageView);
		// The image loader and views used here are assigned in setupView, so it must have run by
		// this point.
		mTvGroupNameView.setText(mGroupName);
		mTvReplyView.setHint(getString(R.string.message_group) + " "
				+ mGroupName);
		((TextView) findViewById(R.id.tvTitleHome)).setText(mContext
				.getString(R.string.title_home_public));

		// A network request is made only when the local lookup returns a cursor that is null,
		// closed or empty; otherwise the stored details are enough.
		Cursor groupDetailsCursor = PublicDataManager.getGroupDetails(mContext,
				mGroupId);
		try {
			// If no entry, get details
			if (null == groupDetailsCursor
					|| groupDetailsCursor.isClosed()
					|| !(groupDetailsCursor.getCount() > 0)) {

				RequestParams params = new RequestParams();
				params.put("method", "group.getInfo");
				params.put("v", ObservableAPI.VERSION);
				params.put("groupId", mGroupId);
				params.put("group", mGroupName);
				params.put(
						"token",
						SharedPrefrencesUtils.getStringSharedPreferences(
								mContext, "token"));
				// The reply goes to grpInfoHandler, which replaces the group image, name and reply
				// hint.
				RestClient.get(mContext, Configuration.getGupShupBaseUrl(),
						params, grpInfoHandler);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in onCreate of MessageReply: ", e);
		} finally {
			// Closing in finally releases the cursor on both the normal and the exception path.
			if (groupDetailsCursor != null && !groupDetailsCursor.isClosed())
				groupDetailsCursor.close();
		}

		// we need to listen to clicking Hyper Links
		mTvMessageView.setOnTextLinkClickListener(this);

		// make links clickable if no link movement method is set yet
		mTvMessageView.setLinkTextColor(Color.BLUE);
		// LinkMovementMethod is installed only when no such method is set and links are clickable,
		// so taps on link spans reach their handlers.
		MovementMethod m = mTvMessageView.getMovementMethod();
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			if (mTvMessageView.getLinksClickable()) {
				mTvMessageView.setMovementMethod(LinkMovementMethod
						.getInstance());
			}
		}

		// The four paths are exclusive and checked in this order, e.g. from_explore=1 together
		// with share_id=5 still takes the explore path.
		if (mFromExplore == 1) {
			// Display the post from DB if this is coming from explore
			displayPost(mPostId);
			// Opened from explore, the title button just closes this screen.
			mIvTitleInfoView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else if (mFromReplies == 1) {
			// GroupReplies cases handled here
			displayPost(mPostId);
			mIvTitleInfoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Membership comes from the local group record; a missing record counts as not
					// subscribed.
					PublicGroup publicGroup = null;
					boolean isSubscribed = false;
					publicGroup = mGroupDataManager.getGroup(mGroupId);

					if (null != publicGroup) {
						isSubscribed = publicGroup.isMember() == 1 ? true
								: false;
					}

					String myGroupId = SharedPrefrencesUtils
							.getStringSharedPreferences(mContext,
									"group_id");

					// The user's own group (the "group_id" preference) opens the public group page
					// with member flag 1; any other group opens for a result.
					if (mGroupId.equalsIgnoreCase(myGroupId)) {
						UtilsActivity.openPublicGroupActivity(mContext,
								mGroupId, mGroupName, 1);
					} else {
						UtilsActivity.openGroupWithDataForResult(
								PublicMessageViewActivity.this, mGroupId,
								mGroupName, "", "", isSubscribed, "", mGroupImage,
								"");
					}
				}
			});
		} else if (mShareId != 0) {
			// Get the shared data from DataBase

			mSharedDataItem = (SharedDataItem) ActivityDataManager
					.getSharedDataItem(mContext, "" + mShareId);

			// Display Post
			displaySharedPost();

			// Set on value click
			mIvTitleInfoView.setOnClickListener(new OnClickListener() {

				// Same as the group-replies path except there is no own-group check.
				@Override
				public void onClick(View v) {

					PublicGroup publicGroup = null;
					boolean isSubscribed = false;
					publicGroup = mGroupDataManager.getGroup(mGroupId);

					if (null != publicGroup) {
						isSubscribed = publicGroup.isMember() == 1 ? true
								: false;
					}
					UtilsActivity.openGroupWithDataForResult(
							PublicMessageViewActivity.this, mGroupId,
							mGroupName, "", "", isSubscribed, "", mGroupImage,
							"");
				}
			});
		} else {
			// Display the post from DB
			displayPost(mPostId);
			// Default path: membership is re-read from the content provider on every click; if the
			// query fails or finds no row, the value from the previous click (initially 0) is
			// used.
			mIvTitleInfoView.setOnClickListener(new OnClickListener() {
				// kept across clicks
				int isSubscribed = 0;

				@Override
				public void onClick(View v) {
					Cursor mGroupIdCursor = null;
					try {
						mGroupIdCursor = mContext.getContentResolver()
								.query(DataProvider.URI_PUBLIC_GROUP_DETAILS,
										new String[] { "is_member" },
										"group_id = ?",
										new String[] { mGroupId }, null);
						if (mGroupIdCursor != null
								&& mGroupIdCursor.moveToNext()) {
							isSubscribed = mGroupIdCursor.getInt(0);
						}
					} catch (Exception e) {
						Log.e(TAG,
								"performActionsForPublic:: info click :: fetch isSubscribed ",
								e);
					} finally {
						if (null != mGroupIdCursor) {
							mGroupIdCursor.close();
						}
					}

					UtilsActivity.openPublicGroupActivity(mContext, mGroupId,
							mGroupName, isSubscribed);
				}
			});
		}
		// Analytics event logged once per creation, tagged with the group name.
		ReplyAll.getTracker().trackEvent(mContext,
				GATracker.GAEvents.VIEW_SINGLE_MESSAGE, mGroupName);
	}

	/**
	 * Unregisters the image receiver and drops it so the next onResume registers a fresh one; the
	 * IllegalArgumentException Android throws for an unregistered receiver is only logged.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mBroadCastReceiverRegistered && null != mGroupImageSavedInCache) {
				unregisterReceiver(mGroupImageSavedInCache);
				mGroupImageSavedInCache = null;
			}
		} catch (IllegalArgumentException ie) {
			// Just if receiver may not have registered
			Log.e(TAG,
					"Catched Exception - Broadcast Receiver may not be registered",
					ie);
		}
	}

	/**
	 * Each resume registers a receiver that refreshes the profile picture on
	 * "GROUP_IMAGE_SAVED_IN_CACHE", reloads the own group name and starts a full fetch of replies.
	 */
	@Override
	protected void onResume() {
		trackPageView();
		mGroupImageSavedInCache = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				UtilsUI.setProfilePic(mContext, mIvUserImageView);
			};
		};
		registerReceiver(mGroupImageSavedInCache, new IntentFilter(
				"GROUP_IMAGE_SAVED_IN_CACHE"));
		mBroadCastReceiverRegistered = true;
		UtilsUI.setProfilePic(mContext, mIvUserImageView);

		mGupshupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(
				mContext, "group");

		findViewById(R.id.public_grp_layout).setBackgroundColor(
				Color.parseColor("#00E2D0BF"));

		// A new task is made on every resume; its background step only issues the request, and the
		// result arrives in responseHandler.
		FetchRepliesTask task = new FetchRepliesTask();
		if (task.getStatus() != AsyncTask.Status.RUNNING) {
			task.execute();
		}

		super.onResume();
	}

	/**
	 * Binds the view fields and creates the loader, data manager and API objects with their
	 * observers; onCreate dereferences these fields, so this must run first.
	 */
	@Override
	public final void setupView() {
		mIvGroupImageView = (ImageView) findViewById(R.id.ivGroupImage);
		mTvGroupNameView = (TextView) findViewById(R.id.tvGroupName);
		mTvTimeView = (TextView) findViewById(R.id.tvTime);
		mTvMessageView = (LinkEnabledTextView) findViewById(R.id.tvMessage);
		mTvReplyListCountView = (TextView) findViewById(R.id.tvReplyCount);
		mTvReplyCountView = (TextView) findViewById(R.id.tvMsgReplyCount);
		mTvRepostCountView = (TextView) findViewById(R.id.tvMsgRepostCount);
		mTvFavoriteCountView = (TextView) findViewById(R.id.tvMsgFavoriteCount);
		mIvFavoriteIcon = (ImageView) findViewById(R.id.btnFavorite);
		mTvCountSeparator1 = (TextView) findViewById(R.id.tvMessageCountSepar1);
		mTvCountSeparator2 = (TextView) findViewById(R.id.tvMessageCountSepar2);
		registerForContextMenu(mTvMessageView);

		// Reply hint
		mTvReplyView = (TextView) findViewById(R.id.tvReplyViewHint);
		// Originator layouts
		mTvOriginator = (TextView) findViewById(R.id.tvOriginator);

		// loading replies View
		mLlRepliesLayout = (LinearLayout) findViewById(R.id.llReplies);
		// Stays hidden until handler case 0 finds at least one reply.
		mLlRepliesLayout.setVisibility(View.INVISIBLE);

		// Loading message originator View
		mLlOriginator = (LinearLayout) findViewById(R.id.ll_msg_originator);

		// Common
		mIvTitleInfoView = (ImageView) findViewById(R.id.btnSettings);
		mIvUserImageView = (ImageView) findViewById(R.id.ivUserPofilePic);

		mProgressFavorite = (ProgressBar) findViewById(R.id.progress_favorite);
		// Hidden until the favorite observer's onStart shows it.
		mProgressFavorite.setVisibility(View.GONE);

		mImageLoader = new ImageLoader(getApplicationContext());
		mGroupDataManager = new GroupDataManager(mContext);
		mIvTitleInfoView.setVisibility(View.VISIBLE);

		// Report and repost APIs get the inherited mGenericHandler; the favorite API gets none and
		// reports only through its observer.
		mReportAbuseAPI = new ReportAbuseAPI(mContext, mGenericHandler);
		mGupShupPostApi = new GupShupPostAPI(mContext, mGenericHandler);
		mFavoriteAPI = new FavoriteAPI(mContext);

		// Register Report Abuse API observer
		mReportAbuseAPI.addObservers(new APIResponseListener() {

			@Override
			public void onSuccess(Map<String, Object> items) {
				if (items.containsKey("SUCCESS")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOSRT_ABUSE_RESULT,
							"success");
					Utils.showToastLong(mContext,
							mContext.getString(R.string.report_msg_success),
							true);
				} else if (items.containsKey("ERROR")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOSRT_ABUSE_RESULT,
							"error");
					Utils.showToastLong(mContext,
							"Error: " + (String) items.get("ERROR"), false);
				}
			}

			@Override
			public void onError(Map<String, Object> errors) {
				if (errors != null && errors.containsKey("ERROR")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOSRT_ABUSE_RESULT,
							"error");
					// The network error dialog appears only when the map holds "ERROR"; a null map
					// or one without that key is ignored.
					Utils.showDialog(mContext,
							getString(R.string.error_title_network),
							getString(R.string.error_msg_network));
				}

			}

			@Override
			public void onConnectionFailure() {

			}

			@Override
			public void onStart(Map<String, Object> data) {

			}

			@Override
			public void onFinish() {

			}

		});

		// Register repost API observer
		mGupShupPostApi.addObservers(new APIResponseListener() {
			@Override
			public void onSuccess(Map<String, Object> items) {
				// On success the count is raised locally, the "public_refresh" preference is set,
				// and what=2 makes handler show the toast and redraw the counts.
				if (items.containsKey("success")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOST_RESULT, "success");

					Log.d(TAG, "mGupShupPostApi  before onsuccess   mRepostCount  "
							+ mRepostCount);
					mRepostCount++;
					Log.d(TAG, "mGupShupPostApi  after onsuccess   mRepostCount  "
							+ mRepostCount + " \n");
					SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
							mContext, "public_refresh", true);
					handler.sendEmptyMessage(2);
				} else if (items.containsKey("error")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOST_RESULT, "error");
					// The error text travels in the bundle under "message"; handler cases 3 and 4
					// toast it.
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putCharSequence("message", (String) items.get("error"));
					msg.what = 3;
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onError(Map<String, Object> errors) {
				if (errors != null && errors.containsKey("error")) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPOST_RESULT, "error");
					Utils.showDialog(mContext, mContext
							.getString(R.string.error_title_network), mContext
							.getString(R.string.error_msg_network));
				}

			}

			@Override
			public void onConnectionFailure() {
				// Connection failure is passed to mGenericHandler as code 0.
				mGenericHandler.sendEmptyMessage(0);

			}

			@Override
			public void onStart(Map<String, Object> data) {

			}

			@Override
			public void onFinish() {

			}

		});

		mFavoriteAPI.addObservers(new APIResponseListener() {

			@Override
			public void onStart(Map<String, Object> data) {
				// The spinner appears when the request starts; onClick has already hidden the
				// icon.
				favoriteHandler.sendEmptyMessage(EVENT_START_FAVORITE_PROGRESS);
			}

			@Override
			public void onSuccess(Map<String, Object> items) {
				// The spinner is hidden before the result is read; a null map returns here with no
				// other change.
				favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
				if (items == null)
					return;

				if (items.containsKey("success")) {
					// Toggle the local state, e.g. 1 becomes 0 after removing a favorite. The DB
					// is updated, then the post is redrawn on the UI thread. For a normal post,
					// displayPost re-reads the row and displayFavorite shows the icon with its new
					// image. A shared post keeps the icon hidden.
					if (mIsUserFavorite > 0) {
						mIsUserFavorite = 0;
					} else {
						mIsUserFavorite = 1;
					}
					// Update This in DB
					PublicDataManager.updateFavoriteStateInDb(mContext,
							mPostId, mIsUserFavorite);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (mShareId != 0) {
								displaySharedPost();
							} else {
								displayPost(mPostId);
							}
						}
					});
				} else if (items.containsKey("error")) {
					// On an error key the state stays as it was, the icon returns and the message
					// is toasted through what=4.
					showFavoriteIcon();
					// Show Error
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putCharSequence("message", (String) items.get("error"));
					msg.what = 4;
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onError(Map<String, Object> errors) {
				// A failed request restores the icon and hides the spinner.
				showFavoriteIcon();
				favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
			}

			@Override
			public void onConnectionFailure() {

				// Show the favorite icon again
				// Must be on UI thread
				showFavoriteIcon();
				favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
				// A connection failure is also reported to mGenericHandler with code 0.
				mGenericHandler.sendEmptyMessage(0);
			}

			@Override
			public void onFinish() {
				// onFinish hides the spinner too, so it ends hidden whichever callback ran last.
				favoriteHandler.sendEmptyMessage(EVENT_END_FAVORITE_PROGRESS);
			}
		});
	}

	/**
	 * Built during field setup, so it runs on the thread that creates the activity. Codes: 0
	 * rebuilds the replies, 1 appends a load-more page, 2 reports a repost, 3 and 4 toast an
	 * error.
	 */
	Handler handler = new Handler() {

		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Full rebuild: redraw the counts, clear the layout and inflate one row per reply.
				setReplyCount(mReplyCount);
				setCounts();
				mLlRepliesLayout.removeAllViews();
				if (mRepliesList.size() == 0) {
					mLlRepliesLayout.setVisibility(View.INVISIBLE);
				} else {
					mLlRepliesLayout.setVisibility(View.VISIBLE);
				}
				final LayoutInflater cInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int tot = 0;

				for (final PublicDataItem data : mRepliesList) {
					View rView;

					// The last row hides its divider, e.g. with 3 replies rows 0 and 1 keep it and
					// row 2 hides it.
					if (tot == mRepliesList.size() - 1) {
						rView = getView(data, cInflater, true);
					} else {
						rView = getView(data, cInflater, false);
					}
					rView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ReplyAll.getTracker().trackEvent(mContext,
									GATracker.GAEvents.REPLY_CLICKED, null);
							// Tapping a reply opens its own thread, passing the reply's creation
							// time.
							UtilsActivity.openRepliesUsingDataItem(
									PublicMessageViewActivity.this, data,
									data.getCreationTime());
						}
					});
					mLlRepliesLayout.addView(rView);
					tot++;
				}

				if (mRepliesList.size() > 0) {
					// The last reply's creation time becomes the "since" for the next load-more
					// request.
					mSinceTimeStamp = mRepliesList.get(
							mRepliesList.size() - 1).getCreationTime();
				}

				// add a Load All Replies button
				if (mRepliesList.size() < mReplyCount) {

					View moreView = getLoadRepliesView(cInflater);
					mLlRepliesLayout.addView(moreView);
				}
				break;

			case 1:
				addViewsToUI();
				break;

			case 2:
				// repost success
				// put toast / alert for successful repost
				Toast.makeText(
						mContext,
						mContext.getString(R.string.repost_finished) + " "
								+ mGupshupGroupName, Toast.LENGTH_LONG).show();
				// Redraws the counts so the raised mRepostCount shows.
				setCounts();
				break;

			case 3:
			case 4:
				// Any failure while showing the toast is ignored.
				try {
					Toast.makeText(mContext,
							msg.getData().getString("message"),
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	/**
	 * Background task whose only work is to send the full replies request.
	 */
	private final class FetchRepliesTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			fetchRepliesStream();
			return null;
		}

	}

	/**
	 * Called from UI thread.
	 */
	protected final void addViewsToUI() {
		// remove last view and add additional Replies
		mLlRepliesLayout.removeView(mLoadMoreRepliesView);
		// Appends the fetched page under the existing rows, each one also added to mRepliesList,
		// e.g. 10 shown plus 10 fetched gives 20.
		final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int tot = 0;
		View v;
		for (final PublicDataItem pubItem : mMoreRepliesList) {
			// As in a full rebuild, only the last new row hides its divider.
			if (tot == mMoreRepliesList.size() - 1) {
				v = getView(pubItem, mInflater, true);
			} else {
				v = getView(pubItem, mInflater, false);
			}

			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ReplyAll.getTracker().trackEvent(mContext,
							GATracker.GAEvents.REPLY_CLICKED, null);
					UtilsActivity.openRepliesUsingDataItem(
							PublicMessageViewActivity.this, pubItem,
							pubItem.getTimestamp());
				}
			});
			mLlRepliesLayout.addView(v);
			// Adding to mRepliesList keeps the shown-versus-total check below correct.
			mRepliesList.add(pubItem);
			tot++;
		}
		// reset since timestamp
		if (mRepliesList.size() > 0) {
			// The flag and since time are reset only when the list is nonempty; with an empty list
			// the flag stays set.
			sLoadMoreRepliesCalled = false;
			mSinceTimeStamp = mRepliesList.get(mRepliesList.size() - 1)
					.getCreationTime();
			// The load-more row is re-added while replies remain, e.g. 20 of 25; after the last 5
			// arrive, 25 equals 25 and no row is added.
			if (mRepliesList.size() < mReplyCount) {
				v = getLoadRepliesView(mInflater);
				mLlRepliesLayout.addView(v);
			}
			setCounts();
		}
	}

	/**
	 * The row is kept in mLoadMoreRepliesView so addViewsToUI can remove it before appending the
	 * next page.
	 */
	private View getLoadRepliesView(LayoutInflater cInflater) {
		mLoadMoreRepliesView = cInflater.inflate(R.layout.list_item_load_more,
				null);
		mLoadMoreRepliesView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((TextView) mLoadMoreRepliesView.findViewById(R.id.loadMoreTv))
						.setText("Loading..");

				RequestParams params = new RequestParams();
				params.put("method", "message.getReplies");
				params.put("v",  ObservableAPI.VERSION);
				// Only replies after the last shown reply's creation time are requested.
				params.put("since", "" + mSinceTimeStamp);
				params.put("msgId", mPostId);
				params.put(
						"token",
						SharedPrefrencesUtils.getStringSharedPreferences(
								mContext, "token"));
				RestClient.get(mContext, Configuration.getGupShupBaseUrl(),
						params, responseHandler);
				// The flag routes the coming response to mMoreRepliesList and handler code 1.
				sLoadMoreRepliesCalled = true;
			}
		});
		return mLoadMoreRepliesView;
	}

	/**
	 * Inflates one reply row showing name, message, formatted creation time and profile image;
	 * hideSplitter hides the divider under it.
	 */
	private View getView(final PublicDataItem pubItem,
			LayoutInflater mInflater, boolean hideSplitter) {
		View convertView = mInflater.inflate(R.layout.list_reply, null);

		TextView tvName = (TextView) convertView
				.findViewById(R.id.tvReplyOwnerName);
		TextView tvMessage = (TextView) convertView
				.findViewById(R.id.tvReplyMessage);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tvReplyTime);
		ImageView ivProfilePic = (ImageView) convertView
				.findViewById(R.id.ivReplyProfilePic);

		tvName.setText(pubItem.getUserName());
		tvMessage.setText(pubItem.getMessage());
		tvTime.setText(Utils.formatTimeForStream(pubItem.getCreationTime()));
		mImageLoader.DisplayImage(pubItem.getImage(), ivProfilePic);

		if (hideSplitter) {
			convertView.findViewById(R.id.viewBetweenReply).setVisibility(
					View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Fills message and time from the shared item. A nonempty message goes through
	 * gatherLinksForText so its links work; an empty one is set directly. The favorite icon is
	 * hidden in every case, even with no item.
	 */
	final void displaySharedPost() {

		if (mSharedDataItem != null) {

			mPostMsg = mSharedDataItem.getMessage();
			if (!TextUtils.isEmpty(mPostMsg)) {
				mTvMessageView.gatherLinksForText(mPostMsg);
				// we need to listen to clicking Hyper Links
				mTvMessageView.setOnTextLinkClickListener(this);
			} else {
				mTvMessageView.setText(mPostMsg);
			}
			mTvTimeView
					.setText(Utils.formatTimeForStream(mSharedDataItem
							.getTimestamp()));

			// Stored as a string so share and reply buttons can parse it like a DB post time.
			mPostTimestamp = "" + mSharedDataItem.getTimestamp();

		}
		mIvFavoriteIcon.setVisibility(View.GONE);
	}

	/**
	 * Requests the replies of the current post.
	 */

	public final void fetchRepliesStream() {

		// A full refetch replaces the list, so it never appends.
		sLoadMoreRepliesCalled = false;

		// Fetch Data
		RequestParams params = new RequestParams();
		// No "since" is sent, so the server returns the reply list from its start.
		params.put("method", "message.getReplies");
		params.put("v", ObservableAPI.VERSION);
		params.put("msgId", mPostId);
		params.put("token", SharedPrefrencesUtils
				.getStringSharedPreferences(mContext, "token"));
		RestClient.get(mContext, Configuration.getGupShupBaseUrl(), params,
				responseHandler);
	}

	JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject jObject) {
			// The flag picks which static list receives the parsed replies.
			if (sLoadMoreRepliesCalled)
				mMoreRepliesList = PublicJSONParser
						.parseMessageRepliesResponse(jObject.toString());
			else
				mRepliesList = PublicJSONParser
						.parseMessageRepliesResponse(jObject.toString());

			// set reply, favorite and repost count
			try {
				// Counts come from response.success.message.summary; any missing level leaves all
				// three unchanged.
				if (jObject.has("response")) {
					JSONObject jResponse = jObject.getJSONObject("response");
					if (jResponse.has("success")) {
						JSONObject jSucess = jResponse.getJSONObject("success");
						if (jSucess.has("message")) {
							JSONObject msgObject = jSucess
									.getJSONObject("message");
							if (msgObject.has("summary")) {
								JSONObject summary = msgObject
										.getJSONObject("summary");

								// getInt throws when a key is absent, so fields read before the
								// failing key keep their new values, e.g. numReplies updates but a
								// missing numFavs stops numShares.
								mReplyCount = summary.getInt("numReplies");
								mFavoriteCount = summary.getInt("numFavs");
								mRepostCount = summary.getInt("numShares");
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Code 1 appends the new page; code 0 rebuilds the whole list.
			if (sLoadMoreRepliesCalled)
				handler.sendEmptyMessage(1);
			else
				handler.sendEmptyMessage(0);

			Log.i(TAG, "replies : " + String.valueOf(mRepliesList.size()));

		}

		@Override
		public void onFailure(Throwable e) {
			// Failures are only logged, and only when they carry a message.
			if (e == null) {

			} else {
				if (e.getMessage() == null) {

				} else {
					// Failed with message
					String errmsg = e.getMessage();
					Log.d(TAG, errmsg);
				}
			}

		}

		@Override
		public void onFinish() {
			Log.d(TAG, "Completed Request " + TAG);
		}

		@Override
		public void onConnectionFailure() {
			// Showing the no-connection error is left to showNoConnError.
			showNoConnError();
		}

		@Override
		public void onResponseError(String response) {
			Log.d(TAG, "Error parsing JSON: " + response);
		}
	};

	/**
	 * Reads response.success.info.group and puts its image and name in the header and reply hint;
	 * every outcome calls endProgress.
	 */
	JsonHttpResponseHandler grpInfoHandler = new JsonHttpResponseHandler() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(JSONObject jObject) {
			endProgress();
			try {
				if (jObject.has("response")) {
					JSONObject jResponse = jObject.getJSONObject("response");
					if (jResponse.has("success")) {
						JSONObject jSucess = jResponse.getJSONObject("success");
						if (jSucess.has("info")) {
							JSONObject jInfo = jSucess.getJSONObject("info");
							if (jInfo.has("group")) {
								JSONObject grpObj = jInfo
										.getJSONObject("group");

								// getString throws on a missing key; the catch below then leaves
								// the rest of the header as it was.
								mGroupImage = grpObj.getString("imageUrl");
								mImageLoader.DisplayImage(mGroupImage,
										mIvGroupImageView);
								mTvGroupNameView.setText(grpObj
										.getString("name"));
								mTvReplyView.setHint(getString(R.string.message_group)
										+ " " + grpObj.getString("name"));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e) {
			endProgress();
			if (e == null) {
			} else {
				if (e.getMessage() == null) {
				} else {
					// Failed with message
					String errmsg = e.getMessage();
					Log.e(TAG, errmsg);
				}
			}
		}

		@Override
		public void onFinish() {
			endProgress();
		}

		@Override
		public void onConnectionFailure() {
			endProgress();
		}

		@Override
		public void onResponseError(String response) {
			Log.d(TAG, "Error parsing JSON: " + response);
		}
	};

	Handler favoriteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_START_FAVORITE_PROGRESS:
				// Mark progress Bar visible
				if (mProgressFavorite != null) {
					try {
						// Guarded so an error from the view is logged instead of ending the
						// handler.
						mProgressFavorite.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Log.d(TAG, "Utils: Error displaying favorite progress dialog :"
								+ e.getMessage());
					}
				}
				break;

			case EVENT_END_FAVORITE_PROGRESS:
				// Hide progress Bar
				try {
					mProgressFavorite.setVisibility(View.GONE);
				} catch (Exception e) {
					Log.d(TAG, "View not attached - Error while dismissing favorite :"
							+ e.getMessage());
				}
				break;
			}
		}
	};

	/**
	 * Writes the current reply count back into this post's stream row so the list shows it, then
	 * returns RESULT_CANCELED with leave="no".
	 */
	@Override
	public void onBackPressed() {
		ContentValues mUpdates = new ContentValues(1);
		mUpdates.put("reply_count", mReplyCount);
		mContext.getContentResolver().update(DataProvider.URI_PUBLIC_STREAM,
				mUpdates, "post_id = ?",
				new String[] { mPostId });
		// Set intent to return Valued
		Intent i = new Intent();
		i.putExtra("leave", "no");
		setResult(RESULT_CANCELED, i);
		super.onBackPressed();
	};

	/**
	 * Reads the post by id. If found, it shows counts, favorite state, message, time and
	 * originator; if not, it falls back to the post_message and post_time_stamp extras. Exceptions
	 * are logged and the cursor is closed in finally.
	 */
	final void displayPost(String pos_id) {

		Cursor msgDetailsCursor = PublicDataManager.getPost(mContext, pos_id);
		try {
			// moveToFirst returns false on an empty cursor, which sends control to the fallback
			// branch.
			if (null != msgDetailsCursor && !msgDetailsCursor.isClosed()
					&& msgDetailsCursor.moveToFirst()) {

				// Reply Count
				mReplyCount = msgDetailsCursor.getInt(msgDetailsCursor
						.getColumnIndex("reply_count"));
				setReplyCount(mReplyCount);

				mFavoriteCount = msgDetailsCursor
						.getInt(msgDetailsCursor
								.getColumnIndex("favorite_count"));
				mRepostCount = msgDetailsCursor
						.getInt(msgDetailsCursor
								.getColumnIndex("repost_count"));
				setCounts();

				// GetIsUserInfo
				mIsUserFavorite = msgDetailsCursor
						.getInt(msgDetailsCursor
								.getColumnIndex("is_user_favorite"));
				displayFavorite();

				// Message
				mPostMsg = msgDetailsCursor.getString(msgDetailsCursor
						.getColumnIndex("msg"));

				if (!TextUtils.isEmpty(mPostMsg)) {
					mTvMessageView.gatherLinksForText(mPostMsg);
					// we need to listen to clicking Hyper Links
					mTvMessageView.setOnTextLinkClickListener(this);
				} else {
					mTvMessageView.setText(mPostMsg);
				}

				// Get timestamp
				mPostTimestamp = msgDetailsCursor
						.getString(msgDetailsCursor
								.getColumnIndex("time_stamp"));
				// A non-numeric time_stamp throws here; the outer catch then skips the originator
				// section.
				mTvTimeView.setText(Utils.formatTimeForStream(Long
						.parseLong(mPostTimestamp)));

				long originatorId = msgDetailsCursor.getLong(msgDetailsCursor
						.getColumnIndex("originator_group_id"));
				// Zero means there is no originator, so the originator row is hidden.
				if (originatorId != 0) {
					mLlOriginator.setVisibility(View.VISIBLE);
					mTvOriginator.setVisibility(View.VISIBLE);
					String originatorName = "";
					int isGroupMember = 0;
					// The originator's name and membership come from local group details; without
					// a row the name stays "" and membership 0, but the row is still shown.
					Cursor cur = mContext.getContentResolver().query(
							DataProvider.URI_PUBLIC_GROUP_DETAILS,
							new String[] { "name",
									"is_member" },
							"group_id = ?",
							new String[] { String.valueOf(originatorId) }, null);
					if (cur != null) {
						if (cur.moveToNext()) {
							originatorName = cur.getString(0);
							isGroupMember = cur.getInt(1);
							mTvOriginator.setText(" @" + originatorName);
						}
						cur.close();
					}
					final String originatorName2 = originatorName;
					final int isGroupMember2 = isGroupMember;
					msgOriginatorClickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// When the id is in Cache the public group page opens with the stored
							// membership; otherwise the explore page opens by name.
							if (Cache.contains("" + originatorId)) {
								UtilsActivity
										.openPublicGroupActivity(mContext, ""
												+ originatorId, originatorName2,
												isGroupMember2);
							} else {
								UtilsActivity
										.openExploreGroupfromOriginator(
												mContext, ""+originatorId, originatorName2, true);
							}
						}
					};
					mTvOriginator.setOnClickListener(msgOriginatorClickListener);
				} else {
					mLlOriginator.setVisibility(View.GONE);
					mTvOriginator.setVisibility(View.GONE);
				}

			} else {
				// this is the case where message is not found and we need to
				// reset data.
				Intent i = getIntent();

				// Absent extras leave mPostMsg and mPostTimestamp as they were.
				if (i.hasExtra("post_message")) {
					mPostMsg = i.getStringExtra("post_message");
				}

				if (i.hasExtra("post_time_stamp")) {
					mPostTimestamp = ""
							+ i.getLongExtra("post_time_stamp",
									0);
				}

				if (!TextUtils.isEmpty(mPostMsg)) {
					mTvMessageView.gatherLinksForText(mPostMsg);
					// we need to listen to clicking Hyper Links
					mTvMessageView.setOnTextLinkClickListener(this);
				} else {
					mTvMessageView.setText(mPostMsg);
				}

				// A time that won't parse is shown as the raw string.
				try {
					mTvTimeView.setText(Utils.formatTimeForStream(Long
							.parseLong(mPostTimestamp)));
				} catch (Exception ex) {
					mTvTimeView.setText(mPostTimestamp);
				}
				setCounts();

				displayFavorite();
			}
		} catch (Exception ie) {
			Log.e(TAG, " Exception in displayPost: ", ie);
		} finally {
			if (null != msgDetailsCursor && !msgDetailsCursor.isClosed()) {
				msgDetailsCursor.close();
			}
		}
	}

	/**
	 * Shows the favorite icon that onClick hid, on the UI thread, once a request has failed.
	 */
	private void showFavoriteIcon() {
		// Posted to the UI thread because the favorite observers call it from their callbacks.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mIvFavoriteIcon.setVisibility(View.VISIBLE);
			}
		});
	}

	private void displayFavorite() {

			// The icon is always made visible here; its image reflects mIsUserFavorite.
			mIvFavoriteIcon.setVisibility(View.VISIBLE);

			if (mIsUserFavorite > 0) {
				mIvFavoriteIcon.setImageResource(R.drawable.im_favorite);
			} else {
				mIvFavoriteIcon.setImageResource(R.drawable.im_unfavorite);
			}

	}

	/**
	 * Adds a single copy item with order 0; only mTvMessageView is registered for this menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v != null) {
			menu.add(0, v.getId(), 0, R.string.ctx_menu_copy);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// Dispatch is on the item's order, not its id, so the copy item's order 0 matches case 0
		// and copies the whole message text.
		switch (item.getOrder()) {
		case 0:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(mTvMessageView.getText());

			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		/**
		 * Favorite
		 */
		switch (v.getId()) {
		case R.id.btnFavorite:
			// Hidden until the observer restores or redraws it.
			mIvFavoriteIcon.setVisibility(View.INVISIBLE);
			// Asks for the opposite of the current state, e.g. "false" when the post is already a
			// favorite.
			if (mIsUserFavorite > 0) {
				// Dislike
				mFavoriteAPI.markFavorite(mPostId, "false");

			} else {
				// Like
				mFavoriteAPI.markFavorite(mPostId, "true");
			}
			break;

		case R.id.btnRepost:
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOST, mPostId);
			// The preference skips the confirmation and reposts at once.
			boolean dontShowdialog = SharedPrefrencesUtils
					.getBooleanSharedPreferences(mContext,
							"public_repost_dont_show_dialog");
			if (!dontShowdialog) {
				/**
				 * Repost confirmation pop up dialog
				 */
				String title = mContext.getString(R.string.repost);
				String message = mContext
						.getString(R.string.repost_confirm_msg)
						+ " "
						+ mGupshupGroupName + " ?";
				String positiveBtnText = mContext
						.getString(R.string.repost_donot_show);

				// An existing dialog that is not showing is reused; its listener reads mPostMsg
				// and mPostId when clicked.
				if (null != mRepostConfirmationDialog && !mRepostConfirmationDialog
						.isShowing()) {
					mRepostConfirmationDialog.show();
					break;
				}
				mRepostConfirmationDialog = new CustomDialogs(
						mContext,
						title,
						message,
						positiveBtnText,
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								new RepostAsyncTask().execute(mPostMsg,
										mPostId);
								mRepostConfirmationDialog.dismiss();
							}
						}, dontShowdialog);

				mRepostConfirmationDialog.show();
			} else {
				// With confirmation turned off, the repost starts directly.
				new RepostAsyncTask().execute(mPostMsg, mPostId);
			}

			break;

		case R.id.btnShare:
			ReplyAll.getTracker().trackEvent(mContext,
					GATracker.GAEvents.SHARE, null);
			String mFormattedTime = "";
			// Get Timestamp
			try {
				mFormattedTime = Utils.formatTimeForStream(Long
						.parseLong(mPostTimestamp));
			} catch (Exception e) {
				Log.e(TAG, TAG + " Forward click timstamp conversion "
						+ e.getMessage());
				mFormattedTime = mPostTimestamp;
				// Just log
			}

			// The share item is built from the fields; a parse failure is logged and no share
			// screen opens.
			try {
				PublicDataItem item = new PublicDataItem();
				item.setGrpId(Long.parseLong(mGroupId));
				item.setGroup(mGroupName);
				item.setImage(mGroupImage);
				item.setPostId(Long.parseLong(mPostId));
				item.setMessage(mPostMsg);
				item.setTimestamp(Long.parseLong(mPostTimestamp));
				UtilsActivity.openShare(mContext, item);
			} catch (Exception ex) {
				Log.e(TAG, TAG + ":: Share Clicked: ", ex);
			}
			break;

		case R.id.btnFwd:
			/**
			 * Fwd button code
			 */
			long postId = 0;
			// An id that won't parse is logged, and 0 is passed to the chooser.
			try {
				postId = Long.parseLong(mPostId);
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "NumberFormatException :: postId: " + mPostId, nfe);
			}

			UtilsActivity.displayAppChooser(mContext, mPostMsg, postId);
			break;

		case R.id.btnPostReply:
			// This button opens the report-abuse confirmation, reusing the dialog when it exists
			// and is not showing.
			if (mReportAbuseConfirmationDialog != null && !mReportAbuseConfirmationDialog.isShowing()) {
				mReportAbuseConfirmationDialog.show();
				break;
			}
			mReportAbuseConfirmationDialog = new CustomDialogs(getString(R.string.report_abuse_title), getString(R.string.report_abuse_message), this,new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mark report abuse
					mReportAbuseAPI.reportAbuse(mPostId);
					ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE, CURRENT_SCREEN + " , " + mPostId);
					mReportAbuseConfirmationDialog.dismiss();
				}
			});
			mReportAbuseConfirmationDialog.show();
			break;
		// Builds a full item and opens the reply composer for a result; the group id, post id and
		// timestamp must be numeric strings here.
		case R.id.btnPostReplyImage:
			PublicDataItem item = new PublicDataItem();
			item.setGrpId(Long.parseLong(mGroupId));
			item.setGroup(mGroupName);
			item.setImage(mGroupImage);
			item.setPostId(Long.parseLong(mPostId));
			item.setMessage(mPostMsg);
			item.setReplyCount(mReplyCount);
			item.setFavoriteCount(mFavoriteCount);
			item.setRepostCount(mRepostCount);
			item.setTimestamp(Long.parseLong(mPostTimestamp));
			UtilsActivity.openPostReplyForResult(this,
					item);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With request code 0, RESULT_OK and data present, this screen closes; a cancel is only
		// logged.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (data != null) {
				finish();
			}
		} else if (requestCode == 0 && resultCode == RESULT_CANCELED) {
			Log.i(TAG, ":: Activity Cancelled");
		} else if (resultCode == GupShupPostAPI.POSTED_REPLY) {
			// A posted reply raises the header count by one without refetching.
			mReplyCount = mReplyCount + 1;
			setReplyCount(mReplyCount);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * E.g. 1 shows "1" plus label_reply, 3 shows "3" plus label_replies, and 0 or less shows the
	 * postreply text.
	 */
	private void setReplyCount(int replyCount) {

		if (replyCount > 0) {
			if (replyCount == 1) {
				mTvReplyListCountView.setText(replyCount
						+ mResources.getString(R.string.label_reply));
			} else {
				mTvReplyListCountView.setText(replyCount
						+ mResources.getString(R.string.label_replies));
			}
		} else {
			mTvReplyListCountView.setText(mResources
					.getString(R.string.postreply));
		}
	}

	// Only show if count is more than 0
	private void setCounts() {

		// E.g. replies 0, likes 2 and reposts 1: the reply count is hidden, "2" plus label_likes
		// shows without separator 1, and "1" plus label_repost shows with separator 2 because
		// likes are above 0.
		if (mReplyCount > 0) {
			if (mReplyCount == 1) {
				mTvReplyCountView.setText(mReplyCount
						+ mResources.getString(R.string.label_reply));
			} else {
				mTvReplyCountView.setText(mReplyCount
						+ mResources.getString(R.string.label_replies));
			}
			mTvReplyCountView.setVisibility(View.VISIBLE);
		} else {
			mTvReplyCountView.setVisibility(View.GONE);
		}

		// Favorite count
		if (mFavoriteCount > 0) {
			if (mFavoriteCount == 1) {
				mTvFavoriteCountView.setText(mFavoriteCount
						+ mResources.getString(R.string.label_like));
			} else {
				mTvFavoriteCountView.setText(mFavoriteCount
						+ mResources.getString(R.string.label_likes));
			}
			mTvFavoriteCountView.setVisibility(View.VISIBLE);

			if (mReplyCount > 0) {
				mTvCountSeparator1.setVisibility(View.VISIBLE);
			} else {
				mTvCountSeparator1.setVisibility(View.GONE);
			}
		} else {
			mTvFavoriteCountView.setVisibility(View.GONE);
			mTvCountSeparator1.setVisibility(View.GONE);
		}

		// Repost count
		if (mRepostCount > 0) {
			Log.d(TAG, "setcount  " + mRepostCount);
			if (mRepostCount == 1) {
				mTvRepostCountView.setText(mRepostCount
						+ mResources.getString(R.string.label_repost));
			} else {
				mTvRepostCountView.setText(mRepostCount
						+ mResources.getString(R.string.label_reposts));
			}
			mTvRepostCountView.setVisibility(View.VISIBLE);

			if (mReplyCount > 0 || mFavoriteCount > 0) {
				mTvCountSeparator2.setVisibility(View.VISIBLE);
			} else {
				mTvCountSeparator2.setVisibility(View.GONE);
			}
		} else {
			mTvRepostCountView.setVisibility(View.GONE);
			mTvCountSeparator2.setVisibility(View.GONE);
		}
	}

	@Override
	public final String getCurrentScreen() {
		// Screen name used for analytics.
		return GA_TAG;
	}

	/**
	 * Handles clicks on links in the message text.
	 */
	@Override
	public final void onTextLinkClick(String clickedString, String linkType) {
		Log.d(TAG, "Hyperlink clicked is :: " + clickedString);
		// depending on link type, we will take decision
		if (linkType.equalsIgnoreCase("@")) {
			// Drops the leading "@", e.g. "@news" becomes "news".
			String groupName = clickedString.substring(1);
			String old_group_id = "";
			String isMember = "0";
			Cursor mGroupIdCursor = mContext.getContentResolver().query(
					DataProvider.URI_PUBLIC_GROUP_DETAILS,
					new String[] { "group_id",
							"is_member" },
					"name = ?",
					new String[] { groupName }, null);
			if (mGroupIdCursor != null && !mGroupIdCursor.isClosed()
					&& mGroupIdCursor.moveToFirst()) {
				// group_id is read as an int and kept as a string with the membership flag.
				old_group_id = String.valueOf(mGroupIdCursor.getInt(0));
				isMember = String.valueOf(mGroupIdCursor.getInt(1));
			}
			if (mGroupIdCursor != null && !mGroupIdCursor.isClosed()) {
				mGroupIdCursor.close();
			}

			// An empty or "0" id means the group is not stored locally, so explore opens by name.
			if (!TextUtils.isEmpty(old_group_id) && !old_group_id.equals("0")) {
				Log.i(TAG, "Opening Public Group Id :: " + old_group_id);
				UtilsActivity.openPublicGroupActivity(mContext, old_group_id,
						groupName, Integer.parseInt(isMember));
			} else {
				Log.i(TAG, "Opening Explore Group Name :: " + groupName);
				UtilsActivity.openExploreGroupfromOriginator(mContext,
						"", groupName, false);
			}
		} else if (linkType.equalsIgnoreCase("#")) {
			/**
			 * Tag received. Open Stream activity with Post enabled
			 */
			Intent intent = new Intent(mContext, PublicDataActivity.class);
			// The clicked tag opens the posts view filtered by that tag.
			intent.putExtra("data_type", "Posts");
			intent.putExtra("tags", clickedString);
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mContext.startActivity(intent);
		} else if (linkType.equalsIgnoreCase("www")) {
			// Open the link in a viewer
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Web links open in whatever app handles ACTION_VIEW for the URI.
			i.setData(Uri.parse(clickedString));
			startActivity(i);
		}
	}

	/**
	 * Executed with (message, id); doInBackground reads only the second argument.
	 */
	final class RepostAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... post) {
			String postId = post[1];
			// Results arrive through the repost observer registered in setupView.
			mGupShupPostApi.repostMessage(postId);

			return null;
		}
	};

}
