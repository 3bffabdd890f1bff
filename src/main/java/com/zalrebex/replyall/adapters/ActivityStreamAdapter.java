/*
 * Feeds a list with a mixed activity stream of public posts, private chats, contacts and share or
 * invite items, choosing one of five row layouts from each item's type string and reusing inflated
 * rows through per-layout holder objects. While load-more is enabled, a trailing footer row
 * exists; each time it is bound it asks the OnLoadMoreListener for items older than the last
 * non-private item, and it shows a spinner or a tap-to-retry message depending on connectivity.
 * Row state that must survive view recycling lives in adapter fields set by the host and read back
 * in getView: the selected post, the post or private group whose options menu is open, and the
 * timestamp that marks the "Older Messages" divider. Private rows offer view, info and leave
 * actions, and the leave request goes through a shared PrivateAPI whose success callback reloads
 * the rows from ActivityDataManager. Contact rows open a new private chat and report its progress
 * to the host Handler as message codes.
 */
package com.zalrebex.replyall.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.ReportAbuseAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.ui.ChatInfoActivity;
import com.zalrebex.privatechat.utils.Connectivity;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactPhotoLoader;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.controls.CustomTextView;
import com.zalrebex.replyall.db.ActivityDataManager;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.obj.dataitem.DataItem;
import com.zalrebex.replyall.obj.dataitem.PrivateDataItem;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.obj.dataitem.SharedDataItem;
import com.zalrebex.replyall.utils.Animations;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UserImageLoader;
import com.zalrebex.replyall.utils.UserPhone;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;
import com.zalrebex.replyall.utils.UtilsEmoticons;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivityStreamAdapter extends BaseAdapter {

	/**
	 * Marker timestamp set through setOldTopMsgTimestampInActivity; any row after position 0 whose
	 * item timestamp equals it shows the "Older Messages" divider. It starts at 0.
	 */
	private long oldTopMsgTimestampInActivity;

	Context mContext = null;
	/**
	 * Footer row, inflated once on the first footer bind and then returned for every later one.
	 * Its ProgressBar and footer TextView are stored as tags keyed by their view ids, so the
	 * static setLoadMoreState can reach them without a holder.
	 */
	private View mPendingView = null;

	/**
	 * These are static so the static setLoadMoreState can read msgLoadMore. Each new adapter
	 * overwrites all four values from its own context.
	 */
	private static String strReply = null;
	private static String strReplies = null;
	private static String msgNotConnected = null;
	private static String msgLoadMore = null;

	/**
	 * Read by the report-abuse success callback to close the options menu on that row. When it is
	 * null, nothing is closed.
	 */
	private View mReportAbuseView = null;
	private ReportAbuseAPI mReportAbuseAPI = null;
	private PrivateAPI mPrivateAPI = null;
	private CustomDialogs mYesNoDialog = null;

	/**
	 * Compared with each public item's activity id to choose the highlighted background. The value
	 * -1 means no row is selected.
	 */
	private long mSelectedPostId = -1;
	private LayoutInflater mInflater = null;

	private ImageLoader mImageLoader = null;

	private com.zalrebex.replyall.contacts.ContactPhotoLoader mPhotoLoader = null;

	/**
	 * Decides whether the footer row exists. getCount adds one row while it is true, and isEnabled
	 * and getView check it for the footer position.
	 */
	private AtomicBoolean mKeepOnAppending = new AtomicBoolean(true);
	private OnLoadMoreListener mOnLoadMoreListener = null;
	OnRowClickListener mOnRowClickListener = null;
	OnPublicItemLongClickListener mOnPublicItemLongClickListener = null;
	private OnPrivateItemLongClickListener mOnPrivateItemLongClickListener = null;

	public interface OnLoadMoreListener {
		/**
		 * Called when adapter is about to hit bottom.
		 */
		public void onLoadMore(long beforeTimestamp);
	}

	public interface OnRowClickListener {
		/**
		 * Called when a public row's message is clicked
		 */
		public void onRowClick(long grpId, String group, long postId,
				String contactImgUrl);
	}

	public interface OnPublicItemLongClickListener {
		/**
		 * Called when Public item is long pressed
		 */
		public boolean onItemLongClickEvent(View item, long postId);
	}

	public interface OnPrivateItemLongClickListener {
		/**
		 * Called when Private item is long pressed
		 */
		public boolean onItemLongClickEventPrivate(View item, String groupId);
	}

	/**
	 * Post id whose options menu is drawn open. Only one public row can match at a time, and 0
	 * means none.
	 */
	private long mOptionsActiveForPostId = 0;
	/**
	 * Host handler. It is passed to ReportAbuseAPI and receives empty messages with codes 1, 2 and
	 * 3 from onStartChat; their meaning is left to the host.
	 */
	private Handler mHandler = null;

	/**
	 * Child views of a contact row, cached as the row's tag so a recycled row skips findViewById.
	 */
	static final class ContactHolder {
		TextView tvContactName;
		TextView tvContactPhone;
		TextView tvTimestamp;

		ImageView ivContactPic;
		Button btnStartChat;
	}

	/**
	 * Child views of a public row. Each of the four options has a container and an icon, and both
	 * get the same click listener so a tap on either one acts.
	 */
	static final class PublicViewHolder {
		TextView msg;
		ImageView img;
		TextView grpName;
		TextView timeStamp;
		TextView replyCount;
		TextView favoriteCount;
		TextView repostCount;

		LinearLayout vOptionsMenu;
		// Reply
		LinearLayout llReply;
		ImageView ivReply;
		// Share External
		LinearLayout llShareExternal;
		ImageView ivShareExternal;
		// Repost
		LinearLayout llRepost;
		ImageView ivRepost;
		// Share Private
		LinearLayout llSharePrivate;
		ImageView ivSharePrivate;
	}

	/**
	 * Child views of a private chat row. privateRow keeps the root view so getPrivateView can set
	 * its background and its click and long-click handlers.
	 */
	static final class PrivateViewHolder {
		ImageView ivProfPic;
		CustomTextView tvGroupName;
		TextView tvMsgFrom;
		TextView tvMsg;
		TextView tvMsgTime;
		TextView tvMsgCount;
		TextView tvMsgCountMsg;
		View privateRow;

		public LinearLayout vOptionsMenu;
		LinearLayout llView, llInfo, rlDelete;
		ImageView ivView, ivInfo, ivDelete;
		TextView tvView, tvInfo, tvDelete;
	}

	/**
	 * Child views of the layout shared by "share" and "invite" items.
	 */
	static final class SharedHolder {
		TextView tvMembers;
		TextView tvGroupName;
		TextView tvGroupDesc;
		TextView tvTimestamp;
		ImageView ivGroupPic;
		ImageView ivContactPic;
		TextView tvContactMsg;
	}

	private List<DataItem> mMixedList = null;
	/**
	 * Activity ids of the private items in the list. refreshWithData rebuilds it, and addNewData
	 * reads it to skip private chats already shown. It stays null until refreshWithData first
	 * runs.
	 */
	private List<Long> mPrivateIds = null;
	/**
	 * Group ids added through addGroup; each add triggers a redraw.
	 */
	private List<Integer> mJoinedGroups = null;

	/**
	 * True while the options menu is running its opening animation.
	 */
	boolean mIsOpeningMenu = false;
	private com.zalrebex.replyall.utils.UserImageLoader mUserImageLoader = null;

	private Display mDisplay = null;
	/**
	 * Screen width in density-independent pixels. getPrivateView uses it to decide how many member
	 * names fit in an unnamed group's title.
	 */
	private float mScreenWidthInDIP = 0;

	private PrivateGroupManager mPrivateGroupManager = null;
	private ActivityDataManager mActivityDataManager = null;

	HashMap<Long, String> shareAndInviteMessages = new HashMap<Long, String>();

	/**
	 * Progress dialog for a leave request. It is created on each delete tap, shown only when a
	 * request is sent, and dismissed by the mPrivateAPI observer.
	 */
	private CustomDialogs mCustomsDialog;

	/**
	 * Group id of the private row whose options menu is open. An empty string means none, and
	 * resetOptionsActiveForPostId clears it together with the public marker.
	 */
	private String optionsActiveForPrivateGrpId = "";

	/**
	 * Loads strings, measures the screen, creates the loaders and data managers, and registers
	 * observers on both API clients before any request can be made.
	 */
	public ActivityStreamAdapter(Context c, List<DataItem> mixedList,
			Handler handler) {
		this.mContext = c;
		this.mHandler = handler;

		msgNotConnected = mContext
				.getString(R.string.generic_msg_tap_to_connect);
		msgLoadMore = mContext.getString(R.string.generic_msg_loading_more);

		// The context must be an Activity; any other context fails this cast with a
		// ClassCastException.
		mDisplay = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		// Converts pixels to dp. For example, 1080 px at density 3.0 gives 360 dp.
		mScreenWidthInDIP = mDisplay.getWidth()
				/ c.getResources().getDisplayMetrics().density;

		// The caller's list is kept by reference rather than copied, so addNewData appends
		// straight into it.
		this.mMixedList = mixedList;
		mJoinedGroups = new ArrayList();

		mInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageLoader = new ImageLoader(c.getApplicationContext());

		mPhotoLoader = new com.zalrebex.replyall.contacts.ContactPhotoLoader(mContext);

		// The logged-in user name is read from shared preferences under "account_username"; the
		// photo loader needs it.
		String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(
				mContext, "account_username");

		mUserImageLoader = new com.zalrebex.replyall.utils.UserImageLoader(c
				.getApplicationContext(), loggedUserName);

		strReply = mContext.getString(R.string.reply);
		strReplies = mContext.getString(R.string.replies);

		mPrivateGroupManager = new PrivateGroupManager(mContext);
		mActivityDataManager = new ActivityDataManager(mContext);

		mReportAbuseAPI = new ReportAbuseAPI(mContext, mHandler);
		mPrivateAPI = new PrivateAPI(mContext);

		// Report-abuse results: a "SUCCESS" key records the event, shows a toast and closes the
		// options on mReportAbuseView. An "ERROR" key shows its text in a toast. onError only
		// records the event.
		mReportAbuseAPI.addObservers(new APIResponseListener() {
			@Override
			public void onSuccess(Map<String, Object> response) {
				if (response.containsKey("SUCCESS")) {
					ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "success");
					Utils.showToastLong(mContext, mContext
							.getString(R.string.post_reported_success), true);
					if (mReportAbuseView != null) {
						resetOptionsActiveForPostId();
						toggleOptionsVisibility(mReportAbuseView, false);
					}
				} else if(response.containsKey("ERROR")){
					ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
					Utils.showToastLong(mContext,
							"Error: " + (String) response.get("ERROR"),
							false);
				}
			}

			@Override
			public void onError(Map<String, Object> error) {
				ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.REPOSRT_ABUSE_RESULT, "error");
			}

			@Override
			public void onConnectionFailure() {

			}

			@Override
			public void onStart(Map<String, Object> startData) {

			}

			@Override
			public void onFinish() {

			}
		});

		// Observer for leave requests sent from private rows through mPrivateAPI.
		mPrivateAPI.addObservers(new com.zalrebex.privatechat.api.APIResponseListener() {
			@Override
			public void onSuccess(Map<String, Object> response) {
				// Every success reloads from ActivityDataManager before the keys are checked. The
				// second argument is getCount() - 1, which equals the data row count while the
				// footer is present.
				refreshWithData(mActivityDataManager.getActivity(0,
						getCount() - 1));
				// A "success" key closes the progress dialog. An "error" key shows errorReason as
				// a toast, but only when that key is present.
				if (response.containsKey("success")) {
					if (mCustomsDialog != null) {
						mCustomsDialog.dismiss();
					}
				} else if (response.containsKey("error")) {
					if (response.containsKey("errorReason")) {
						String errorMsg = (String) response.get("errorReason");
						Utils.showToastLong(mContext, errorMsg, false);
					}
				}
			}

			@Override
			public void onError(Map<String, Object> error) {
				// Both a failed request and a connection failure close the progress dialog if one
				// was created.
				if (mCustomsDialog != null) {
					mCustomsDialog.dismiss();
				}
			}

			@Override
			public void onConnectionFailure() {
				if (mCustomsDialog != null) {
					mCustomsDialog.dismiss();
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onFinish() {

			}
		});
	}

	/**
	 * Records the group and redraws the list.
	 */
	public void addGroup(int grpId) {
		mJoinedGroups.add(grpId);

		notifyDataSetChanged();
	}

	public void setOnItemLongClickListener(
			OnPublicItemLongClickListener mOnItemLongClickListener) {
		this.mOnPublicItemLongClickListener = mOnItemLongClickListener;
	}

	public void setOnItemLongClickListenerPrivate(
			OnPrivateItemLongClickListener mOnItemLongClickListener) {
		this.mOnPrivateItemLongClickListener = mOnItemLongClickListener;
	}

	/**
	 * Clears both the public post marker and the private group marker, so one call closes
	 * whichever options menu was open.
	 */
	public void resetOptionsActiveForPostId() {
		mOptionsActiveForPostId = 0;
		this.optionsActiveForPrivateGrpId = "";
	}

	public long getOptionsActiveForPostId() {
		return mOptionsActiveForPostId;
	}

	public void setOptionsActiveForPostId(long optionsActiveForMsgId) {
		this.mOptionsActiveForPostId = optionsActiveForMsgId;
	}

	@Override
	public DataItem getItem(int position) {
		if (getItemViewType(position) == 4)
			return null;
		return mMixedList.get(position);
	}

	/**
	 * Replaces the whole list and rebuilds mPrivateIds from items whose type is "private". That
	 * set is what addNewData checks for duplicates.
	 */
	public void refreshWithData(List<DataItem> mixedList) {
		mPrivateIds = new ArrayList();
		for (DataItem di: mixedList) {
			if (di.getType().equals("private")) {
				mPrivateIds.add(di.getActivityId());
			}
		}
		this.mMixedList = mixedList;
		notifyDataSetChanged();
	}

	/**
	 * Appends a page of items. A private item whose activity id is already in mPrivateIds is
	 * skipped, while every other type is appended as is. For example, with private id 7 already
	 * shown, incoming [private 7, public 12] appends only public 12. refreshWithData must have run
	 * first, because it creates mPrivateIds.
	 */
	public void addNewData(List<DataItem> mixedList) {
		for (DataItem di: mixedList) {
			if (di.getType().equals("private")) {
				long grpId = di.getActivityId();
				if (!mPrivateIds.contains(grpId)) {
					mPrivateIds.add(grpId);
					mMixedList.add(di);
				}
			} else {
				mMixedList.add(di);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
		switch (getItemViewType(position)) {
			case 0: {
				PublicViewHolder holder = null;
				final PublicDataItem item = (PublicDataItem) mMixedList
						.get(position);

				if (vi == null) {
					// Inflated with a null parent, so the root's layout parameters from the XML
					// are not applied.
					vi = mInflater.inflate(R.layout.public_activity_row, null);

					holder = new PublicViewHolder();

					holder.msg = (TextView) vi
							.findViewById(R.id.iv_public_activity_msg);
					holder.img = (ImageView) vi
							.findViewById(R.id.iv_public_activity_user_image);
					holder.grpName = (TextView) vi
							.findViewById(R.id.iv_public_activity_group);
					holder.timeStamp = (TextView) vi
							.findViewById(R.id.iv_public_activity_time_stamp);

					holder.replyCount = (TextView) vi
							.findViewById(R.id.tvReplyCount);
					holder.favoriteCount = (TextView) vi
							.findViewById(R.id.tvFavoriteCount);
					holder.repostCount = (TextView) vi
							.findViewById(R.id.tvRepostCount);

					// Options
					holder.vOptionsMenu = (LinearLayout) vi
							.findViewById(R.id.public_activity_row_options);
					// Reply
					holder.llReply = (LinearLayout) holder.vOptionsMenu
							.findViewById(R.id.public_activity_row_options_reply);
					holder.ivReply = (ImageView) holder.llReply
							.findViewById(R.id.public_activity_row_options_reply_icon);
					// Share External
					holder.llShareExternal = (LinearLayout) holder.vOptionsMenu
							.findViewById(R.id.public_activity_row_options_share_external);
					holder.ivShareExternal = (ImageView) holder.llShareExternal
							.findViewById(R.id.public_activity_row_options_share_external_icon);
					// Repost
					holder.llRepost = (LinearLayout) holder.vOptionsMenu
							.findViewById(R.id.public_activity_row_options_repost);
					holder.ivRepost = (ImageView) holder.llRepost
							.findViewById(R.id.public_activity_row_options_repost_icon);
					// Share Private
					holder.llSharePrivate = (LinearLayout) holder.vOptionsMenu
							.findViewById(R.id.public_activity_row_options_share_private);
					holder.ivSharePrivate = (ImageView) holder.llSharePrivate
							.findViewById(R.id.public_activity_row_options_share_private_icon);

					vi.setTag(holder);
				} else {
					holder = (PublicViewHolder) vi.getTag();
				}

				// Final copies so the click listeners created below can capture the row.
				final View vPublicRow = vi;
				final LinearLayout vOptionsMenu = holder.vOptionsMenu;

				holder.msg.setText(item.getMessage());

				holder.grpName.setText(item.getGroup());
				holder.timeStamp.setText(item.getFormattedTimestamp());
				mImageLoader.DisplayImage(item.getImage(), holder.img);

				int replyCount = item.getReplyCount();
				// The count is joined straight onto the resource text, so any space must come from
				// the resource string.
				holder.replyCount.setText(replyCount + strReplies);
				int favoriteCount = item.getFavoriteCount();
				holder.favoriteCount.setText(favoriteCount
						+ mContext.getString(R.string.generic_favorites));
				int repostCount = item.getRepostCount();
				holder.repostCount.setText(repostCount
						+ mContext.getString(R.string.generic_reposts));

				// Divider rule, repeated in every row type. It shows only when the item's
				// timestamp equals the marker and the row is not first. The else branch hides it
				// again because a recycled row may still show it.
				if(oldTopMsgTimestampInActivity == item.getTimestamp() && position != 0){
					vi.findViewById(R.id.message).setVisibility(View.VISIBLE);
					((TextView)vi.findViewById(R.id.message_text)).setText("Older Messages");
				}
				else{
					vi.findViewById(R.id.message).setVisibility(View.GONE);
				}

				holder.msg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Nothing happens without a listener. Otherwise the post is marked
						// selected and the highlight is applied right away, instead of waiting for
						// the next bind.
						if (mOnRowClickListener != null) {
							setSelectedPostId(item.getActivityId());
							vPublicRow.setBackgroundResource(R.drawable.public_activity_row_selector);
							mOnRowClickListener.onRowClick(item.getGrpId(),
									item.getGroup(), item.getPostId(), item.getImage());
						}
					}
				});

				holder.msg.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Hands the whole row and the post id to the host, and returns false
						// without a listener so the default long-press handling goes on.
						if (mOnPublicItemLongClickListener != null) {
							return mOnPublicItemLongClickListener
									.onItemLongClickEvent(vPublicRow, item.getPostId());
						}
						return false;
					}
				});

				// Selection matches on activity id, but the options menu matches on post id. The
				// options branch runs second, so its background replaces the selection background
				// when the menu is open.
				if (mSelectedPostId == item.getActivityId()) {
					vi.setBackgroundResource(R.drawable.public_activity_row_selector);
				} else {
					vi.setBackgroundDrawable(null);
				}

				if (mOptionsActiveForPostId == item.getPostId()) {
					holder.vOptionsMenu.setVisibility(View.VISIBLE);
					vi.setBackgroundResource(R.drawable.options_activity_row_selector);
				} else {
					holder.vOptionsMenu.setVisibility(View.GONE);
					vi
							.setBackgroundColor(mContext.getResources()
									.getColor(android.R.color.transparent));
				}

				// The listeners are rebuilt on every bind so they capture the item now shown
				// rather than the one the recycled row held before.
				OnClickListener onReplyClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						onReplyClick(item);
					}
				};

				OnClickListener onShareExternalClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						onShareClick(item);
					}
				};

				OnClickListener onRepostClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						onRepostClick();
					}
				};

				OnClickListener onSharePrivateClickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						onSharePrivateClick();
					}
				};

				holder.llReply.setOnClickListener(onReplyClickListener);
				holder.ivReply.setOnClickListener(onReplyClickListener);

				holder.llShareExternal
						.setOnClickListener(onShareExternalClickListener);
				holder.ivShareExternal
						.setOnClickListener(onShareExternalClickListener);

				holder.llRepost.setOnClickListener(onRepostClickListener);
				holder.ivRepost.setOnClickListener(onRepostClickListener);

				holder.llSharePrivate
						.setOnClickListener(onSharePrivateClickListener);
				holder.ivSharePrivate
						.setOnClickListener(onSharePrivateClickListener);

				break;
			}

			case 1: {
				// Private rows are built in getPrivateView, which does its own holder reuse.
				vi = getPrivateView(vi, (PrivateDataItem) mMixedList.get(position), position);
				break;
			}

			case 2: {
				final ContactDataItem item = (ContactDataItem) mMixedList
						.get(position);

				ContactHolder holder = null;
				// Contact rows use the same inflate-or-reuse pattern with ContactHolder.
				if (vi == null) {
					vi = mInflater.inflate(R.layout.contact_user_list_item,
							null);
					holder = new ContactHolder();
					holder.tvContactName = (TextView) vi
							.findViewById(R.id.contact_user_name);
					holder.tvContactPhone = (TextView) vi
							.findViewById(R.id.contact_user_info);
					holder.tvTimestamp = (TextView) vi
							.findViewById(R.id.contact_user_time_stamp);
					holder.ivContactPic = (ImageView) vi
							.findViewById(R.id.contact_user_profile_icon);
					holder.btnStartChat = (Button) vi
							.findViewById(R.id.contact_user_chat_btn);
					vi.setTag(holder);
				} else {
					holder = (ContactHolder) vi.getTag();
				}

				if(oldTopMsgTimestampInActivity == item.getTimestamp() && position != 0){
					vi.findViewById(R.id.message).setVisibility(View.VISIBLE);
					((TextView)vi.findViewById(R.id.message_text)).setText("Older Messages");
				}
				else{
					vi.findViewById(R.id.message).setVisibility(View.GONE);
				}

				holder.tvContactPhone.setText(item.getPhone());
				holder.tvTimestamp.setText(item.getFormattedTimestamp());

				// The phone number alone is used to fill both the picture and the displayed name;
				// the name view is not set directly here.
				mUserImageLoader.loadPhotoAndName(item.getPhone(),
						holder.ivContactPic, holder.tvContactName);

				holder.btnStartChat.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View paramView) {
						// The tap is recorded as an analytics event before the chat request
						// starts.
						ReplyAll.getTracker().trackEvent(mContext,
								GATracker.GAEvents.SAY_HELLO, "Activity");
						onStartChat(item);
					}
				});

				break;
			}

			case 3: {
				// Handles both "share" and "invite" items, since getItemViewType maps both to 3.
				final SharedDataItem groupItem = (SharedDataItem) mMixedList
						.get(position);

				SharedHolder holder = null;
				if (vi == null) {
					vi = mInflater.inflate(R.layout.shared_user_list_item, null);
					holder = new SharedHolder();
					holder.tvMembers = (TextView) vi
							.findViewById(R.id.shared_user_members);
					holder.tvGroupName = (TextView) vi
							.findViewById(R.id.shared_user_group_name);
					holder.tvGroupDesc = (TextView) vi
							.findViewById(R.id.shared_user_group_subject);
					holder.tvTimestamp = (TextView) vi
							.findViewById(R.id.contact_user_time_stamp);
					holder.ivGroupPic = (ImageView) vi
							.findViewById(R.id.shared_user_group_icon);
					holder.ivContactPic = (ImageView) vi
							.findViewById(R.id.contact_user_profile_icon);
					holder.tvContactMsg = (TextView) vi
							.findViewById(R.id.shared_user_msg);

					vi.setTag(holder);
				} else {
					holder = (SharedHolder) vi.getTag();
				}

				if(oldTopMsgTimestampInActivity == groupItem.getTimestamp() && position != 0){
					vi.findViewById(R.id.message).setVisibility(View.VISIBLE);
					((TextView)vi.findViewById(R.id.message_text)).setText("Older Messages");
				}
				else{
					vi.findViewById(R.id.message).setVisibility(View.GONE);
				}

				holder.tvGroupName.setText(groupItem.getGroup());
				holder.tvGroupDesc.setText(groupItem.getMessage());
				// The member count is followed by a fixed English suffix rather than a string
				// resource.
				holder.tvMembers.setText(groupItem.getMemCount() + " members");
				holder.tvTimestamp.setText(groupItem.getFormattedTimestamp());
				mImageLoader.DisplayImage(groupItem.getImage(),
						holder.ivGroupPic);

				holder.tvContactMsg.setText(groupItem.getShareInfo());
				// The sharer's picture comes from the contact image resource through the contact
				// photo loader.
				mPhotoLoader.loadPhoto(holder.ivContactPic, groupItem
						.getContactImageResource());
				break;
			}

			case 4: {
				// The footer is only built while appending is enabled. Otherwise vi is returned
				// exactly as passed in.
				if (position == mMixedList.size() && mKeepOnAppending.get()) {

					if (mPendingView == null) {
						// Inflated against the parent with attachToRoot false, so the list's
						// layout parameters apply without adding the view to the parent.
						View layout = mInflater.inflate(R.layout.spinner_row,
								parent, false);
						if (layout != null) {
							ProgressBar pb = (ProgressBar) layout
									.findViewById(R.id.progressBar);
							TextView tv = (TextView) layout
									.findViewById(R.id.footerMsg);

							layout.setTag(R.id.progressBar, pb);
							layout.setTag(R.id.footerMsg, tv);
						}

						mPendingView = layout;
					}

					// Each footer bind requests the next page before the last non-private item's
					// timestamp, so the listener may get the same timestamp more than once. A
					// missing item or a timestamp of 0 or less sends no request.
					DataItem lastActivityDataItem = getLastActivityDataItem();
					if(lastActivityDataItem!=null && lastActivityDataItem.getTimestamp() >0 )
						onLoadMore(lastActivityDataItem.getTimestamp());

					// The connectivity check picks the spinner state or the tap-to-retry state
					// each time the footer is bound.
					if (Connectivity.isConnected(mContext)) {
						setLoadMoreState(mPendingView);
					} else {
						setNotConnectedState(mPendingView);
					}

					vi = mPendingView;
				}
				break;
			}
		}
		return vi;
	}

	@Override
	public int getItemViewType(int position) {
		int type;

		if (position == mMixedList.size()) {
			type = 4;
		} else {
			String dataItemType = mMixedList.get(position).getType();
			if (dataItemType.equals("public")) {
				type = 0;
			} else if (dataItemType.equals("private")) {
				type = 1;
			} else if (dataItemType.equals("share")
					|| dataItemType.equals("invite")) {
				type = 3;
			} else if (dataItemType.equals("contact")) {
				type = 2;
			} else {
				type = super.getItemViewType(position);
			}
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Five layouts, indices 0 to 4. Every value from getItemViewType must be below this count
		// for the list's view recycling.
		return 5;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	public void onLoadMore(long beforeTimestamp) {
		if (mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onLoadMore(beforeTimestamp);
		}
	}

	/**
	 * Shows the footer and turns its row back on; the notify makes the list pick up the extra row
	 * from getCount.
	 */
	public void enableLoadMore() {
		if (mPendingView != null) {
			mPendingView.setVisibility(View.VISIBLE);
		}
		mKeepOnAppending.set(true);
		notifyDataSetChanged();
	}

	/**
	 * Hides the footer and drops its row from getCount, so getView is no longer asked for position
	 * 4.
	 */
	public void disableLoadMore() {
		if (mPendingView != null) {
			mPendingView.setVisibility(View.GONE);
		}
		mKeepOnAppending.set(false);
		notifyDataSetChanged();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.mOnLoadMoreListener = loadMoreListener;
	}

	public void setOnRowClickListener(OnRowClickListener rowClickListener) {
		this.mOnRowClickListener = rowClickListener;
	}

	@Override
	public boolean isEnabled(int position) {
		return (position == mMixedList.size() && mKeepOnAppending.get()) ? false
				: super.isEnabled(position);
	}

	@Override
	public int getCount() {
		return (mKeepOnAppending.get()) ? mMixedList.size() + 1 : mMixedList
				.size();
	}

	/**
	 * Number of data rows, without the footer that getCount may add.
	 */
	public int getSize() {
		return mMixedList.size();
	}

	/**
	 * A fresh PrivateAPI is made for each call, so its observer stays with this one request and
	 * does not pile up on mPrivateAPI. The observer is registered before addRoom sends anything.
	 * The handler gets 2 on start, 3 on success, error and finish, and 3 then 1 on connection
	 * failure.
	 */
	protected void onStartChat(ContactDataItem newContact) {
		PrivateAPI privateApi = new PrivateAPI(mContext);
		privateApi.addObservers(new com.zalrebex.privatechat.api.APIResponseListener() {
			@Override
			public void onSuccess(Map<String, Object> response) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(3);
				}

				// The "success" value is used as the chat id for the conversation that opens.
				if (response.containsKey("success")) {
					String chatId = response.get("success").toString();

					UtilsActivity.openChatConversation(mContext, chatId, null);
				}
			}

			@Override
			public void onError(Map<String, Object> error) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(3);
				}
			}

			@Override
			public void onConnectionFailure() {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(3);
					mHandler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onStart() {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onFinish() {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(3);
				}
			}
		});

		Contact c = new Contact(newContact.getPhone());
		String cnPhone;
		// The number is first checked as a contact's phone and then as a plain phone number; the
		// result's cn phone is stored on the Contact.
		UserPhone userPhone = UserPhone.validateContactPhone(mContext, c);
		if (userPhone != null) {
			cnPhone = userPhone.getCnPhone();
		} else {
			userPhone = UserPhone.validatePhone(mContext, newContact.getPhone());
			cnPhone = userPhone.getCnPhone();
		}
		c.setCnPhone(cnPhone);
		
		String members = c.getCnPhone();
		// Fallback when no cn phone came back, either as null or as the literal text "null". It
		// takes the raw phone, then the simple phone, and looks for a stored cn_phone containing
		// that text.
		if (members == null || (members.equalsIgnoreCase("null"))) {
			members = c.getPhone();
			if (members == null || members.equalsIgnoreCase("null")) {
				members = c.getSimplePhone();
			}

			Cursor cursor = null;
			try { // check if it exist
				StringBuffer sbWhere = new StringBuffer();
				sbWhere.append("(cn_phone")
						.append(" LIKE ?)");

				cursor = mContext.getContentResolver().query(
						DataProvider.URI_ALL_CONTACTS,
						new String[] { "cn_phone" },
						sbWhere.toString(), new String[] { "%" + members + "%" }, null);

				// Only the first matching row is used, and a null column value keeps the fallback
				// number.
				if (cursor != null && cursor.moveToNext()) {
					String cacheValue = cursor.getString(0);
					if (cacheValue != null) {
						members = cacheValue;
					}
				}
			} catch (Exception e) {
				// A failed query is logged and members keeps its fallback value.
				Log.e("ActivityStreamAdapter",
						"Cursor error in fetching members for new private chat",
						e);
			} finally {
				// The cursor is closed in finally, on both the normal path and the exception path.
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(
				mContext, "account_username");
		// The room is created with the chosen member string and the logged-in user name; the empty
		// first and last arguments are passed as given.
		privateApi.addRoom("", members, loggedUserName, "");
	}
	
	protected void onShareClick(PublicDataItem publicDataItem) {
		UtilsActivity.openShare(mContext, publicDataItem);
	}

	protected void onReplyClick(PublicDataItem item) {
		UtilsActivity.openPostReply(mContext, item);
	}

	protected static void onRepostClick() {
	}

	protected static void onSharePrivateClick() {
	}

	/**
	 * Scans backward and skips private items, so the paging timestamp always comes from a public,
	 * contact, share or invite item. For example, for [public t=50, private t=90, contact t=40,
	 * private t=95] it returns the contact with t=40.
	 */
	public DataItem getLastActivityDataItem() {
		if (mMixedList != null) {
			for (int i = mMixedList.size() - 1; i >= 0; i--) {
				DataItem di = mMixedList.get(i);
				if (!di.getType().equals("private")) {
					return mMixedList.get(i);
				}
			}
		}
		return null;
	}

	public long getLastActivityTimestamp() {
		DataItem di = getLastActivityDataItem();
		// Returns 0 when the list has no non-private item.
		return (di == null) ? 0 : di.getTimestamp();
	}

	public void setSelectedPostId(long selectedPostId) {
		mSelectedPostId = selectedPostId;
	}

	public void resetSelectedPostId() {
		// -1 matches no activity id, so no public row is highlighted on its next bind.
		mSelectedPostId = -1;
	}

	/**
	 * mIsOpeningMenu is set only for opening animations, true at start and false at end; closing
	 * animations never touch it.
	 */
	public void toggleOptionsVisibility(final View view, final boolean visible) {
		Animations.toggleOptionsVisibility(view, visible,
				new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (visible) {
							mIsOpeningMenu = true;
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						/* nothing to be done */
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (visible) {
							mIsOpeningMenu = false;
						}
					}
				});
	}

	/**
	 * Turns the footer into a tap-to-retry control. The same listener goes on the root, the
	 * progress bar and the text, so a tap anywhere retries. A retry switches to the loading state
	 * first and then asks for the page before the last non-private timestamp. A null view is
	 * ignored.
	 */
	public void setNotConnectedState(final View v) {
		if (v != null) {
			OnClickListener onTapToRetryLoadingListener = new OnClickListener() {
				@Override
				public void onClick(View btn) {
					ActivityStreamAdapter.setLoadMoreState(v);
					DataItem lastActivityDataItem = getLastActivityDataItem();
					if(lastActivityDataItem!=null && lastActivityDataItem.getTimestamp() >0 )
						onLoadMore(lastActivityDataItem.getTimestamp());
				}
			};

			v.setOnClickListener(onTapToRetryLoadingListener);
			ProgressBar pb = (ProgressBar) v.getTag(R.id.progressBar);
			if (pb != null) {
				pb.setVisibility(View.GONE);
				pb.setOnClickListener(onTapToRetryLoadingListener);
			}

			TextView tv = (TextView) v.getTag(R.id.footerMsg);
			if (tv != null) {
				tv.setText(msgNotConnected);
				tv.setOnClickListener(onTapToRetryLoadingListener);
			}

			v.setEnabled(true);
			v.setClickable(true);
			v.setFocusable(true);
		}
	}

	/**
	 * Shows the spinner and the loading text, and makes the footer unclickable so taps during
	 * loading do nothing. It is static and reads only the view's tags and the static msgLoadMore.
	 */
	public static void setLoadMoreState(View v) {
		if (v != null) {
			ProgressBar pb = (ProgressBar) v.getTag(R.id.progressBar);
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
			}

			TextView tv = (TextView) v.getTag(R.id.footerMsg);
			if (tv != null) {
				tv.setText(msgLoadMore);
			}

			v.setEnabled(false);
			v.setClickable(false);
			v.setFocusable(false);
		}
	}

	/**
	 * Builds or rebinds a private chat row: title, divider, sender, message, unread badge, options
	 * menu, picture and the three option actions.
	 */
	private View getPrivateView(View vi, final PrivateDataItem privateDataItem, final int position) {
		PrivateViewHolder privateHolder;

		if (vi == null) {
			vi = mInflater.inflate(R.layout.private_chat_row, null);
			privateHolder = new PrivateViewHolder();

			privateHolder.privateRow = vi;
			privateHolder.ivProfPic = (ImageView) vi
					.findViewById(R.id.ivSProfPic);
			privateHolder.tvGroupName = (CustomTextView) vi
					.findViewById(R.id.tvSGroupName);
			privateHolder.tvMsgFrom = (TextView) vi
					.findViewById(R.id.tvSMsgFrom);
			privateHolder.tvMsg = (TextView) vi.findViewById(R.id.tvSMsg);
			privateHolder.tvMsgTime = (TextView) vi.findViewById(R.id.tvSTime);
			privateHolder.tvMsgCount = (TextView) vi.findViewById(R.id.tvCount);
			privateHolder.tvMsgCountMsg = (TextView) vi.findViewById(R.id.tvCountMsg);

			// Options
			privateHolder.vOptionsMenu = (LinearLayout) vi
					.findViewById(R.id.myListViewOptionsMenu);
			// View
			privateHolder.llView = (LinearLayout) privateHolder.vOptionsMenu
					.findViewById(R.id.optionView);
			privateHolder.ivView = (ImageView) privateHolder.vOptionsMenu
					.findViewById(R.id.optionViewIv);
			privateHolder.tvView = (TextView) privateHolder.vOptionsMenu
					.findViewById(R.id.optionViewTv);
			// Info
			privateHolder.llInfo = (LinearLayout) privateHolder.vOptionsMenu
					.findViewById(R.id.optionInfo);
			privateHolder.ivInfo = (ImageView) privateHolder.vOptionsMenu
					.findViewById(R.id.optionInfoIv);
			privateHolder.tvInfo = (TextView) privateHolder.vOptionsMenu
					.findViewById(R.id.optionInfoTv);
			// Delete
			privateHolder.rlDelete = (LinearLayout) privateHolder.vOptionsMenu
					.findViewById(R.id.optionDelete);
			privateHolder.ivDelete = (ImageView) privateHolder.vOptionsMenu
					.findViewById(R.id.optionDeleteIv);
			privateHolder.tvDelete = (TextView) privateHolder.vOptionsMenu
					.findViewById(R.id.optionDeleteTv);


			vi.setTag(privateHolder);
		} else {
			privateHolder = (PrivateViewHolder) vi.getTag();
		}

		final View vPrivateRow = vi;

		StringBuilder sbMember = new StringBuilder();

		String groupName = privateDataItem.getGroup();

		// A non-empty group name is shown as is. Otherwise the title is built from member first
		// names.
		if (groupName != null && !groupName.equals("")) {
			privateHolder.tvGroupName.setText(groupName);
		} else {
			// Unnamed group: list as many first names as fit the row width
			String membersToDisplay = "";
			String allUsers = privateDataItem.getAllUsers();
			// Names are comma separated and the first word of each is kept while length + name + 5
			// stays below (widthDp / 9) * 0.7. At 360 dp the limit is 28: "Ann" (8) and "Bo" (12)
			// and "Carmen" (20) fit, then "Dmitri" reaches 28 and stops the loop, giving "Ann, Bo,
			// Carmen (+1)". An empty member string shows "No participant".
			if (allUsers.length() != 0) {
				String[] grpMembers = allUsers.split(",");
				int lengthOfAllUsers = grpMembers.length;
				for (String member : grpMembers) {
					String[] name = member.split(" ");
					if (sbMember.length() + name[0].length() + 5 < (mScreenWidthInDIP / 9) * 0.7) {
						sbMember.append(name[0]).append(", ");
						lengthOfAllUsers--;
					} else
						break;
				}
				// Drops the trailing separator. If no name fitted, the builder is empty, the index
				// is -1, and only " (+n)" is shown.
				int lastCommaPos = sbMember.lastIndexOf(", ");
				if (lastCommaPos > 0)
					sbMember.replace(lastCommaPos, sbMember.length(), "");

				if (lengthOfAllUsers > 0)
					membersToDisplay = sbMember.append(" (+").append(lengthOfAllUsers).append(")").toString();
				else
					membersToDisplay = sbMember.toString();
			}
			else membersToDisplay = "No participant";
			privateHolder.tvGroupName.setText(membersToDisplay);
		}

		if(oldTopMsgTimestampInActivity == privateDataItem.getTimestamp() && position != 0){
			vi.findViewById(R.id.message).setVisibility(View.VISIBLE);
			((TextView)vi.findViewById(R.id.message_text)).setText("Older Messages");
		}
		else{
			vi.findViewById(R.id.message).setVisibility(View.GONE);
		}

		// System messages hide the sender line and clear its text so a recycled row shows no stale
		// name.
		if (privateDataItem.isSystem()) {
			privateHolder.tvMsgFrom.setVisibility(View.GONE);
			privateHolder.tvMsgFrom.setText("");
		} else {
			privateHolder.tvMsgFrom.setVisibility(View.VISIBLE);
			privateHolder.tvMsgFrom.setText(privateDataItem.getSenderName());
		}
		// The message text is converted to a spannable with emoticons before it is set.
		SpannableStringBuilder ssb1 = UtilsEmoticons.getSpannableText(privateDataItem.getMessage(), mContext);
		privateHolder.tvMsg.setText(ssb1, TextView.BufferType.SPANNABLE);

		privateHolder.tvMsgTime.setText(privateDataItem.getFormattedTimestamp());

		// The badge is hidden for zero or negative counts. A count of 1 uses the singular label.
		int unreadCount = privateDataItem.getUnreadCount();
		if (unreadCount <= 0) {
			privateHolder.tvMsgCount.setVisibility(View.GONE);
			privateHolder.tvMsgCount.setText("");
			privateHolder.tvMsgCountMsg.setVisibility(View.GONE);
		} else {
			privateHolder.tvMsgCount.setVisibility(View.VISIBLE);
			privateHolder.tvMsgCountMsg.setVisibility(View.VISIBLE);
			privateHolder.tvMsgCount.setText(unreadCount+"");
			if (unreadCount == 1) {
				privateHolder.tvMsgCountMsg.setText("unread message");
			} else {
				privateHolder.tvMsgCountMsg.setText("unread messages");
			}
		}

		// Options stay open on the row whose group id matches the stored marker; every other row
		// is closed and made transparent.
		if(optionsActiveForPrivateGrpId.contentEquals(privateDataItem.getGroupId())) {
			privateHolder.vOptionsMenu.setVisibility(View.VISIBLE);
			privateHolder.privateRow.setBackgroundResource(R.drawable.options_activity_row_selector);
		}
		else{
			privateHolder.vOptionsMenu.setVisibility(View.GONE);
			privateHolder.privateRow
					.setBackgroundColor(mContext.getResources()
							.getColor(android.R.color.transparent));
		}

		privateHolder.privateRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// A row tap opens the conversation for a result, which again needs the context to
				// be an Activity.
				UtilsActivity.openChatConversationForResult((Activity) mContext,
						privateDataItem.getGroupId());
			}
		});

		privateHolder.privateRow.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mOnPrivateItemLongClickListener != null) {
					return mOnPrivateItemLongClickListener
							.onItemLongClickEventPrivate(vPrivateRow, privateDataItem.getGroupId());
				}
				return false;
			}
		});

		// Own messages show the user's own picture, a positive contact image resource is loaded
		// through the photo loader, and anything else gets the default contact picture.
		if (privateDataItem.isFromSelf()) {
			UtilsUI.setProfilePic(mContext, privateHolder.ivProfPic);
		} else if (privateDataItem.getContactImageResource() > 0) {
			mPhotoLoader.loadPhoto(privateHolder.ivProfPic,
					privateDataItem.getContactImageResource());
		} else {
			privateHolder.ivProfPic
					.setImageResource(R.drawable.ic_contact_picture);
		}

		OnClickListener onViewChatClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open Chat Acitvity
				UtilsActivity.openChatConversation(mContext,
						privateDataItem.getGroupId(), null);
			}
		};

		OnClickListener onChatInfoClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openSettings = new Intent(mContext,
						ChatInfoActivity.class);
				openSettings.putExtra("group_id", privateDataItem.getGroupId());
				mContext.startActivity(openSettings);
			}
		};

		// The group is looked up on every bind. A type of "1" labels the action "Leave" and any
		// other type "Leave & Delete".
		final PrivateGroup group = mPrivateGroupManager.getGroup(privateDataItem.getGroupId());

		if (group.getType().contentEquals("1")) {
			privateHolder.tvDelete.setText("Leave");
		} else {
			privateHolder.tvDelete.setText("Leave & Delete");
		}

		// A tap builds a progress dialog and a yes or no confirmation. Only the dialog_Yes id is
		// handled. Without a connection it shows a toast; with one it shows the progress dialog
		// and sends deleteRoom. The confirmation closes in both cases, and the mPrivateAPI
		// observer later closes the progress dialog and reloads the list.
		OnClickListener onDeleteChatListener = new OnClickListener() {
			private CustomDialogs customDialogs;

			@Override
			public void onClick(final View v) {
				// Each tap replaces the adapter-wide dialog, so the observer dismisses the one
				// created by the latest tap.
				mCustomsDialog = new CustomDialogs("Please wait", "Loading...", mContext, false);

				customDialogs = new CustomDialogs(mContext.getResources()
						.getString(R.string.are_you_sure),
						mContext.getResources().getString(R.string.you_want_to_delete_v_chat),
						mContext, new OnClickListener() {

					@Override
					public void onClick(View paramView) {
						switch (paramView.getId()) {

							case R.id.dialog_Yes:
								if (!Connectivity.isConnected(mContext)) {
									Utils.showToastLong(
											mContext,
											mContext.getString(R.string.network_error_long_tap_msg),
											false);
								}

								else {
									String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(
											mContext, "account_username");

									mCustomsDialog.show();
									mPrivateAPI.deleteRoom(group.getMembersUrl(), group.getId(), loggedUserName);
								}
								// The progress dialog is shown only when a request was sent.
								customDialogs.dismiss();
								break;
						}
					}
				});
				customDialogs.show();
			}
		};

		// The view, info and delete listeners each go on the container, icon and label, so any
		// part of an option responds.
		privateHolder.llView.setOnClickListener(onViewChatClickListener);
		privateHolder.ivView.setOnClickListener(onViewChatClickListener);
		privateHolder.tvView.setOnClickListener(onViewChatClickListener);

		privateHolder.llInfo.setOnClickListener(onChatInfoClickListener);
		privateHolder.ivInfo.setOnClickListener(onChatInfoClickListener);
		privateHolder.tvInfo.setOnClickListener(onChatInfoClickListener);

		privateHolder.rlDelete.setOnClickListener(onDeleteChatListener);
		privateHolder.ivDelete.setOnClickListener(onDeleteChatListener);
		privateHolder.tvDelete.setOnClickListener(onDeleteChatListener);

		return vi;
	}

	public String getOptionsActiveForPrivateGrpId() {
		return optionsActiveForPrivateGrpId;
	}

	public void setOptionsActiveForPrivateGrpId(String optionsActiveForPrivateGrpId) {
		// Only sets the marker; rows update on their next bind unless the caller notifies the
		// adapter.
		this.optionsActiveForPrivateGrpId = optionsActiveForPrivateGrpId;
	}

	/**
	 * Only stores the marker without notifying; every row type compares it with its item timestamp
	 * on its next bind.
	 */
	public void setOldTopMsgTimestampInActivity(long oldTopMsgTimestampInActivity){
		this.oldTopMsgTimestampInActivity = oldTopMsgTimestampInActivity;
	}


}
