/*
 * Presents a fixed menu of ten account and app destinations and opens the matching screen when a
 * row is tapped. onCreate builds the labels from string resources, wraps them in the inner adapter
 * and attaches it to the list bound in setupView. onItemClick then maps the row position to a
 * target activity or helper. Because dispatch uses the position rather than the label text, the
 * order of the label array must match the switch cases. A context menu request also opens a saved
 * chat text file from external storage when that file exists.
 */
package com.zalrebex.replyall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lamerman.R;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UtilsActivity;

import java.io.File;

public class MoreActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	
	private final String GA_TAG = "MoreHome";
	
	private Context mContext;

	@Override
	public void onCreate(Bundle icicle)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		setContentView(R.layout.more_activity);
		mContext = this;

	    Resources res = getResources();

		// Order here fixes which case in onItemClick each row triggers; inserting or reordering a
		// label shifts every later action.
		String[] list_data= {res.getString(R.string.my_profile),res.getString(R.string.my_favorites),res.getString(R.string.my_replies),res.getString(R.string.my_members),res.getString(R.string.my_reply_all),res.getString(R.string.contacts),res.getString(R.string.settings),res.getString(R.string.tell_friend),res.getString(R.string.tour),res.getString(R.string.about)};
		// mListView comes from setupView and must already be bound here.
		mAdapter=new SettingsFrontScreenActivityAdapeter( this, list_data );
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		
		// Path is built under the external storage root; when the file is absent no activity is
		// started.
		File ReplydataFile = new File(Environment.getExternalStorageDirectory()+"/gupshup/" + "gupshupchat"+ ".txt");
		if(ReplydataFile.exists())
		{
			newIntent.setDataAndType(Uri.fromFile(ReplydataFile), "text/plain");
			startActivity(newIntent);
		}
		
	}
	
    private ListView mListView;
    private SettingsFrontScreenActivityAdapeter mAdapter;
    
    public final void setupView() {
        mListView = (ListView) findViewById(android.R.id.list);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The label is used only by the default-case toast.
		String key = mAdapter.getItem(position).toString();
		switch(position) {
		
		case 0:{
			// Opens the user's own group from the saved group name and id; the long id becomes a
			// string by concatenation with an empty string.
			String mGroup = SharedPrefrencesUtils.getStringSharedPreferences(mContext,"group");
			long mGroupId = SharedPrefrencesUtils.getLongSharedPreferences(mContext,"group_id");
			
			UtilsActivity.openPublicGroupActivity(this, "" + mGroupId, mGroup, 1);
			break;
		}
		
		case 1:{
			
			// Cases 1 to 4 open the same data screen and differ only in the data_type extra;
			// FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the top of the stack instead
			// of adding another.
			final Intent myFavIntent=new Intent(this,PublicDataActivity.class);
			myFavIntent.putExtra("data_type", "my_favorites");
			myFavIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(myFavIntent);
	        
	        break;
		}
		case 2:{
			final Intent myReplyIntent=new Intent(this,PublicDataActivity.class);
			myReplyIntent.putExtra("data_type", "Replies");
			myReplyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(myReplyIntent);
	        
	        break;
		}
		case 3:{
			final Intent myMembersIntent=new Intent(this,PublicDataActivity.class);
			myMembersIntent.putExtra("data_type", "Members");
			myMembersIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(myMembersIntent);
	        
	        break;
		}
		case 4:{
			final Intent myGroupsIntent=new Intent(this,PublicDataActivity.class);
			myGroupsIntent.putExtra("data_type", "Groups");
			myGroupsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(myGroupsIntent);
	        
	        break;
		}
		case 5:{
			final Intent contactsIntent=new Intent(this,ContactsActivity.class);
			startActivity(contactsIntent);
			break;
		}
		case 6:
		      UtilsActivity.openSettings(this);
			break;
		case 7:
			UtilsActivity.openTellAFriend(this);
			break;
		case 8:
			final Intent tourIntent = new Intent(this, TourActivity.class);
			tourIntent.putExtra("Registration", false);
			startActivity(tourIntent);
			break;
		case 9:
			final Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
	    // Shows the row label and position for any position without its own case.
	    default:
			Toast.makeText(mContext, "key is :"+key+" poistion is :"+position, Toast.LENGTH_SHORT).show();
	      
	    
	    
	}

	}


	
	@Override
	public final String getCurrentScreen() {
		return GA_TAG;
	}



	/**
	 * Array adapter that renders each menu label with the custom_activities_item layout.
	 */
	final class SettingsFrontScreenActivityAdapeter extends ArrayAdapter<String>
{
	public final Activity context;
	public final String[] topics;
	
	public SettingsFrontScreenActivityAdapeter(Activity context, String[] topics)
	{
		super(context,R.layout.custom_activities_item,topics);
		this.context = context;
		this.topics = topics;
	}
	
	/**
	 * Builds each row by inflating the item layout and setting its text view to topics[position],
	 * so position must stay within the label array.
	 */
	public final View getView(int position,View convertView,ViewGroup parent)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.custom_activities_item,null, true);
		TextView value = (TextView) rowView.findViewById(R.id.activities_custom_item_text);
		
		value.setText(topics[ position ]);
		return rowView;
	}
}



}
