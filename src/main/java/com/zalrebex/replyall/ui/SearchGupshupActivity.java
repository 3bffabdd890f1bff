/*
 * Runs a group search screen: a text box and a go button start a search, and a list shows what the
 * adapter returns. The go button is enabled only while the box holds non-blank text. Both the
 * button and the keyboard's Go action log an analytics event and then call searchGupshup, which
 * checks connectivity, shows a wait dialog and hands the query to the adapter. Between onResume
 * and onPause a broadcast receiver is registered that refreshes the list; onPause unregisters it
 * and dismisses any open dialog.
 */
package com.zalrebex.replyall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.adapters.DiscoverAdapter;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.utils.Connectivity;

import java.util.ArrayList;

public class SearchGupshupActivity extends BaseActivity
{

	private final String TAG="SearchGupshupActivity";
	/**
	 * Screen name reported to analytics through getCurrentScreen.
	 */
	private final String GA_TAG = "ExploreSearch";
	
	EditText mEditText;
	Button goButton;
	ArrayList<String> joinedGroups = new ArrayList<String>();
	private DiscoverAdapter mAdapter;  
	private CustomDialogs mCustomDialogs;
	private ListView mListView;
	private Resources mResources;
	private TextView titleBar;
	Context mContext;
    /**
     * Set true in onResume and false in onPause, so onPause unregisters brUpdate only when it is
     * actually registered.
     */
    private boolean receiversRegistered = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		// The no-title feature is requested before setContentView, which Android requires for
		// window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discover_search);		
		
		mContext = this;
		mResources = mContext.getResources();
		titleBar = (TextView) findViewById(R.id.title_bar_text);
		mEditText = (EditText)findViewById(R.id.search_text_box_discover);
    	goButton = (Button)findViewById(R.id.search_button_discover);
    	mListView = (ListView) findViewById(R.id.search_list_view);
    	
    	// The box starts empty, so the button starts disabled until the text watcher sees
    	// non-blank input.
    	goButton.setEnabled(false);
    	
    	goButton.setOnClickListener(new View.OnClickListener()
    	{
			public final void onClick(View v)
			{
				ReplyAll.getTracker().trackEvent(mContext,GATracker.GAEvents.EXPLORE_SEARCH,CURRENT_SCREEN);
				searchGupshup();
			}
    	});
    	
    	mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
    	{
			
			public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only IME_ACTION_GO starts a search, and returning false leaves every action to
				// default handling as well.
				if(actionId == EditorInfo.IME_ACTION_GO)
				{
					ReplyAll.getTracker().trackEvent(mContext,GATracker.GAEvents.EXPLORE_SEARCH,CURRENT_SCREEN);
					searchGupshup();
				}
				
				return false;
				
			}
		});
    	
    	
    	mEditText.addTextChangedListener(new TextWatcher()
    	{
			
			public final void onTextChanged(CharSequence s, int start, int before, int count)
			{				
		
					// Text is trimmed first, so input of only spaces, such as "   ", keeps the
					// button disabled; afterTextChanged applies the same rule.
					if(mEditText.getText().toString().trim().length() > 0)
					{
						goButton.setEnabled(true);
					}
					else
					{
						goButton.setEnabled(false);
					}
				
				
			}
			
			
			public final void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			
			public final void afterTextChanged(Editable s)
			{				
				
					if(mEditText.getText().toString().trim().length() > 0)
					{
						goButton.setEnabled(true);
					}
					else
					{
						goButton.setEnabled(false);
					}
				
				
			}
		});
    	
    	mAdapter = new DiscoverAdapter(mContext);
    	mAdapter.keepOnAppending.set(false);
		mListView.setAdapter(mAdapter); 
		
		
		titleBar.setText(mResources.getString(R.string.str_question_search));
	}


	protected BroadcastReceiver brUpdate;


	@Override
	protected void onResume()
	{
	
		// A new receiver is built on each resume, and the refresh is posted through runOnUiThread
		// so the adapter is always notified on the UI thread.
		brUpdate = new BroadcastReceiver()
		{
			public final void onReceive(Context context, Intent intent)
			{
				runOnUiThread(new Runnable() 
				{ 
					public final void run() {
						mAdapter.notifyDataSetChanged();
					} 
					});
			}
		};
		this.registerReceiver(brUpdate, new IntentFilter("com.zalrebex.replyall.ui.event.update_ui_thread"));
		receiversRegistered = true;
		
		// Requested groups are cleared and the list redrawn every time the screen comes back to
		// the front.
		mAdapter.requestedGroups.clear();
		mAdapter.notifyDataSetChanged();
		super.onResume();
		
	}
	
	@Override
	protected void onPause()
	{
		
		 // Unregistering the broadcast receiver
        try {
        	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
        	// registered; that case is caught and logged below.
        	if(receiversRegistered)
        	{
        		if(brUpdate != null)
        		{	unregisterReceiver(brUpdate);  
					brUpdate = null;
        		}
				receiversRegistered = false;
        	}
  
        } catch (IllegalArgumentException ie) {
            Log.e(TAG, "Catched Exception - Broadcast Receiver may not be registered", ie);
        }
		
		// Dismissed here so the dialog is not left attached to a paused activity.
		if((mCustomDialogs != null) && mCustomDialogs.isShowing())
			mCustomDialogs.dismiss();	
		
		super.onPause();
		
	}
	
	
	
	
	/**
	 * This is the method to give users the ability to explore new gupshup groups<br>
	 * 
	 */
	protected final void searchGupshup()
	{
		
		// The button is disabled first; on the no-connection path it stays disabled until the text
		// changes again.
		goButton.setEnabled(false);		
		String temp;		
		temp = mEditText.getText().toString().trim();			
		
		if(!Connectivity.isConnected(mContext))
		{
			showNoConnError();
			return;
		}	

	
		// A dialog that is already showing is reused; a new one is made only when none exists or
		// the old one is closed.
		if(mCustomDialogs != null)
		{
			if(!mCustomDialogs.isShowing())
			{
				mCustomDialogs =  new CustomDialogs("Please wait","Please wait...",SearchGupshupActivity.this,false);
				mCustomDialogs.show();						
			}		
		}
		else
		{	
			mCustomDialogs =  new CustomDialogs("Please wait","Please wait...",SearchGupshupActivity.this,false);
			mCustomDialogs.show();	
		}		
	
		// Passes the trimmed query together with the dialog and the button to the adapter.
		mAdapter.getSearchData(temp, mCustomDialogs,goButton);
	
		// The adapter's item list is cleared right after the search request has been issued.
		mAdapter.lstDiscoverDataItems.clear();
	}
	public void onBackPressed()
	{
		
		super.onBackPressed();
		finish();
		
	}
	
	public final void setupView() {}


	@Override
	public final String getCurrentScreen()
	{
		return GA_TAG;
	}
}
