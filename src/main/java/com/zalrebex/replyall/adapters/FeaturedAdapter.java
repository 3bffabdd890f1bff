/*
 * Shows a list of discover groups, each row with a name, message, member count, icon and a join
 * checkbox. The constructor asks the DiscoverAPI for data with arguments 0 and 5 and registers a
 * listener. Each item in a successful response is appended to lstDiscoverDataItems, and its group
 * name and id are added to joinedGroups and joinedGroupsId. getView binds rows from that list, and
 * the checkbox adds or removes the row's entries in the two joined lists, which stay public for
 * other code to read.
 */
package com.zalrebex.replyall.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.DiscoverAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.obj.dataitem.DiscoverDataItem;
import com.zalrebex.replyall.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FeaturedAdapter extends ArrayAdapter{

	 private int rowViewId = R.layout.ra_discover_row;
	 private FeaturedAdapter self;
	 /**
	  * getCount and getItem read this list rather than ArrayAdapter's own storage, so rows come
	  * only from items appended by the response listener.
	  */
	 public List<DiscoverDataItem> lstDiscoverDataItems = new ArrayList();
	 private DiscoverAPI mDiscoverAPI;
	 private Resources mResources;
	 /**
	  * Kept in step with joinedGroupsId: every fetched item adds its name and id, so each fetched
	  * group starts out joined and its row is drawn checked.
	  */
	 public ArrayList<String> joinedGroups;
	 public ArrayList<String> joinedGroupsId; 
	 private Context mContext;
	 private ImageLoader imageLoader;
	 
	 private String titleErrorNoConn;
	 private String errorNoConn;
	 private String joinDesc;
	 private String strNext;
	 private Button mBtnSkip;
	 private LayoutInflater mInflater;
	 private TextView mTvDiscoverDesc;
	 
	 Handler mHandler = new Handler() {
	        public void handleMessage(Message msg) {
	        	int flag = msg.arg1;
	        }
    };
    
    public final Object getItem(int position) {
        return getDiscoverItem(position);
    }
    
    /**
     * The context must be an Activity because it is cast for the layout inflater and for
     * findViewById; any other context throws ClassCastException here.
     */
    public FeaturedAdapter(Context context) {
        super(context, R.layout.ra_discover_row);

        this.mContext = context;
        self = this;
        imageLoader = new ImageLoader(mContext);
        
        mResources = context.getResources();
        mInflater = ((Activity) mContext).getLayoutInflater();
		
        joinedGroups =  new ArrayList<String>();
        joinedGroupsId =  new ArrayList<String>();
        
        mDiscoverAPI = new DiscoverAPI(mContext);
		
		mDiscoverAPI.getDiscoverData(0, 5);
		
		mDiscoverAPI.addObservers(new APIResponseListener() {

			// Acts only on a map whose "success" value is a non-empty list: each item is appended,
			// both joined lists grow, and notifyDataSetChanged redraws. A null map, a missing key
			// or an empty list leaves everything unchanged, and the other callbacks do nothing.
			public void onSuccess(Map<String, Object> hmResponse){
				if(hmResponse!=null){
			    	if(hmResponse.containsKey("success")){
			    		
			    		
			    		List<DiscoverDataItem> discoverItems= (ArrayList<DiscoverDataItem>)hmResponse.get("success");
			    		String log = "discoverItems: "+discoverItems.size();
			    		
			    		if(discoverItems!=null&&discoverItems.size()>0){
			    	    	for(DiscoverDataItem d: discoverItems){
			    	    		lstDiscoverDataItems.add(d);
			    	    		
			    	    		joinedGroups.add(d.getGroup());
			    	    		joinedGroupsId.add(String.valueOf(d.getGrpId()));
			    	    		
			    	    	}
			    	    	notifyDataSetChanged();	  
			    		}
			    	}
				}
		    }
			
			public void onStart(Map<String, Object> hmRequest) {
				
			}
			public void onError(Map<String, Object> hmError) {
				
			}
			public void onFinish() {
				
			}
			
			public void onConnectionFailure() {
				
			}
		});
		
		
		errorNoConn = mResources.getString(R.string.dialog_error_no_conn);
		titleErrorNoConn = mResources.getString(R.string.dialog_title_error_no_conn);
		joinDesc  = mResources.getString(R.string.ra_join_description);
		strNext   = mResources.getString(R.string.ra_next);
		// findViewById on the activity returns null when these ids are not in its current content
		// view.
		mBtnSkip = (Button) ((Activity) mContext).findViewById(R.id.ra_discoverscreen_continue);
		mTvDiscoverDesc = (TextView) ((Activity) mContext).findViewById(R.id.ra_discover_intro_desc);
    }
    
	@Override
	public final int getCount() {
		return lstDiscoverDataItems == null ? 0 : lstDiscoverDataItems.size();
	}

	private DiscoverDataItem getDiscoverItem(int position) {
		return lstDiscoverDataItems.get(position);
	}
	
	public final View getView(int position, View newView, ViewGroup parent) {

		View row = newView;

		if (row == null)
			row = mInflater.inflate(rowViewId, null);

		// The position must be below the list size, or get throws IndexOutOfBoundsException.
		DiscoverDataItem discoverData = getDiscoverItem(position);
		final String groupName = discoverData.getGroup();
		final String groupId = String.valueOf(discoverData.getGrpId());

		final TextView tv = (TextView) row.findViewById(R.id.ra_discover_row_text);
		tv.setText(groupName);
		
		TextView desc = (TextView) row.findViewById(R.id.ra_discover_row_text2);	
		desc.setText(discoverData.getMessage());

		TextView tvMemberCount = (TextView) row.findViewById(R.id.ra_discover_row_members);
		// The singular label is used only for exactly 1; 0 and 2 both take the plural, for example
		// "2 " plus ra_members_plural.
		if(discoverData.getMemberCount()==1)
			tvMemberCount.setText(discoverData.getMemberCount()+" "+mContext.getString(R.string.ra_members));
		else
			tvMemberCount.setText(discoverData.getMemberCount()+" "+mContext.getString(R.string.ra_members_plural));
	
		ImageView imgView = (ImageView) row.findViewById(R.id.ra_discover_row_icon);
		imageLoader.DisplayImage(discoverData.getImage(), imgView);
		
		final CheckBox btnJoin = (CheckBox) row.findViewById(R.id.ra_discover_row_join_btn);
		// The check state is set on every bind because a recycled row still carries the previous
		// row's state.
		if(joinedGroupsId.contains(groupId))
			btnJoin.setChecked(true);
		else
			btnJoin.setChecked(false);
		// A new listener is set on each bind, closing over this row's name and id. The CheckBox
		// toggles before onClick runs, so isChecked gives the new state: unchecking removes one
		// copy of the name and id, and checking appends them again at the end of both lists.
		btnJoin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(!btnJoin.isChecked()){
					
					String log ="removing :"+groupName;
					joinedGroups.remove(groupName);
					joinedGroupsId.remove(groupId);
					btnJoin.setChecked(false);
				}
				if(btnJoin.isChecked()){
					
					String log ="adding :"+groupName;
					joinedGroups.add(groupName);
					joinedGroupsId.add(groupId);
					btnJoin.setChecked(true);
				}
					
			}
		});
		
		
		return row;
	}
	
}
