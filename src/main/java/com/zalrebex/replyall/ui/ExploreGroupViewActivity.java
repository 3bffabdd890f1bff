package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.api.GroupsGetStreamAPI;
import com.zalrebex.gupshup.api.GupShupPostAPI;
import com.zalrebex.gupshup.api.ReportAbuseAPI;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.adapters.ActivityStreamAdapter;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A public group seen from outside: its details, its posts page by page, a button to join or
 * leave it, and for each post reply, share, repost and report abuse. The listeners of the API
 * calls are the ExploreGroupViewActivity$n classes.
 */
public class ExploreGroupViewActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private final String GA_TAG = "ExploreGroupView";

	/**
	 * Result code for the caller when the group was joined here; "new_group_id" holds its id.
	 */
	private static final int RESULT_GROUP_JOINED = 786;

	Activity mContext = null;

	private ListView mListView = null;
	RelativeLayout mRelativeLayout = null;
	TextView mTvDetailsView = null;
	private TextView mTvName = null, mTvOwner = null, mTvDescription = null,
			mTvMembers = null, mTvPosts = null;
	private ImageView mIvGroupImage = null;
	private Button mBtnSubscribe = null;

	private ImageLoader mImageLoader = null;
	private DiscoverAPI mDiscoverAPI = null;
	private GroupsGetStreamAPI mGroupsGetStreamAPI = null;
	ReportAbuseAPI mReportAbuseAPI = null;
	GupShupPostAPI mGupShupPostAPI = null;

	private String mGroupId = "", mGroupName = "", mGroupOwner = "";
	// The user's own group, which a repost goes to
	String mGupshupGroupName = null;
	boolean mIsSubscribed = false;
	boolean mDataChanged = false;

	PublicGroup mPublicGroup = null;
	ArrayList<GroupsGetStreamAPI.GroupPostStream> mGroupPosts = new ArrayList<GroupsGetStreamAPI.GroupPostStream>();
	ExploreGroupViewAdapter mExploreGroupViewAdapter = null;

	CustomDialogs mYesNoDialog = null;
	private CustomDialogs mLeaveDialog = null;
	CustomDialogs mReportAbuseDialog = null;

	/**
	 * Toasts the repost result: what 0 is a success, what 1 an error with the server's text under
	 * "message".
	 */
	final Handler handler = new RepostResultHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.explore_group_view);

		mGupshupGroupName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");

		Intent intent = getIntent();
		if (intent.hasExtra("group_id")) {
			mGroupId = intent.getStringExtra("group_id");
		}
		if (intent.hasExtra("group_name")) {
			mGroupName = intent.getStringExtra("group_name");
		}
		mIsSubscribed = intent.getBooleanExtra("group_is_subscribed", Cache.contains(mGroupId));

		// Without full data from the caller the stored group is used when there is one; the
		// group details that come with the stream replace it either way.
		if (!intent.getBooleanExtra("group_exists", false)) {
			mPublicGroup = new GroupDataManager(mContext).getGroup(mGroupId);
		}
		if (mPublicGroup == null) {
			mPublicGroup = new PublicGroup();
			mPublicGroup.setGroupId(toNumber(mGroupId));
			mPublicGroup.setName(mGroupName);
			mPublicGroup.setDesc(intent.getStringExtra("group_description"));
			mPublicGroup.setAdminName(intent.getStringExtra("group_owner"));
			mPublicGroup.setTotalPosts(toNumber(intent.getStringExtra("group_total_post_count")));
			mPublicGroup.setTotalSubscribers(toNumber(intent.getStringExtra("members")));
			mPublicGroup.setImageUrl(intent.getStringExtra("group_image_url"));
		}
		mGroupOwner = mPublicGroup.getAdminName();

		mImageLoader = new ImageLoader(getApplicationContext());

		mDiscoverAPI = new DiscoverAPI(mContext);
		mDiscoverAPI.addObservers(new ExploreGroupViewActivity$6(this));

		mReportAbuseAPI = new ReportAbuseAPI(mContext, mGenericHandler);
		mReportAbuseAPI.addObservers(new ExploreGroupViewActivity$7(this));

		mGupShupPostAPI = new GupShupPostAPI(mContext, mGenericHandler);
		mGupShupPostAPI.addObservers(new ExploreGroupViewActivity$8(this));

		mGroupsGetStreamAPI = new GroupsGetStreamAPI(mContext);
		mGroupsGetStreamAPI.addObservers(new ExploreGroupViewActivity$9(this));

		populateHeader();
		updateJoinStatus(mIsSubscribed);

		mBtnSubscribe.setOnClickListener(this);
		mListView.setOnItemClickListener(this);

		// First page of posts; the reply also brings the group and owner details.
		mGroupsGetStreamAPI.groupGetStream(mGroupId, mGroupName, 0);
	}

	@Override
	public final void setupView() {
		mRelativeLayout = (RelativeLayout) findViewById(R.id.explore_grp_header);
		mIvGroupImage = (ImageView) findViewById(R.id.explore_grp_iv_image);
		mTvName = (TextView) findViewById(R.id.explore_grp_tv_name);
		mTvOwner = (TextView) findViewById(R.id.explore_grp_tv_owner);
		mTvDetailsView = (TextView) findViewById(R.id.explore_grp_tv_details);
		mTvMembers = (TextView) findViewById(R.id.explore_grp_tv_members);
		mTvPosts = (TextView) findViewById(R.id.explore_grp_tv_posts);
		mTvDescription = (TextView) findViewById(R.id.explore_grp_tv_desc);
		mBtnSubscribe = (Button) findViewById(R.id.explore_grp_btn_subscribe);
		mListView = (ListView) findViewById(R.id.explore_grp_list);
	}

	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}

	/**
	 * Counts and ids come as strings that may be null or not numeric; those count as 0.
	 */
	private static int toNumber(final String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Fills the header from mPublicGroup. The owner name is kept from the caller or the stored
	 * group, because the stream's group details do not carry it.
	 */
	private void populateHeader() {
		if (mPublicGroup.getName() != null) {
			mGroupName = mPublicGroup.getName();
		}
		mTvName.setText(mGroupName);

		if (mGroupOwner != null && mGroupOwner.length() > 0) {
			mTvOwner.setText(mGroupOwner);
			mTvOwner.setVisibility(View.VISIBLE);
		} else {
			mTvOwner.setVisibility(View.GONE);
		}

		final String desc = mPublicGroup.getDesc();
		if (desc != null && desc.length() > 0) {
			mTvDescription.setText(desc);
			mTvDescription.setVisibility(View.VISIBLE);
		} else {
			mTvDescription.setVisibility(View.GONE);
		}

		final int members = mPublicGroup.getTotalSubscribers();
		mTvMembers.setText(members + " "
				+ getString(members == 1 ? R.string.txtMember : R.string.txtMembers));
		mTvPosts.setText(mPublicGroup.getTotalPosts() + " " + getString(R.string.groups_posts));

		mImageLoader.DisplayImage(mPublicGroup.getImageUrl(), mIvGroupImage);
	}

	/**
	 * Shows the first page of posts, with the group details that came with it.
	 */
	static void displayGroupPosts(final ExploreGroupViewActivity activity) {
		activity.populateHeader();

		activity.mExploreGroupViewAdapter = new ExploreGroupViewAdapter(activity, activity.mGroupPosts);
		activity.mExploreGroupViewAdapter.setOnItemLongClickListener(new ExploreGroupViewActivity$2(activity));
		// An empty first page means the group has no posts, so there is nothing more to load.
		if (activity.mGroupPosts.isEmpty()) {
			activity.mExploreGroupViewAdapter.disableLoadMore();
		}
		activity.mListView.setAdapter(activity.mExploreGroupViewAdapter);
	}

	/**
	 * Asks for the page of posts after the given time.
	 */
	final void loadMorePosts(final long timestamp) {
		mGroupsGetStreamAPI.groupGetStream(mGroupId, mGroupName, timestamp);
	}

	/**
	 * The subscribe button reads Joined or Join; a tap on it leaves (after asking) or joins.
	 */
	final void updateJoinStatus(final boolean isJoined) {
		mBtnSubscribe.setText(isJoined ? R.string.txtJoined : R.string.txtJoin);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.explore_grp_btn_subscribe) {
			if (mIsSubscribed) {
				mLeaveDialog = new CustomDialogs(getString(R.string.txtleaveGroup),
						getString(R.string.txtareYouLeaveRoom), mContext, this);
				mLeaveDialog.show();
			} else {
				mDiscoverAPI.joinRoom(mGroupId, mGroupName);
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_JOINED,
						"Explore_Group , " + mGroupName);
			}
		} else if (v.getId() == R.id.btn_yes_ynd) {
			// Yes of the leave dialog
			mDiscoverAPI.leaveRoom(mGroupId);
			mLeaveDialog.dismiss();
		}
	}

	/**
	 * A tap on a post opens its replies, unless it is the tap that opens its options.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final GroupsGetStreamAPI.GroupPostStream post = (GroupsGetStreamAPI.GroupPostStream) parent
				.getItemAtPosition(position);
		if (post != null && !mExploreGroupViewAdapter.isOpeningMenu) {
			UtilsActivity.openReplies(mContext, mPublicGroup.getGroupId(), mPublicGroup.getName(),
					post.getMsgId(), post.getMsg(), post.getTimeStamp(), mPublicGroup.getImageUrl());
		}
	}

	/**
	 * A long press on the post whose options are open closes them; on any other post it opens its
	 * options and closes those open before. The press is always consumed.
	 */
	static boolean handleItemLongClick(final ExploreGroupViewActivity activity, final View commItem,
			final long postId) {
		final ExploreGroupViewAdapter adapter = activity.mExploreGroupViewAdapter;
		final long prevPostId = adapter.optionsActiveForPostId;
		final View vOptionsMenu = commItem.findViewById(R.id.options_menu);

		if (prevPostId != postId) {
			commItem.setBackgroundResource(R.drawable.stream_row_background_active);
			adapter.optionsActiveForPostId = postId;
			adapter.toggleOptionsVisibility(vOptionsMenu, true);
			activity.hideOptionsMenu(prevPostId);
		} else {
			commItem.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			adapter.optionsActiveForPostId = 0;
			adapter.toggleOptionsVisibility(vOptionsMenu, false);
		}
		return true;
	}

	/**
	 * Closes the options of the shown row of the post postId.
	 */
	private void hideOptionsMenu(final long postId) {
		final int first = mListView.getFirstVisiblePosition();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			final Object item = mListView.getItemAtPosition(first + i);
			if (item instanceof GroupsGetStreamAPI.GroupPostStream
					&& ((GroupsGetStreamAPI.GroupPostStream) item).getMsgId() == postId) {
				final View row = mListView.getChildAt(i);
				final View menu = row.findViewById(R.id.options_menu);
				if (menu.getVisibility() == View.VISIBLE) {
					row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					mExploreGroupViewAdapter.toggleOptionsVisibility(menu, false);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A group joined here is handed back, so the activity stream can add it.
		if (mDataChanged && mIsSubscribed) {
			final Intent data = new Intent();
			data.putExtra("new_group_id", mGroupId);
			setResult(RESULT_GROUP_JOINED, data);
		}
		super.onBackPressed();
	}

	final class RepostResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(mContext, getString(R.string.msg_txt_reposted_public) + " "
						+ mGupshupGroupName, Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(mContext, msg.getData().getString("message"), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reposts off the UI thread. The arguments are the message and the post id; only the id is
	 * sent. Afterwards the open options are closed.
	 */
	final class RepostAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			mGupShupPostAPI.repostMessage(params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mExploreGroupViewAdapter.optionsActiveForPostId = 0;
			mExploreGroupViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The report option of a post asks first; the dialog's yes button comes back here and sends
	 * the report.
	 */
	final class ReportAbuseClickListener implements View.OnClickListener {
		private final String postId;

		ReportAbuseClickListener(final String postId) {
			this.postId = postId;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_yes_ynd) {
				mReportAbuseAPI.reportAbuse(postId);
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE,
						GA_TAG + " , " + postId);
				mReportAbuseDialog.dismiss();
			} else {
				mReportAbuseDialog = new CustomDialogs(getString(R.string.report_abuse_title),
						getString(R.string.report_abuse_message), mContext, this);
				mReportAbuseDialog.show();
			}
		}
	}

	/**
	 * The group's posts, newest first, with one loader row after the last post while more may
	 * exist; showing that row asks for the next page.
	 */
	static final class ExploreGroupViewAdapter extends ArrayAdapter<GroupsGetStreamAPI.GroupPostStream>
			implements View.OnLongClickListener {

		final ExploreGroupViewActivity activity;
		private final List<GroupsGetStreamAPI.GroupPostStream> mPosts;
		private final ImageLoader mImageLoader;

		boolean isOpeningMenu = false;
		long optionsActiveForPostId = 0;
		private boolean keepOnAppending = true;
		private View pendingView = null;
		// Time of the last post shown, where the next page starts, and the last one asked for
		private long lastMsgTimeStamp = 0;
		private long requestedTimeStamp = -1;
		private ActivityStreamAdapter.OnPublicItemLongClickListener mOnItemLongClickListener = null;

		ExploreGroupViewAdapter(final ExploreGroupViewActivity activity,
				final List<GroupsGetStreamAPI.GroupPostStream> posts) {
			super(activity, R.layout.explore_group_post_row, posts);
			this.activity = activity;
			mPosts = posts;
			mImageLoader = new ImageLoader(activity);
		}

		final void setOnItemLongClickListener(final ActivityStreamAdapter.OnPublicItemLongClickListener listener) {
			mOnItemLongClickListener = listener;
		}

		@Override
		public int getCount() {
			return keepOnAppending ? mPosts.size() + 1 : mPosts.size();
		}

		@Override
		public GroupsGetStreamAPI.GroupPostStream getItem(int position) {
			return position < mPosts.size() ? mPosts.get(position) : null;
		}

		@Override
		public int getItemViewType(int position) {
			return position == mPosts.size() ? IGNORE_ITEM_VIEW_TYPE : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		final void disableLoadMore() {
			keepOnAppending = false;
			notifyDataSetChanged();
		}

		/**
		 * isOpeningMenu is true while the options slide in, so that tap does not open the replies.
		 */
		final void toggleOptionsVisibility(final View vOptionsMenu, final boolean expand) {
			Animations.toggleOptionsVisibility(vOptionsMenu, expand,
					new ExploreGroupViewActivity$ExploreGroupViewAdapter$1(this, expand));
		}

		@Override
		public boolean onLongClick(View row) {
			final GroupsGetStreamAPI.GroupPostStream post = (GroupsGetStreamAPI.GroupPostStream) row.getTag();
			return mOnItemLongClickListener != null
					&& mOnItemLongClickListener.onItemLongClickEvent(row, post.getMsgId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == mPosts.size()) {
				if (pendingView == null) {
					pendingView = activity.getLayoutInflater().inflate(R.layout.stream_row_loader, parent, false);
				}
				// The loader row may be drawn more than once; each page is asked for once.
				if (requestedTimeStamp != lastMsgTimeStamp) {
					requestedTimeStamp = lastMsgTimeStamp;
					activity.loadMorePosts(lastMsgTimeStamp);
				}
				return pendingView;
			}

			final View row = (convertView != null) ? convertView : activity.getLayoutInflater().inflate(
					R.layout.explore_group_post_row, parent, false);
			final GroupsGetStreamAPI.GroupPostStream post = mPosts.get(position);
			if (position == mPosts.size() - 1) {
				lastMsgTimeStamp = post.getTimeStamp();
			}

			final PublicGroup publicGroup = activity.mPublicGroup;
			final String postId = Long.toString(post.getMsgId());
			final String postMsg = post.getMsg();
			final String postTimestamp = Utils.formatTimeForStream(post.getTimeStamp());

			mImageLoader.DisplayImage(publicGroup.getImageUrl(), (ImageView) row.findViewById(R.id.group_img));
			((TextView) row.findViewById(R.id.group_name)).setText(publicGroup.getName());
			((TextView) row.findViewById(R.id.last_post_msg)).setText(postMsg);
			((TextView) row.findViewById(R.id.last_post_time)).setText(postTimestamp);

			row.findViewById(R.id.option_reply).setOnClickListener(
					new ExploreGroupViewActivity$ExploreGroupViewAdapter$2(this, publicGroup, postId, postMsg));
			row.findViewById(R.id.option_share).setOnClickListener(
					new ExploreGroupViewActivity$ExploreGroupViewAdapter$4(this, postId, publicGroup, postMsg,
							postTimestamp));
			row.findViewById(R.id.option_gapp).setOnClickListener(
					new ExploreGroupViewActivity$ExploreGroupViewAdapter$5(this, publicGroup, postId, postMsg));
			row.findViewById(R.id.option_repost).setOnClickListener(
					new ExploreGroupViewActivity$ExploreGroupViewAdapter$6(this, publicGroup, postId, postMsg));
			row.findViewById(R.id.option_report).setOnClickListener(activity.new ReportAbuseClickListener(postId));

			// Only the post whose options are active shows them.
			if (optionsActiveForPostId == post.getMsgId()) {
				row.findViewById(R.id.options_menu).setVisibility(View.VISIBLE);
				row.setBackgroundResource(R.drawable.stream_row_background_active);
			} else {
				row.findViewById(R.id.options_menu).setVisibility(View.GONE);
				row.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			}

			row.setTag(post);
			row.setOnLongClickListener(this);
			return row;
		}
	}
}
