/*
 * Drives a paged list of public groups or group members, chosen by dataType, with one extra
 * loading row at the end while more pages may come. Binding that loading row sends the next page
 * request through PublicDataAPI, and mRequestedOffset stops a second request for the same offset
 * until a response, error or connection failure clears it. Page responses append to
 * publicItemDataModelList, and an "empty" response removes the loading row. Item rows show join or
 * leave buttons depending on whether the group id is in Cache, and these send requests through
 * DiscoverAPI, whose listener bumps member counts on a join and shows toasts on join errors.
 */
package com.zalrebex.replyall.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.gupshup.api.PublicDataAPI;
import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.obj.dataitem.PublicGroupItemDataModel;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PublicDataGroupAdapter extends BaseAdapter {
	private CustomDialogs customDialogs;
	private ImageLoader imageLoader;
	/**
	 * While true, getCount adds one loading row. Only disableLoadMore sets it to false.
	 */
	public AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	/**
	 * One loading/retry row is built once and reused on every bind. Its tags hold its progress bar
	 * and message view so the state methods can reach them.
	 */
	private View pendingView = null;
	/**
	 * Offset of the page request awaiting a response, or -1 when none is awaited.
	 */
	private int mRequestedOffset = -1;
	Context mContext;
	private String msgLoadMore;
	private String msgNotConnected;
	private String errorNoConn;
	private String titleErrorNoConn;
	/**
	 * Read from the shared preference "group_id". The row for this group gets neither a join nor a
	 * leave button.
	 */
	private long mGupshupGroupId = 0l;
	DiscoverAdapter.JoinPublicGroupListener onJoinPublicGroupListener = null;
	private LayoutInflater inflater = null;
	private ArrayList<PublicGroupItemDataModel> publicItemDataModelList;
	/**
	 * "Groups" or "Members", with case ignored, picks the PublicDataAPI call in onLoadMore.
	 */
	private String mDataType = "";

	/**
	 * -1 means no row is selected. A row click sets it, and reset clears it.
	 */
	private long mSelectedGroupId = -1;
	private PublicDataAPI mPublicDataAPI;
	private DiscoverAPI mDiscoverAPI;
	private LayoutInflater mInflater;
	private PublicDataGroupAdapter self;

    public final Object getItem(int position) {
        return getPublicGroupItem(position);
    }
    
	public PublicDataGroupAdapter(Context context, String dataType) {
		mContext = context;
		self = this;
		mDataType = dataType;
		mInflater = ((Activity) mContext).getLayoutInflater();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		msgNotConnected = mContext
				.getString(R.string.ra_progress_loading_retry_message);
		msgLoadMore = mContext.getString(R.string.ra_progress_loading_message);
		errorNoConn = mContext.getString(R.string.dialog_error_no_conn);
		titleErrorNoConn = mContext
				.getString(R.string.dialog_title_error_no_conn);
		imageLoader = new ImageLoader(mContext);
		mGupshupGroupId = SharedPrefrencesUtils.getLongSharedPreferences(
				mContext, "group_id");
		mDiscoverAPI = new DiscoverAPI(mContext);
		mPublicDataAPI = new PublicDataAPI(mContext);
		publicItemDataModelList = new ArrayList<PublicGroupItemDataModel>();
		mPublicDataAPI.addObservers(new APIResponseListener() {

			@Override
			public void onSuccess(Map<String, Object> hmResponse) {
				// Cleared first so the next bind of the loading row can ask for the next offset.
				mRequestedOffset = -1;
				if (hmResponse != null) {
					if (hmResponse.containsKey("success")) {
						if (hmResponse.containsKey("empty")) {
							// disableLoadMore removes the loading row, so getCount can only reach
							// 0 when no items were ever loaded, which then shows the toast.
							disableLoadMore();
							if (getCount() == 0) {
								Utils.showToastLong(mContext,
										"No groups found", false);
							}
						} else {
							List<PublicGroupItemDataModel> items = (ArrayList<PublicGroupItemDataModel>) hmResponse
									.get("success");
							if (items != null && items.size() > 0) {
								for (PublicGroupItemDataModel item : items) {
									publicItemDataModelList.add(item);
								}
								notifyDataSetChanged();
							}
							// Catches a successful response that added nothing while the list is
							// still empty.
							if (publicItemDataModelList.size() == 0) {
								Utils.showToastLong(mContext,
										"No groups found", false);
							}
						}
					}

				}
			}

			@Override
			public void onStart(Map<String, Object> hmRequest) {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError(Map<String, Object> hmError) {
				// Clearing on an error lets the next bind of the loading row send the same offset
				// again.
				mRequestedOffset = -1;
			}

			@Override
			public void onConnectionFailure() {
				mRequestedOffset = -1;
				// Turns the loading row into a tap-to-retry row.
				if (keepOnAppending.get() && getCount() > 0) {
					setNotConnectedState(pendingView);
				}
			}
		});
		mDiscoverAPI.addObservers(new APIResponseListener() {

			@Override
			public void onSuccess(Map<String, Object> hmResponse) {
				if (hmResponse != null) {
					if(hmResponse.containsKey("success_join")){
						String grp = (String)hmResponse.get("success_join");
						String log = "Join sucess for grp : "+ grp;
						// The member count is stored as a string and parsed before the increment,
						// so "12" becomes "13" on every item with the joined id. A non-numeric
						// count throws NumberFormatException.
						for(PublicGroupItemDataModel itemModel : publicItemDataModelList){
							if(itemModel.getGroupId().contentEquals(grp)){
								Integer count = Integer.valueOf(itemModel.getMembersCount());
								int tmpInt = count + 1;
								itemModel.setMembersCount(String.valueOf(tmpInt));
							}
						}
						self.notifyDataSetChanged();
					}
						
				// A leave only redraws; member counts are not lowered.
				if(hmResponse.containsKey("leave_success")){
					String grp = (String)hmResponse.get("leave_success");
					String log = "leave sucess for grp : "+ grp;
					self.notifyDataSetChanged();
				}
					
				}
			}

			@Override
			public void onStart(Map<String, Object> hmRequest) {				
			}

			@Override
			public void onFinish() {	
			}

			@Override
			public void onError(Map<String, Object> hmError) {
				if(hmError!=null){
					
					// ALREADY_SUBSCRIBED gets its own toast. Any other reason is shown after the
					// could-not-join text and the group name.
					if(hmError.containsKey("error_join")){
						String grp = (String)hmError.get("error_join");
						String reason = (String)hmError.get("error_join_reason");
						if(reason.equals("ALREADY_SUBSCRIBED")){
							String log = "Join success for grp : "+grp;
							Utils.showToastLong(mContext, "Already subscribed to "+grp+".",false);
						}
						else{
							Utils.showToastLong(mContext, mContext.getString(R.string.dialog_error_could_not_join)+grp+". "+reason,false);
							String log = "COULD NOT JOIN: "+grp;
						}
					}			
				}	
			}

			@Override
			public void onConnectionFailure() {
			}
		});
	}

	/**
	 * pos is the number of items already loaded, used as the offset of the next page.
	 */
	private void onLoadMore(int pos) {
		if (mDataType.equalsIgnoreCase("Groups")) {
			mPublicDataAPI.getJoinedGroups(pos);
		} else if (mDataType.equalsIgnoreCase("Members")) {
			mPublicDataAPI.getMembersOfGroup(pos);
		} else {
			Utils.showToastLong(mContext, "Something Went wrong here", false);
		}

	}

	@Override
	public int getCount() {
		// Example: 20 items while appending gives 21, and position 20 is the loading row; once
		// appending is disabled the count is 20.
		return publicItemDataModelList == null ? 0
				: keepOnAppending.get() ? publicItemDataModelList.size() + 1
						: publicItemDataModelList.size();
	}

	/**
	 * Returns null instead of throwing for a position at or past the size, such as the loading
	 * row.
	 */
	private PublicGroupItemDataModel getPublicGroupItem(int position) {
		return publicItemDataModelList != null
				&& !publicItemDataModelList.isEmpty()
				&& publicItemDataModelList.size() > position ? publicItemDataModelList
				.get(position) : null;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// BaseAdapter's default of 1 becomes 2: item rows plus the loading row.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the loading row is never recycled into
		// an item row.
		return position == publicItemDataModelList.size() ? -1
				: super.getItemViewType(position);

	}

	@Override
	public View getView(int position, View newView, ViewGroup parent) {
		View row = newView;

		if (row == null)
			row = mInflater.inflate(R.layout.ra_public_data_row, null);
		
		// Building the loading row is what requests the next page. A bind sends a request only
		// when none is awaited for the same offset.
		if (position == publicItemDataModelList.size() && keepOnAppending.get()) {

			if (pendingView == null) {
				View view = inflater.inflate(
						R.layout.ra_progress_loading_retry_row, parent, false);
				ProgressBar pb = (ProgressBar) view
						.findViewById(R.id.ra_progress_loading_progress);
				TextView tv = (TextView) view
						.findViewById(R.id.ra_progress_loading_message);
				view.setTag(R.id.ra_progress_loading_progress, pb);
				view.setTag(R.id.ra_progress_loading_message, tv);
				pendingView = view;
			}
			// Example: with 20 items and an offset of -1, the offset becomes 20 and the page at 20
			// is requested. Further binds while waiting see 20 and send nothing.
			if (mRequestedOffset != getCount() - 1) {
				mRequestedOffset = getCount() - 1;
				onLoadMore(mRequestedOffset);
			}
			// Connectivity is checked on each bind, so the row shows either the spinner or the
			// retry prompt.
			if (Connectivity.isConnected(mContext))
				setLoadMoreState(pendingView);
			else
				setNotConnectedState(pendingView);
			// The shared pendingView is returned, and the row inflated above is discarded.
			row = pendingView;

		} else {
			PublicGroupItemDataModel loadedItem = null;
			boolean flag = false;
			try {
				loadedItem = getPublicGroupItem(position);
			} catch (IndexOutOfBoundsException e) {
				Log.e("PublicDataAdapter",
						"PublicDataadapter: IndexOutOfBoundsException", e);
			}
			final PublicGroupItemDataModel publicGroupItem = loadedItem;
			if (publicGroupItem != null) {
				if (row != null) {
					final View groupItem = row;

					TextView tvName = (TextView) row
							.findViewById(R.id.ra_public_data_row_text);
					tvName.setText(publicGroupItem.getGroupName());

					TextView tvDesc = (TextView) row
							.findViewById(R.id.ra_public_data_row_text2);
					tvDesc.setText(publicGroupItem.getGroupDesc());

					TextView tvMemberCount = (TextView) row
							.findViewById(R.id.ra_public_data_row_members);

					if (publicGroupItem.getMembersCount().equalsIgnoreCase("1"))
						tvMemberCount.setText(publicGroupItem
								.getMembersCount()
								+ " "
								+ mContext.getString(R.string.ra_members));
					else
						tvMemberCount.setText(publicGroupItem
								.getMembersCount()
								+ " "
								+ mContext.getString(R.string.ra_members_plural));

					ImageView imgView = (ImageView) row
							.findViewById(R.id.ra_public_data_row_icon);
					imageLoader.DisplayImage(publicGroupItem.getGroupImg(),
							imgView);

					final Button btnJoin = (Button) row
							.findViewById(R.id.ra_public_data_row_join_btn);
					final Button btnLeave = (Button) row
							.findViewById(R.id.ra_public_data_row_joined_btn);

					// A non-numeric group id throws NumberFormatException here.
					long itemGroupId = Long.valueOf(publicGroupItem.getGroupId());

					if (Cache
							.contains(String.valueOf(itemGroupId))) {
						// If item's grp is already in joined list
						// and also not the current grp,
						// Fill joined button.
						if (mGupshupGroupId != itemGroupId) {
							btnLeave.setVisibility(View.VISIBLE);
							btnJoin.setVisibility(View.GONE);
							btnLeave.setEnabled(true);
							flag = true;
						} else {
							// If item's grp is already in joined list
							// and also the current grp,
							// hide and disable both buttons.
							btnJoin.setEnabled(false);
							btnLeave.setEnabled(false);
							btnLeave.setVisibility(View.GONE);
							btnJoin.setVisibility(View.GONE);
							flag = true;
						}

					} else {
						// If item's grp is not in joined list
						// and also not the current grp,
						// Fill/show join button.
						if (mGupshupGroupId != itemGroupId) {
							btnLeave.setVisibility(View.GONE);
							btnJoin.setVisibility(View.VISIBLE);
							btnJoin.setEnabled(true);
						}
					}
					// Captured so the row click can tell openGroupWithData whether this group was
					// found as joined.
					final boolean joined = flag;

					// The highlight is set on each bind so a recycled row does not keep another
					// row's selection.
					if (mSelectedGroupId == itemGroupId) {
						groupItem
								.setBackgroundResource(R.drawable.ra_bg_list_selected);
					} else {
						groupItem.setBackgroundDrawable(null);
					}

					// Does nothing when offline. The id is parsed as an int, so an id too large
					// for an int is only logged and nothing opens. A group in Cache opens the
					// public group screen with mode 1; any other group opens the group screen with
					// this row's data.
					row.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							if (Connectivity.isConnected(mContext)) {

								String grpId = publicGroupItem.getGroupId();
								String grpName = publicGroupItem.getGroupName();
								String grpDesc = publicGroupItem.getGroupDesc();
								// Parsed outside the try, so a non-numeric member count throws
								// here rather than being logged.
								long grpMems = Long.valueOf(publicGroupItem
										.getMembersCount());
								String grpImg = publicGroupItem.getGroupImg();
								String tmpItemGrpId = null;

								try {
									tmpItemGrpId = grpId;
									// Checking for valid int value
									mSelectedGroupId = Integer
											.parseInt(tmpItemGrpId);
									// Selection
									groupItem
											.setBackgroundResource(R.drawable.ra_bg_list_selected);
									// If the user has joined, open the
									// public screen as joined.
									if (Cache
											.contains(""
													+ mSelectedGroupId)) {
										UtilsActivity.openPublicGroupActivity(
												mContext, "" + tmpItemGrpId,
												grpName, 1);
									} else {
										UtilsActivity.openGroupWithData(
												mContext, tmpItemGrpId,
												grpName, grpDesc, "", joined,
												"0", grpImg,
												Long.toString(grpMems), false);
									}

								} catch (NumberFormatException e) {
									Log.e("PublicDataAdapter",
											"Number Format Exception while parsing groupId",
											e);
								}
							}
						}

					});

					// Disabling the button stops repeat taps from sending a second join. The
					// result reaches the DiscoverAPI listener, and the button is enabled again on
					// the next bind of a group that is not joined.
					btnJoin.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (!Connectivity.isConnected(mContext))
								Utils.showDialog(mContext, errorNoConn,
										titleErrorNoConn);
							else {
								final Button btnJoin = (Button) v;
								btnJoin.setEnabled(false);

								// Join the new group on clicking join button.
								mDiscoverAPI.joinRoom(
										String.valueOf(publicGroupItem
												.getGroupId()),
										publicGroupItem.getGroupName());
							}

						}
					});

					btnLeave.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (!Connectivity.isConnected(mContext))
								Utils.showDialog(mContext, errorNoConn,
										titleErrorNoConn);
							else {
								// The dialog is kept in a field so its own click listener can
								// dismiss it.
								customDialogs = new CustomDialogs(mContext
										.getResources()
										.getString(
												R.string.ra_message_confirm_leave_group),
										mContext.getResources().getString(
												R.string.ra_ignore), mContext,
										new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {

												// Only a click from the customdialog_join view sends
												// the leave and closes the dialog; any other id
												// leaves it open.
												switch (arg0.getId()) {
												case R.id.customdialog_join:
													mDiscoverAPI.leaveRoom(publicGroupItem.getGroupId());
													customDialogs.dismiss();
													break;
												default:
													break;
												}
											}
										});

								customDialogs.show();
							}

						}
					});
				}

			}
		}
		return row;

	}
	
	/**
	 * Does nothing until the loading row has been built, so keepOnAppending stays true before
	 * then.
	 */
	public final void disableLoadMore() {
		if (pendingView != null) {
			pendingView.setVisibility(View.GONE);
			keepOnAppending.set(false);
			notifyDataSetChanged();
		}
	}

	/**
	 * The row and both of its children get the same listener, so a tap anywhere on the row
	 * retries.
	 */
	public final void setNotConnectedState(final View v) {
		ProgressBar pb = (ProgressBar) v
				.getTag(R.id.ra_progress_loading_progress);
		pb.setVisibility(View.GONE);
		TextView tv = (TextView) v.getTag(R.id.ra_progress_loading_message);
		tv.setText(msgNotConnected);
		View.OnClickListener retryLoadMore = new View.OnClickListener() {

			public void onClick(View btn) {
				setLoadMoreState(v);
				// The offset is set before the request so that a rebind during the retry does not
				// send a duplicate.
				mRequestedOffset = getCount() - 1;
				onLoadMore(getCount() - 1);
			}
		};
		v.setEnabled(true);
		v.setClickable(true);
		v.setFocusable(true);
		v.setOnClickListener(retryLoadMore);
		pb.setOnClickListener(retryLoadMore);
		tv.setOnClickListener(retryLoadMore);
	}

	public final void setLoadMoreState(View v) {
		ProgressBar pb = (ProgressBar) v
				.getTag(R.id.ra_progress_loading_progress);
		pb.setVisibility(View.VISIBLE);
		TextView tv = (TextView) v.getTag(R.id.ra_progress_loading_message);
		tv.setText(msgLoadMore);
		// Clicks are disabled so taps while loading send no further request.
		v.setEnabled(false);
		v.setClickable(false);
		v.setFocusable(false);
	}

	/**
	 * Clears only the selection highlight; the items and paging state stay as they are.
	 */
	public final void reset() {
		mSelectedGroupId = -1;
		notifyDataSetChanged();
	}

}
