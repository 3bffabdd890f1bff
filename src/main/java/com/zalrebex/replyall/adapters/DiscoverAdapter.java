/*
 * Feeds a list of discoverable groups, loading them page by page and letting the user join or
 * leave each one. When getView reaches the position just past the loaded items, it shows a footer
 * row and asks DiscoverAPI for the next batch. The listener set up in the constructor appends
 * results, updates membership state and refreshes the list. lstDiscoverDataItems, requestedGroups,
 * joinedGroupsId, keepOnAppending, loadingMore and pendingView are shared between getView, the
 * click handlers and those callbacks. getSearchData replaces the item list, and later callbacks
 * close the dialog and re-enable the button it supplied.
 */
package com.zalrebex.replyall.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.obj.dataitem.DiscoverDataItem;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiscoverAdapter extends ArrayAdapter {
	/**
	 * Lets the anonymous callbacks below reach this adapter to call notifyDataSetChanged.
	 */
	DiscoverAdapter self;
	JoinPublicGroupListener onJoinPublicGroupListener = null;
	Context mContext;
	DiscoverAPI mDiscoverAPI;
	private CustomDialogs customDialogs;
	private LayoutInflater inflater = null;
	/**
	 * Group ids with a join or leave request in flight, mapped to the view that started it, so the
	 * callbacks can update that view.
	 */
	public Map<String, View> requestedGroups = new HashMap<String,View>();
	LayoutInflater mInflater;
	/**
	 * The list the rows are drawn from; the ArrayList passed to super is left empty, so getCount,
	 * getItem and getView read this list instead.
	 */
	public List<DiscoverDataItem> lstDiscoverDataItems = new ArrayList<DiscoverDataItem>();
	public ArrayList<String> joinedGroupsId;
	public ImageLoader imageLoader;
	private String errorNoConn;
	private String titleErrorNoConn;
	private Resources mResources;
	Button mBtnSkip;
	Handler mHandler;
	TextView mTvDiscoverDesc;
	String joinDesc = null;
	 boolean fromDiscoverActivity = false;
	 
	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}
	
	public DiscoverAdapter(Context context) {
		// Items are not stored in the superclass; see lstDiscoverDataItems.
		super(context, R.layout.discover_item, new ArrayList<DiscoverDataItem>());
		mContext = context;
		self = this;
		/**
		 * get strings from resource file
		 */
		msgNotConnected = mContext.getString(R.string.msg_not_connected);
		msgLoadMore = mContext.getString(R.string.message_loadmore);
		imageLoader = new ImageLoader(context);
		mResources = context.getResources();
		// Both this cast and the findViewById calls at the end require the context to be an
		// Activity.
		mInflater = ((Activity) context).getLayoutInflater();
		joinedGroupsId = new ArrayList<String>();
		mDiscoverAPI = new DiscoverAPI(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/*
		 * get strings from res/strings.xml
		 */
		errorNoConn = mResources.getString(R.string.error_no_connectivity);
		titleErrorNoConn = mResources
				.getString(R.string.title_error_no_connectivity);

		mHandler = new Handler() {

			@Override
			public final void handleMessage(Message msg) {

				// Sent with arg1 = 1 after a join or leave when fromDiscoverActivity is set; it
				// relabels the skip button with the "next" string and sets the join description.
				if (msg.arg1 == 1) {
					mBtnSkip.setText(strNext);
					mTvDiscoverDesc.setText(joinDesc);
				}
			}
		};
		mDiscoverAPI.addObservers(new APIResponseListener() {

			@Override
			public final void onStart(Map<String, Object> data) {

			}

			@Override
			public final void onSuccess(Map<String, Object> result) {
			
				// cDialog and goButton are set only by getSearchData, so for plain paging they are
				// null and this is skipped.
				if (cDialog != null && cDialog.isShowing()) {
					cDialog.dismiss();
					goButton.setEnabled(true);
				}
			
				if (result != null) {
					if (result.containsKey("success")) {
						// A page result arrived, so getView may request another when the footer is
						// shown again.
						loadingMore = false;

						// An "empty" key marks the end of the data: the footer is removed and the
						// row count stops including it.
						if (result.containsKey("empty"))
						{
							disableLoadMore();
							if (getCount() == 0)
								Utils.showToastLong(mContext, "No groups found",
										false);
						}   
						else {
							// New items are appended, so after getSearchData has replaced the
							// list, search results build up in the fresh list.
							List<DiscoverDataItem> discoverItems = (ArrayList<DiscoverDataItem>) result.get("success");
							
							if (discoverItems != null
									&& discoverItems.size() > 0) {

								for (DiscoverDataItem d : discoverItems) {
									lstDiscoverDataItems.add(d);
								}

								Intent intent = new Intent();
								// Notifies other components through a broadcast that new items
								// were added.
								intent.setAction("com.zalrebex.replyall.ui.event.update_ui_thread");
								mContext.sendBroadcast(intent);

								notifyDataSetChanged();
								
								if(cDialog != null && cDialog.isShowing()){
									cDialog.dismiss();
									goButton.setEnabled(true);
									}
							}
							
							if(lstDiscoverDataItems.size() == 0)
							Utils.showToastLong(mContext, "No groups found",
									false);
						}

					}

					else if (result.containsKey("success_join")) {
						// The group id arrives as a String and is compared below to the item's
						// numeric id turned into text, e.g. id 42 matches "42".
						String groupId = (String) result.get("success_join");
						
						DiscoverAdapter.this.joinedGroupsId.add(groupId);
						DiscoverAdapter.this.requestedGroups.remove(groupId);
						for(DiscoverDataItem item : lstDiscoverDataItems){
							if (("" + item.getGrpId()).contentEquals(groupId)){
								// Bumps the shown member count locally so the row reflects the
								// join without a refetch.
								item.setMemberCount(item.getMemberCount() + 1);
							}
						}
						self.notifyDataSetChanged();
					}
					// Not chained to the checks above, so a result holding both a success key and
					// this key is handled for both.
					if (result.containsKey("leave_success")) {
						String grpId = (String) result.get("leave_success");
						
						joinedGroupsId.remove(grpId);
						requestedGroups.remove(grpId);
						self.notifyDataSetChanged();
					}
				}

			}

			@Override
			public final void onFinish() {

				if (cDialog != null && cDialog.isShowing()) {
					cDialog.dismiss();
					goButton.setEnabled(true);
				}
				
			}

			@Override
			public final void onConnectionFailure() {
				// Clears the guard so a retry can request the page again.
				loadingMore = false;
				// Switches the footer to its retry state only while paging is active and the list
				// has rows.
				if (keepOnAppending.get() && getCount() > 0)
					setNotConnectedState(pendingView);
				if (cDialog != null && cDialog.isShowing()) {
					cDialog.dismiss();
					goButton.setEnabled(true);
				}

			}

			@Override
			public final void onError(Map<String, Object> errors) {
				loadingMore = false;

				if (cDialog != null && cDialog.isShowing()) {
					cDialog.dismiss();
					goButton.setEnabled(true);
				}
				
				String groupId = null, errorCode = null;
				if (errors != null) {
					if (errors.containsKey("error_join")) {
						groupId = (String) errors.get("error_join");
						errorCode = (String) errors.get("error_join_reason");
						// errorCode is read without a null check, so an error_join entry is
						// expected to carry a reason.
						if (errorCode.equals("ALREADY_SUBSCRIBED")) {
							// Looks up the button stored by the join click; a user already in the
							// group has that button hidden and the id counted as joined.
							Button grp = (Button) requestedGroups.get(groupId);
							grp.setVisibility(View.GONE);
							requestedGroups.remove(groupId);
							joinedGroupsId.add(groupId);
							Utils.showToastLong(mContext,"Already subscribed to "+groupId+".",false);

						} else {
							// Any other reason shows the message and puts the button back to its
							// "join now" label, enabled for another try.
							Utils.showToastLong(mContext, mContext.getString(R.string.error_group_join)+ groupId+". "+errorCode,false);
							Button grp = (Button) requestedGroups.get(groupId);
							grp.setText(mContext.getString(R.string.message_joinnow));
							grp.setEnabled(true);

						}
					}
				}

			}
		});
		
		joinDesc = mResources.getString(R.string.description_join);
		strNext = mResources.getString(R.string.next);
		// These views belong to the hosting Activity's layout, not to the list rows.
		mBtnSkip = (Button) ((Activity) context)
				.findViewById(R.id.keywordGoBack);
		mTvDiscoverDesc = (TextView) ((Activity) context)
				.findViewById(R.id.keywordGoTextView);

	}

	public final void setFromDiscoverActivity () {
		// The flag is cleared here, so the branch below selects setFetchDataFor(1).
		fromDiscoverActivity = false;
		if(fromDiscoverActivity)
		mDiscoverAPI.setFetchDataFor(0);
		else
		mDiscoverAPI.setFetchDataFor(1);	
	}
	/**
	 * Requests search results from DiscoverAPI for the given string; the
	 * dialog is dismissed and the button re-enabled when the request ends.
	 * 
	 * @param searchStr
	 */

	private boolean fromSearchActivity = false;
	private CustomDialogs cDialog;
	private Button goButton;
	public final void getSearchData(String searchStr, CustomDialogs dialog,
			Button button) {
		// Drops the current items; results from this search are appended to the new list in
		// onSuccess.
		lstDiscoverDataItems = new ArrayList<DiscoverDataItem>();
		mDiscoverAPI.getSearchData(searchStr);
		this.cDialog = dialog;
		this.goButton = button;
	}

	/**
	 * True while more pages may exist; it adds the footer row to getCount and lets getView serve
	 * it.
	 */
	public AtomicBoolean keepOnAppending = new AtomicBoolean(true);

	/**
	 * Requests the next batch of items
	 * 
	 * @param currentPageNo
	 *            number of items already loaded
	 */
	private void onLoadMore(final int currentPageNo) {
		
		// The offset is the number of items already loaded, and the batch size is a fixed 15.
		mDiscoverAPI.getDiscoverData(currentPageNo, 15);
	}

	/**
	 * Counts one extra row for the loading footer while more items can be appended.
	 * 
	 * @return Int number of items
	 */

	@Override
	public final int getCount() {
		// With paging on, one extra row is counted for the footer: 15 loaded items give a count of
		// 16, and position 15 is the footer.
		if (lstDiscoverDataItems == null)
			return 0;
		else if (keepOnAppending.get())
			return lstDiscoverDataItems.size() + 1;
		else
			return lstDiscoverDataItems.size();
	}

	@Override
	public final int getViewTypeCount() {
		// Adds a view type beyond the superclass count for the footer.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public final int getItemViewType(final int position) {
		// Marks the footer as ignored so the list does not recycle it as a convertView for a group
		// row.
		if (position == lstDiscoverDataItems.size())
			return Adapter.IGNORE_ITEM_VIEW_TYPE;
		return super.getItemViewType(position);
	}
	private DiscoverDataItem getItemAt(int position) {
		// Throws IndexOutOfBoundsException when position equals the list size; getView catches it.
		if (lstDiscoverDataItems != null)
			return lstDiscoverDataItems.get(position);
		else
			return null;
	}

	/**
	 * The single footer view, created the first time the footer position is drawn and reused after
	 * that.
	 */
	private View pendingView = null;
	/**
	 * Guards against issuing a second page request while one is pending; getView sets it, and the
	 * success, failure and error callbacks clear it.
	 */
	private boolean loadingMore = false;

	public final void enableLoadMore() {
		// Does nothing until the footer has been created by getView.
		if (pendingView != null) {
			pendingView.setVisibility(View.VISIBLE);
			keepOnAppending.set(true);
			notifyDataSetChanged();
		}
	}

	public final void disableLoadMore() {
		// Like enableLoadMore, this has no effect before the footer exists, so keepOnAppending
		// stays set.
		if (pendingView != null) {
			pendingView.setVisibility(View.GONE);
			keepOnAppending.set(false);
			notifyDataSetChanged();
		}
	}
	String msgNotConnected = null;
	String msgLoadMore = null;

	public final void setNotConnectedState(final View pendingView) {
		// Child views are read from tags stored on the footer when it was inflated in getView.
		final ProgressBar pb_footer = (ProgressBar) pendingView
				.getTag(R.id.pb_footer);
		pb_footer.setVisibility(View.GONE);
		
		final TextView tv_footer = (TextView) pendingView
				.getTag(R.id.tv_footer);
		tv_footer.setText(msgNotConnected);

		
		final OnClickListener retryLoadMore = new OnClickListener() {

			@Override
			public void onClick(final View btn) {
				setLoadMoreState(pendingView);
				// Retries the same offset: getCount minus the footer row equals the number of
				// loaded items.
				onLoadMore(getCount() - 1);
			}
		};
		pendingView.setEnabled(true);
		pendingView.setClickable(true);
		pendingView.setFocusable(true);

		pendingView.setOnClickListener(retryLoadMore);
		pb_footer.setOnClickListener(retryLoadMore);
		tv_footer.setOnClickListener(retryLoadMore);
	}

	public final void setLoadMoreState(final View pendingView) {
		final ProgressBar pb_footer = (ProgressBar) pendingView
				.getTag(R.id.pb_footer);
		pb_footer.setVisibility(View.VISIBLE);

		final TextView tv_footer = (TextView) pendingView
				.getTag(R.id.tv_footer);
		tv_footer.setText(msgLoadMore);

		// While loading, the footer ignores clicks; setNotConnectedState enables them again for
		// retries.
		pendingView.setEnabled(false);
		pendingView.setClickable(false);
		pendingView.setFocusable(false);
	}
	private long mGupshupGroupId = 0L;
	int rowViewId = R.layout.discover_item;
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		
		 // Read on every call; the stored group id marks one group whose row shows no join buttons
		 // and opens the public group screen when tapped.
		 mGupshupGroupId = SharedPrefrencesUtils.getLongSharedPreferences(mContext, "group_id");
		View view = null;

		if (convertView == null) {
			view = mInflater.inflate(rowViewId, null);
		} else {
			view = convertView;
		}
		/**
		 * check for pagination view
		 */
		if (position == lstDiscoverDataItems.size() && keepOnAppending.get()) {
			if (pendingView == null) {
				View initPendingView = inflater.inflate(
						R.layout.cell_item_footer, parent, false);

				ProgressBar pb_footer = (ProgressBar) initPendingView
						.findViewById(R.id.pb_footer);

				TextView tv_footer = (TextView) initPendingView
						.findViewById(R.id.tv_footer);

				initPendingView.setTag(R.id.pb_footer, pb_footer);
				initPendingView.setTag(R.id.tv_footer, tv_footer);

				this.pendingView = initPendingView;
			}

			// Fires at most one request until a callback clears loadingMore.
			if (!loadingMore) {
				loadingMore = true;
				onLoadMore(getCount() - 1);
			}
			// Chooses the spinner state or the retry state based on current connectivity.
			if (Connectivity.isConnected(mContext))
				setLoadMoreState(pendingView);
			else
				setNotConnectedState(pendingView);
			return pendingView;

		}

		DiscoverDataItem discoverData = null;
		try {
			discoverData = getItemAt(position);
		} catch (final IndexOutOfBoundsException e) {
			Log.e("info", "Discoveradapter: IndexOutOfBoundsException",
					e);
		}

		if (discoverData != null) {
			final DiscoverDataItem discoverDataItem = discoverData;
			TextView textGroup = (TextView) view.findViewById(R.id.groupName);
			textGroup.setText(discoverData.getGroup());

			TextView textView = (TextView) view.findViewById(R.id.message);
			textView.setText(discoverData.getMessage());

			TextView textViewMemberCount = (TextView) view
					.findViewById(R.id.member_count);
			
			// Chooses the singular label for exactly one member, the plural for any other count.
			if(discoverData.getMemberCount() ==  1){
				textViewMemberCount.setText(discoverData.getMemberCount()
						+ " " + mContext.getString(R.string.message_member));
			}else{
				textViewMemberCount.setText(discoverData.getMemberCount()
						+ " " + mContext.getString(R.string.message_members));	
			}

			ImageView imageView = (ImageView) view
					.findViewById(R.id.discover_icon);
			imageLoader.DisplayImage(discoverData.getImage(), imageView);
			
			boolean isMember = false;
			final Button btnJoin = (Button) view.findViewById(R.id.join_room);
			final Button btnJoined = (Button) view.findViewById(R.id.joined_room);
			
			long grpId = discoverData.getGrpId();
			
			// Groups found in Cache are treated as joined and show the "joined" button, except the
			// stored group.
			if (Cache.contains(String.valueOf(grpId))) {
				if(mGupshupGroupId != grpId){
					isMember = true;
					btnJoined.setVisibility(View.VISIBLE);
					btnJoin.setVisibility(View.GONE);
					btnJoined.setEnabled(true);
				}
				
						
			} else if (requestedGroups.containsKey(""+grpId)) {
				
				btnJoin.setEnabled(false);
				btnJoined.setEnabled(false);
				
			} else if(mGupshupGroupId != grpId){
				btnJoined.setVisibility(View.GONE);
				btnJoin.setVisibility(View.VISIBLE);
				btnJoin.setEnabled(true);
			}
			
			// The stored group hides both buttons whatever branch ran above.
			if(mGupshupGroupId == grpId){
				view.findViewById(R.id.join_room).setVisibility(View.GONE);			
				
				view.findViewById(R.id.joined_room).setVisibility(View.GONE);
			}
			// Copied to a final local so the click handler can pass the membership state.
			final boolean flag = isMember;
			// The row opens a group screen only when fromDiscoverActivity is false.
			if(!fromDiscoverActivity)
			view.setOnClickListener(new OnClickListener() {

				@Override
				public final void onClick(View v){
		
					if(!Connectivity.isConnected(mContext)){
						
						Utils.showDialog(mContext, errorNoConn, titleErrorNoConn);
					}
					
						else{
					
						int grpId = discoverDataItem.getGrpId();
						String grpName = discoverDataItem.getGroup();
						String ownerId = discoverDataItem.getOwnerName();
						String desc = discoverDataItem.getMessage();
						long memCount = discoverDataItem.getMemberCount();
						String profileIcon = discoverDataItem.getImage();
						int posts = discoverDataItem.getPostCount();
						
						// Compares the int id against the stored long group id; a match opens the
						// public group screen with mode 1.
						if(grpId == mGupshupGroupId)
							UtilsActivity.openPublicGroupActivity(mContext, grpId+"", grpName, 1);
						else
							UtilsActivity.openGroupWithData(mContext, Integer
								.toString(grpId), grpName, desc, ownerId,
								flag, Integer.toString(posts), profileIcon,
								Long.toString(memCount), false);
					
					}
				}
			});
			
			
			btnJoin.setOnClickListener(new OnClickListener() {			
				@Override
				public final void onClick(View v) {

					if (!Connectivity.isConnected(mContext)) {
						
						Utils.showDialog(mContext, errorNoConn, titleErrorNoConn); 
					} else {
					final Button btnJoin = (Button) v;
					// Disabled at once to block repeat taps; onError re-enables it when the join
					// fails for a reason other than already subscribed.
					btnJoin.setEnabled(false);
					
					mDiscoverAPI.joinRoom(String.valueOf(discoverDataItem.getGrpId()), discoverDataItem.getGroup());
						
					// Stores the button so onError can hide or reset it for this group.
					requestedGroups.put("" + discoverDataItem.getGrpId(), v);
					ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_JOINED, "Explore , "+discoverDataItem.getGroup());
							
					if (fromDiscoverActivity) {
							Message message = new Message();
							message.arg1 = 1;
							mHandler.sendMessage(message);
					    }
					}
				}
			});

      
			btnJoined.setOnClickListener(new OnClickListener() {			
				public final void onClick(View v) {
					
					if (!Connectivity.isConnected(mContext)) {
						Utils.showDialog(mContext, errorNoConn, titleErrorNoConn);
					} else {
						// Asks for confirmation first; the leave request is sent only when the
						// dialog's yes button is clicked.
						customDialogs = new CustomDialogs(
							mContext.getResources().getString(R.string.msg_leave_group),
							mContext.getResources().getString(R.string.message_leave_group),
							mContext,	new View.OnClickListener() {
										@Override
										public final void  onClick(View param) {
											switch (param.getId()) {
											case R.id.btn_yes_ynd:
												mDiscoverAPI.leaveRoom(String.valueOf(discoverDataItem
														.getGrpId()));
												// Marks the leave as pending; leave_success in
												// onSuccess removes the entry and the joined id.
												requestedGroups.put("" + discoverDataItem.getGrpId(),param);
												ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.GROUP_UNJOINED, "Explore , "+discoverDataItem.getGroup());
												
												customDialogs.dismiss();
												break;
											
											}
										}
					
									});

					// The handler message below is sent as soon as the dialog opens, not after the
					// user confirms.
					customDialogs.show();
					if (fromDiscoverActivity) {
						Message message = new Message();
						message.arg1 = 1;
						mHandler.sendMessage(message);
				}
					}

				}
			});

		}

		return view;
	}

	private int myGroupId;
	
	public interface JoinPublicGroupListener {
	}

	String strNext = null;
}
