/*
 * Shows one emoticon pack: its name, description, cover image and a grid of its emoticons, with a
 * button to install or remove the pack. onCreate reads the pack id and installed flag from the
 * launching intent, attaches listeners to three API objects, and then asks the fetch API for the
 * pack's emoticons. The fetch success callback stores the URL list, pack info and emoticon size in
 * fields, and updateUI turns those fields into views and a grid adapter. The install and remove
 * buttons each call their own download-set API object, and that object's success callback swaps
 * which button is visible. The grid's column count comes from the screen width and a stored
 * resolution preference.
 */
package com.zalrebex.privatechat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.api.EmoticonsDownloadSetAPI;
import com.zalrebex.gupshup.api.EmoticonsFetchAPI;
import com.zalrebex.gupshup.sync.gson.EmotePackage;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.ui.BaseActivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

public class EmoticonSetPackDetails extends BaseActivity  {
	
	private final String TAG = "EmoticonSetPackDetails";
	private final String GA_TAG = "EmoticonPackDetails";
	/**
	 * Set in onCreate to the part of mSetId before the first underscore.
	 */
	private String mNameSpace = null;
	Context mContext;
	private String mSetId = null;
	private String mSetName = null;
	private String mSetDesc = null;
	private String mSetImage = null;
	private boolean mSetInstalled = false;
	private TextView mSetNameView;
	private TextView mSetDescView;
	private ImageView mSetImageView;
	private GridView mGridview;
	private Button mInstallButton;
	private Button mUninstallButton;
	private ImageAdapter mImgAdapter = null;
	private ImageLoader mImageLoader;
	private TextView mTitleHeader;
	/**
	 * These three fields are filled by the fetch success callback and read by updateUI and the
	 * adapter; emoteSize stays 0 unless the response gives "1" or "2".
	 */
	ArrayList<String> emoteURL = null;
	EmotePackage.EmotePackageInfo emoteInfo = null;
	int emoteSize = 0;
	/**
	 * Default column count, replaced in onCreate when an emoticon image size is known.
	 */
	int mColumns = 6;
	private EmoticonsFetchAPI mEmotFetchAPI = null;
	private EmoticonsDownloadSetAPI mEmoticonsDownloadSetAPI = null;
	/**
	 * This is a separate instance from mEmoticonsDownloadSetAPI, so install and remove results
	 * reach different listeners: one shows the uninstall button, the other shows the install
	 * button.
	 */
	private EmoticonsDownloadSetAPI mEmoticonsRemoveDownloadedSetAPI = null;
	/**
	 * Pixel edge of one emoticon cell, derived from the "res" preference in onCreate; 0 means no
	 * size is known.
	 */
	private int mEmoticonImageSize = 0;
	
	
 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;
		
	  	// Both extras are optional; without set_id, mSetId stays null and is still passed to the
	  	// fetch call and the trackers.
	  	Intent intent = getIntent();
		if (intent.hasExtra("set_id")) {
			mSetId = intent.getStringExtra("set_id");
			
		}
		
		if (intent.hasExtra("set_installed")) {
			mSetInstalled = intent.getBooleanExtra("set_installed", false);
		}
		
		mImageLoader = new ImageLoader(mContext);
		
		mEmotFetchAPI = new EmoticonsFetchAPI(mContext);
		mEmoticonsDownloadSetAPI = new EmoticonsDownloadSetAPI(mContext);
		mEmoticonsRemoveDownloadedSetAPI = new EmoticonsDownloadSetAPI(mContext);
		
		setContentView(R.layout.emoticon_set_pack_details);
		
		// The fetch listener acts only on a response that holds the emoticon list; the pack info
		// and size string are read from the same map.
		mEmotFetchAPI.addObservers(new com.zalrebex.gupshup.api.APIResponseListener() {
			
			@Override
			public void onSuccess(Map<String, Object> channelsMap) {
				if (channelsMap != null && channelsMap.containsKey("success_fetch_emote")) {

					emoteURL = (ArrayList<String>) channelsMap.get("success_fetch_emote");
					emoteInfo = (EmotePackage.EmotePackageInfo) channelsMap.get("success_set_info");
					
					// The size string is matched case-insensitively; any value other than "1" or
					// "2" leaves emoteSize unchanged.
					if(channelsMap.get("success_fetch_emote_size") != null){
					String size = (String) channelsMap.get("success_fetch_emote_size");
						
						if (size != null){
							if (size.equalsIgnoreCase("2")){
								emoteSize = 2;
							} else if (size.equalsIgnoreCase("1")){
								emoteSize = 1;
							}	
						}
					}

	    			// updateUI also ends the progress indicator, so a successful fetch hides it
	    			// here as well as in onFinish.
	    			updateUI();
					
				}

			}

			@Override
			public void onError(Map<String, Object> errorMap) {
				endProgress();
			}

			@Override
			public void onFinish() {
				endProgress();; // Let's hide.
			}

			@Override
			public void onConnectionFailure() {
				endProgress();
				showNoConnError();
			}

			@Override
			public void onStart(Map<String, Object> channelsMap) {
				startProgress();; // Let's show.
			}
		});
		
		// On success the install listener switches to the installed state on the UI thread
		// whatever the operation label is, and shows the toast only when the label is Install.
		mEmoticonsDownloadSetAPI.addObservers(new com.zalrebex.privatechat.api.APIResponseListener() {
			
			@Override
			public void onSuccess(Map<String, Object> channelsMap) {
				
				endProgress();
				if (channelsMap != null && channelsMap.containsKey("success_download_set")) {

					String name = "";
					String status = null;
					
					if (channelsMap.containsKey("success_download_set_name")) {
						name = (String) channelsMap.get("success_download_set_name");
					}
					
					if (channelsMap.containsKey("success_download_set_operation")) {
						status = (String) channelsMap.get("success_download_set_operation");
					}

					final String label = status;
					final String packName = name;
					
					try {
			    		runOnUiThread(new Runnable() {
			    			
			    			@Override
			    			public void run() {

								setInstalled();
								
								if( label != null && label.equalsIgnoreCase("Install")){
									Toast.makeText(mContext, packName + " pack downloading" , Toast.LENGTH_SHORT).show();
								}
			    			}
			    		});
			    	} catch (Exception e) {
			    		Log.e(TAG, "Error in updateUI : ", e);
			    	}
				}

			}

			@Override
			public void onError(Map<String, Object> errorMap) {
				endProgress();
			}

			@Override
			public void onFinish() {
				endProgress();; // Let's hide.
			}

			@Override
			public void onConnectionFailure() {
				endProgress();
				showNoConnError();
			}

			@Override
			public void onStart() {
				startProgress();; // Let's show.
			}
		});
		
		// Mirrors the install listener: any success with the download-set key shows the install
		// button again, and the toast appears only for the Uninstall label.
		mEmoticonsRemoveDownloadedSetAPI.addObservers(new com.zalrebex.privatechat.api.APIResponseListener() {
			
			@Override
			public void onSuccess(Map<String, Object> channelsMap) {
				
				endProgress();
				if (channelsMap != null && channelsMap.containsKey("success_download_set")) {

					String name = "";
					String status = null;

					if (channelsMap.containsKey("success_download_set_name")) {
						name = (String) channelsMap.get("success_download_set_name");
					}
					
					if (channelsMap.containsKey("success_download_set_operation")) {
						status = (String) channelsMap.get("success_download_set_operation");
					}

					final String label = status;
					final String packName = name;
					
					try {
			    		runOnUiThread(new Runnable() {
			    			@Override
			    			public void run() {
								setNotInstalled();
								
								if( label != null && label.equalsIgnoreCase("Uninstall")){
									Toast.makeText(mContext, packName + " pack removed" , Toast.LENGTH_SHORT).show();
								}
			    			}
			    		});
			    	} catch (Exception e) {
			    		Log.e(TAG, "Error in updateUI : ", e);
			    	}
				}

			}

			@Override
			public void onError(Map<String, Object> errorMap) {
				endProgress();
			}

			@Override
			public void onFinish() {
				endProgress();; // Let's hide.
			}

			@Override
			public void onConnectionFailure() {
				endProgress();
				showNoConnError();
			}

			@Override
			public void onStart() {
				startProgress();; // Let's show.
			}
		});
		
		// For example, an id of "abc_12" gives the namespace "abc"; an id without an underscore is
		// taken whole.
		if(mSetId != null){
			String temp[] = mSetId.split("_");
			if (temp[0] != null){
				mNameSpace = temp[0];
			}
		}
		
		if (mTitleHeader != null){
			mTitleHeader.setText("Pack Details");
		}
		
		// The buttons start in the state the caller reported, before any server response arrives.
		if(mSetInstalled){
			setInstalled();
		}else{
			setNotInstalled();
		}
		
		String res = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res");

		// hdpi gives 48, mdpi 32, ldpi 24, and any other non-empty value gives 64; a missing or
		// empty value gives 0.
		mEmoticonImageSize = (res != null && !res.isEmpty()) ?
				 ((res.equalsIgnoreCase("hdpi")) ? 48 : ((res.equalsIgnoreCase("mdpi")) ? 32 : (( res.equalsIgnoreCase("ldpi")) ? 24 : 64)))
						:0;
		
		if( Utils.populateDisplayMatrics(this) != null){						
			// Column count reserves 20px of width and 10px of spacing per cell. For example, 480px
			// wide at hdpi (48) gives (480 - 20) / 58 = 7 columns. When "res" is missing or empty
			// the size is 0, and the default column count is kept.
			if (mEmoticonImageSize > 0) {
				mColumns = ( Utils.metrics.widthPixels - 20 ) / (mEmoticonImageSize + 10);
			}
			mGridview.setNumColumns(mColumns);
		}

		// The results come back through the fetch listener registered above.
		mEmotFetchAPI.getEmoticonsBySet(mSetId);
	
	}
	
    @Override
    protected void onResume() {

		// Let's track screen view
		ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.EMOTICON_PACK_DETAILS, mSetId);
		
		// Rebuilds the views from whatever fetch data is already held; before the first response
		// the data fields are null, so only the column and progress steps run.
		updateUI();
		
    	super.onResume();
    }

	@Override
	public String getCurrentScreen() {
		return GA_TAG;
	}

    /**
     * Grid adapter over a list of emoticon image URLs; each cell is an ImageView filled through
     * the adapter's own ImageLoader.
     */
    public final class ImageAdapter extends BaseAdapter
    {
        private final ArrayList<String> emoteImgs;
        private final Context context;
    	private final ImageLoader imgLoader;
        
        public ImageAdapter(Context context, ArrayList<String> emoticonsUrls ) 
        {
            this.emoteImgs =  emoticonsUrls;
            this.context = context;
            imgLoader = new ImageLoader(mContext);
        }
        public int getCount() 
        {
            return emoteImgs.size();
        }
        /**
         * Returns null and 0 regardless of position; the grid's cells are built only through
         * getView.
         */
        public Object getItem(int position) 
        {
            return null;
        }
        public long getItemId(int position) 
        {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ImageView emoTicon;

            // Layout params are set only on new views, so a recycled view keeps the size it was
            // created with. A cell is mEmoticonImageSize square for size 1, twice that for size 2,
            // and wrap-content when the image size is 0; for any other emoteSize no params are set
            // here.
            if (convertView == null) 
            {  // if it's not recycled, initialize some attributes
                emoTicon = new ImageView(mContext);

				if( mEmoticonImageSize > 0 ) {

					if( emoteSize == 1 ) {
						emoTicon.setLayoutParams(new GridView.LayoutParams(mEmoticonImageSize, mEmoticonImageSize));
					}
					else if( emoteSize == 2 ) {
						emoTicon.setLayoutParams(new GridView.LayoutParams(mEmoticonImageSize * 2, mEmoticonImageSize * 2));
					}
				} else {
					emoTicon.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
				}

            }
            else
            {
                emoTicon = (ImageView) convertView;
            }
            // Loads the URL for this position on every call, so recycled views get the new image.
            imgLoader.DisplayImage( emoteImgs.get(position), emoTicon);
            return emoTicon;
        }
    }
   
	/**
	 * Passes mSetName, which stays null until updateUI has received the pack info.
	 */
	View.OnClickListener downloadClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Let's track.
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.EMOTICON_PACK_ADDED,
												mSetId);

			
			mEmoticonsDownloadSetAPI.emoticonsDownloadSet(mSetId, mSetName);

			
		}
	};
	
	/**
	 * Uses the remove API instance, so its result reaches the listener that shows the install
	 * button again.
	 */
	View.OnClickListener downloadRemoveClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Let's track.
			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.EMOTICON_PACK_REMOVED,
												mSetId);
			
			mEmoticonsRemoveDownloadedSetAPI.emoticonsRemoveDownloadedSet(mSetId, mSetName);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Looks up every view field this class uses; these lookups must happen before setInstalled,
	 * setNotInstalled or updateUI touch the views.
	 */
	@Override
	public void setupView() {
		
		mSetNameView = (TextView) findViewById(R.id.emoticon_set_pack_name);
		mSetDescView = (TextView) findViewById(R.id.emoticon_set_pack_desc);
		mSetImageView = (ImageView) findViewById(R.id.emoticon_set_pack_image);
		mGridview = (GridView) findViewById(R.id.emoticon_gridview);
		mInstallButton = (Button) findViewById(R.id.btn_download);
		mUninstallButton = (Button) findViewById(R.id.btn_downloaded);
		mTitleHeader = (TextView) findViewById(R.id.title);
	}

	/**
	 * Shows only the install button and binds it to the download listener; setInstalled does the
	 * reverse with the remove listener.
	 */
	void setNotInstalled(){
		
		mInstallButton.setVisibility(View.VISIBLE);
		mUninstallButton.setVisibility(View.GONE);
		mInstallButton.setOnClickListener(downloadClickListener);
	}

	void setInstalled(){
		mInstallButton.setVisibility(View.GONE);
		mUninstallButton.setVisibility(View.VISIBLE);
		mUninstallButton.setOnClickListener(downloadRemoveClickListener);
	}

    void updateUI(){
    	// Needs a non-empty list and the pack info; otherwise the labels, image and adapter are
    	// left as they are.
    	if (emoteURL != null && emoteInfo != null && !emoteURL.isEmpty()) {
    		mSetName = emoteInfo.getName() ;
    		mSetDesc = emoteInfo.getDescription() ;
    		mSetImage = emoteInfo.getImgUrl() ;


    		if (mSetName != null) {
    			mSetNameView.setText(mSetName);
    		}

    		if (mSetDesc != null) {
    			mSetDescView.setText(mSetDesc);
    		}

    		if (mSetImage != null) {
    			mImageLoader.DisplayImage(mSetImage, mSetImageView);
    		}

    		if(!emoteURL.isEmpty()){

    			// A new adapter is made on each call, so calls from onResume and from the fetch
    			// callback both rebind the grid.
    			mImgAdapter = new ImageAdapter(this, emoteURL);
                mGridview.setAdapter(mImgAdapter);
    		}
    	}
    	// Double-size emoticons use half the columns, rounding down, so 7 becomes 3. mColumns
    	// itself does not change, so repeated calls halve the same value each time.
    	if(emoteSize == 2){
    		mGridview.setNumColumns(mColumns / 2);
    	}
		
		// Let's hide progress.
		endProgress();
    }

	
	

}
