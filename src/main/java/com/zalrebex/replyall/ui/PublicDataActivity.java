/*
 * Shows a list screen whose content is chosen by the "data_type" intent extra. Group or member
 * listings go to a group adapter. Tag-search posts, favorites and the user's replies go to a
 * shared post adapter that pages through results. Each of the three APIs gets an observer that
 * appends returned posts to the post adapter, or stops paging when the response is flagged empty,
 * and the adapter's load-more callback picks which API to call. Long clicks, from the list or from
 * the adapter, toggle a per-post options view, with the active post id kept in the post adapter.
 */
package com.zalrebex.replyall.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.FavoriteAPI;
import com.zalrebex.gupshup.api.GetUserRepliesAPI;
import com.zalrebex.gupshup.api.PublicDataAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.adapters.PublicDataGroupAdapter;
import com.zalrebex.replyall.adapters.PublicDataPostAdapter;
import com.zalrebex.replyall.adapters.PublicDataPostAdapter.OnLoadMoreListener;
import com.zalrebex.replyall.adapters.PublicDataPostAdapter.OnPublicDataItemLongClickListener;
import com.zalrebex.replyall.obj.dataitem.PublicPostItemDataModel;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublicDataActivity extends BaseActivity implements OnItemLongClickListener{

	Context mContext;
	private ListView mListView;
	private PublicDataGroupAdapter groupDataAdapter = null;
	PublicDataPostAdapter postDataAdapter = null;
	PublicDataAPI mPublicDataAPI = null;
	FavoriteAPI mGetMyFavoritesAPI=null;
	GetUserRepliesAPI mGetUserRepliesAPI=null;
	/**
	 * Selects the screen mode and is compared case-insensitively against Groups, Members, Posts,
	 * my_favorites and Replies; any other value leaves the list without an adapter.
	 */
	String mDataType = "";
	/**
	 * Tag from the "tags" extra, used as the screen title and as the search term in Posts mode.
	 */
	String mTag = "";
	/**
	 * The what code for messages posted to handler below, which carry API error text to show as a
	 * toast.
	 */
	private final int FAVORITE_ERROR_TOAST = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before the content view is set, since Android requires window features to be
		// requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_data);
		mContext = this;
		mListView = (ListView) findViewById(R.id.public_data_list);

		mPublicDataAPI = new PublicDataAPI(mContext);
		mGetMyFavoritesAPI= new FavoriteAPI(mContext);
		mGetUserRepliesAPI = new GetUserRepliesAPI(mContext);
		Intent intent = getIntent();
		// A missing extra leaves the empty-string default, which matches no mode below.
		if(intent.hasExtra("data_type")) {
			mDataType = intent.getStringExtra("data_type");
		}
		if(intent.hasExtra("tags")) {
			mTag = intent.getStringExtra("tags");
		}

		// Tag-search results for Posts mode. A map with both "success_posts" and "empty" means
		// there are no more pages: paging stops, and the toast appears only if nothing was ever
		// loaded. Otherwise the list under "success_posts" is passed to the adapter.
		mPublicDataAPI.addObservers(new APIResponseListener() {

			@Override
			public void onSuccess(Map<String, Object> data) {
				if(data!=null && data.containsKey("success_posts")) {
					if(data.containsKey("empty")) {
						postDataAdapter.disableLoadMore();
						if(postDataAdapter.getCount() == 0) {
							Utils.showToastLong(mContext, "No groups found", false);
						}
					}
					else {
						List<PublicPostItemDataModel> postItems= (ArrayList<PublicPostItemDataModel>) data.get("success_posts");
						postDataAdapter.updateModelData(postItems);
					}
				}
			}

			@Override
			public void onStart(Map<String, Object> data) {}
			@Override
			public void onFinish() {}
			@Override
			public void onError(Map<String, Object> data) {}
			@Override
			public void onConnectionFailure() {
				// A dropped connection switches the adapter to its not-connected state only while
				// it is still paging and already has rows.
				if(postDataAdapter.keepOnAppending.get() && postDataAdapter.getCount() > 0) {
					postDataAdapter.setNotConnectedState();
				}
			}
		});
		/* observer for My Favorites */
		mGetMyFavoritesAPI.addObservers(new APIResponseListener() {

			// Same flow as the tag-search observer, but an empty first page also closes the
			// screen. An "error" entry is relayed as a FAVORITE_ERROR_TOAST message to handler,
			// which shows the text as a toast.
			@Override
			public void onSuccess(Map<String, Object> data) {
				if(data!=null){
					if(data.containsKey("success_posts")) {
						if(data.containsKey("empty")) {
							postDataAdapter.disableLoadMore();
							if(postDataAdapter.getCount() == 0) {
								Utils.showToastLong(mContext, "No Likes Posts found", false);
								finish();
							}
						}
						else {
							List<PublicPostItemDataModel> postItems= (ArrayList<PublicPostItemDataModel>) data.get("success_posts");
							postDataAdapter.updateModelData(postItems);
						}
					}
					else if(data.containsKey("error")) {
						Message msg = new Message();
						Bundle b = new Bundle();
						String message = (String)data.get("error");
						b.putCharSequence("message", message);
						msg.what = FAVORITE_ERROR_TOAST;
						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			}

			@Override
			public void onStart(Map<String, Object> data) {}
			@Override
			public void onError(Map<String, Object> data) {}
			@Override
			public void onFinish() {}
			@Override
			public void onConnectionFailure() {
				mGenericHandler.sendEmptyMessage(3);

			}
		});

		/* observer for My Replies */
		mGetUserRepliesAPI.addObservers(new APIResponseListener() {
			// Mirrors the favorites observer for the user's replies. An empty first page closes
			// the screen, and error text reuses the FAVORITE_ERROR_TOAST message code.
			@Override
			public void onSuccess(Map<String, Object> data) {
				if(data!=null){
					if(data.containsKey("success_posts")) {
						if(data.containsKey("empty")) {
							postDataAdapter.disableLoadMore();
							if(postDataAdapter.getCount() == 0) {
								Utils.showToastLong(mContext, "No Replies found", false);
								finish();
							}
						}
						else {
							List<PublicPostItemDataModel> postItems= (ArrayList<PublicPostItemDataModel>) data.get("success_posts");
							postDataAdapter.updateModelData(postItems);
						}
					}
					else if(data.containsKey("error")) {
						Message msg = new Message();
						Bundle b = new Bundle();
						String message = (String)data.get("error");
						b.putCharSequence("message", message);
						msg.what = FAVORITE_ERROR_TOAST;
						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			}

			@Override
			public void onStart(Map<String, Object> data) {}
			@Override
			public void onFinish() {}
			@Override
			public void onError(Map<String, Object> data) {}
			@Override
			public void onConnectionFailure() {
				mGenericHandler.sendEmptyMessage(3);
			}
		});

		// Groups and Members share the group adapter and differ only in the title and the mode
		// passed to the adapter.
		if(mDataType.equalsIgnoreCase("Groups") || mDataType.equalsIgnoreCase("Members")) {
			if(mDataType.equalsIgnoreCase("Groups"))
				((TextView)findViewById(R.id.activity_title)).setText(R.string.public_data_group_header);
			else
				((TextView)findViewById(R.id.activity_title)).setText(R.string.public_data_members_header);

			if(groupDataAdapter == null) {
				groupDataAdapter = new PublicDataGroupAdapter(mContext,mDataType);
			}
			mListView.setAdapter(groupDataAdapter);
		}
		else if(mDataType.equalsIgnoreCase("Posts")||mDataType.equalsIgnoreCase("my_favorites")
				||mDataType.equalsIgnoreCase("Replies")){

			if(mDataType.equalsIgnoreCase("my_favorites")){
				((TextView)findViewById(R.id.activity_title)).setText(R.string.my_favorites_like_list_header_title);}
			else if(mDataType.equalsIgnoreCase("Replies")){
				((TextView)findViewById(R.id.activity_title)).setText(R.string.my_replies_list_header_title);
			}else
				((TextView)findViewById(R.id.activity_title)).setText(mTag);


			if(postDataAdapter == null) {
				postDataAdapter = new PublicDataPostAdapter(mContext,mDataType,mGenericHandler);
			}
			// Long clicks reported by the adapter, with the row view and post id, go through the
			// same toggle logic as list long clicks.
			postDataAdapter.setOnItemLongClickListener(new OnPublicDataItemLongClickListener() {

				@Override
				public boolean onItemLongClickEvent(View view, long postId) {
					return onItemLongClickTrigger(view, postId);
				}
			});
			postDataAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {

				@Override
				public void onLoadMore(long timeStamp, int count) {
					// The paging key differs per mode: tag search and replies use the timestamp
					// supplied by the adapter, while favorites send the count as a string.
					if(mDataType.equalsIgnoreCase("Posts")) {
						mPublicDataAPI.getHashSearch(mTag, timeStamp);
					}else if (mDataType.equalsIgnoreCase("my_favorites")){
						mGetMyFavoritesAPI.getFavorites(count+"");
					}else if (mDataType.equalsIgnoreCase("Replies")){
						mGetUserRepliesAPI.getReplies(timeStamp+"");
					}
				}
			});
			mListView.setAdapter(postDataAdapter);
		}
	}



	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		// onCreate creates only one of the two adapters, so at most one is reset on resume.
		if(groupDataAdapter != null) {
			groupDataAdapter.reset();
		}
		else if(postDataAdapter != null) {
			postDataAdapter.reset();
		}
		super.onResume();
	}

	@Override
	public void setupView() {

	}

	@Override
	public String getCurrentScreen() {
		return null;
	}

/* Handler for Generic Message */
	Handler handler = new Handler()
	{
		// Reads the "message" text set by the favorites and replies observers; any exception while
		// building the toast is ignored.
		public final void handleMessage(Message msg) {
			switch(msg.what)
			{
			case FAVORITE_ERROR_TOAST:
				try{
					Bundle b = msg.getData();
					String message = (String) b.get("message");
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}catch(Exception e){}
			break;
			}
		}
	};

	/*
	 * OnItemLongClick will Toggle Options Menu visibility. When an Item is long clicked, we first check if this item was 'OptionsActive'.
	 * - If item is not already active, it will attempt to make VISIBLE the options VIEW for the item pressed. Also it will make any
	 *   previous VISIBLE options INVISIBLE. Thereby ensuring that only one options VIEW is visible at a time.
	 * - If item is already active, just make it INVISIBLE.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l)
	{
		// In group or member mode there is no post adapter, so the event is not consumed.
		if(postDataAdapter == null) return false;
		PublicPostItemDataModel itemClicked = (PublicPostItemDataModel)parent.getItemAtPosition(position);
		if(itemClicked != null)
		{
			long postId = Long.valueOf(itemClicked.getPostId());
			return onItemLongClickTrigger(view, postId);
		}
		return false;
	}
	
	/**
	 * Handles common options visibility both for LongClicks and Click of Options Button
	 */
	final boolean onItemLongClickTrigger(View commItem, long postId) {
		// The adapter holds the id of the post whose options view is open. Comparing it with the
		// clicked id decides between opening this one and closing it.
		long postIdOptionsActive = postDataAdapter.getOptionsActiveForPostId();
		View vOptionsMenu = commItem.findViewById(R.id.post_options);
		if(postIdOptionsActive != postId)
		{
			commItem.setBackgroundResource(R.drawable.backgrnd_alternate);
			postDataAdapter.setOptionsActiveForPostId(postId);
			postDataAdapter.toggleOptionsVisibility(vOptionsMenu, true);
			
			/*
			 * 1. Check for any other 'active options menu' items in visible list.
			 * 2. If found, then hide the Options Menu.
			 */
			int firstPos = mListView.getFirstVisiblePosition();
			int lastPos = mListView.getLastVisiblePosition();
			for(int iter = firstPos; iter<=lastPos; iter++)
			{
				PublicPostItemDataModel tmpItem = (PublicPostItemDataModel)mListView.getItemAtPosition(iter);
				if(tmpItem == null) continue;
				long tmpPostId = Long.valueOf(tmpItem.getPostId());
				if(postIdOptionsActive == tmpPostId)
				{
					// Child indexes start at the first visible position, so position 7 with
					// firstPos 5 maps to child 2.
					View tmp = mListView.getChildAt(iter - firstPos);
					View vTmpOptionsMenu = tmp.findViewById(R.id.post_options);
					if(vTmpOptionsMenu.getVisibility() == View.VISIBLE) {
						postDataAdapter.toggleOptionsVisibility(vTmpOptionsMenu, false);
						tmp.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}
					// The loop stops at the first row with the old id, even if that row's options
					// were already hidden.
					break;
				}
			}

		}
		else
		{
			// Long-clicking the active post again clears the stored id and hides its options.
			commItem.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			postDataAdapter.resetOptionsActiveForPostId();
			postDataAdapter.toggleOptionsVisibility(vOptionsMenu, false);
		}
		// Returns true in both branches, so the long click is always consumed.
		return true;
	}


}
