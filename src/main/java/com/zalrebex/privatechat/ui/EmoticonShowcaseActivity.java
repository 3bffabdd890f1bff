/*
 * Shows a list of emoticon sets from a server and lets the user install or remove each set, or
 * open a set's detail screen. onCreate attaches listeners to three API objects. fetchAllSets runs
 * EmoticonSets, whose background call returns its result through the get-sets listener. That
 * listener stores the list in setStream and builds a new EmoticonShopAdapter on the UI thread.
 * Each row's button calls the download or remove API. Both of those success listeners call
 * fetchAllSets again, so the rows are rebuilt with the new installed state.
 */
package com.zalrebex.privatechat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.api.APIResponseListener;
import com.zalrebex.gupshup.api.EmoticonsDownloadSetAPI;
import com.zalrebex.gupshup.api.EmoticonsGetSetsAPI;
import com.zalrebex.gupshup.api.EmoticonsGetSetsAPI.EmoticonSetsStream;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker.GAEvents;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.ui.BaseActivity;
import com.zalrebex.replyall.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmoticonShowcaseActivity extends BaseActivity implements
		OnClickListener {
	private final String TAG = "EmoticonShowcaseActivity";
	private final String GA_TAG = "EmoticonShowcase";
	/**
	 * Static and filled from Configuration in onCreate; the submit button does nothing while it is
	 * null.
	 */
	static String URL_EMOTICON_UPLOAD;
	Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Shared list: the get-sets listener replaces it, and the adapter's getCount, getItem and
	 * getItemViewType read this field rather than their constructor argument.
	 */
	List<EmoticonSetsStream> setStream = null;
	ListView mListView;
	EmoticonShopAdapter adapter;
	private EmoticonsGetSetsAPI mEmotGetSetsAPI = null;
	private EmoticonsDownloadSetAPI mEmoticonsDownloadSetAPI = null;
	/**
	 * A second instance of the same API class, kept apart so remove results reach their own
	 * listener and show the "removed" toast instead of the "downloading" one.
	 */
	private EmoticonsDownloadSetAPI mEmoticonsRemoveDownloadedSetAPI = null;
	private EmoticonSets mEmotSet = null;
	private Button mBtnSubmitEmoticons;

	@Override
	public final void setupView() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emoticon_shopping);
		mContext = getApplicationContext();

		URL_EMOTICON_UPLOAD = Configuration.getGupShupSubmitEmoticonUrl();
		mBtnSubmitEmoticons = (Button) findViewById(R.id.btn_emoticon_upload_url);
		mListView = (ListView) findViewById(R.id.list);
		mImageLoader = new ImageLoader(getApplicationContext());
		mEmotGetSetsAPI = new EmoticonsGetSetsAPI(mContext);
		mEmoticonsDownloadSetAPI = new EmoticonsDownloadSetAPI(mContext);
		mEmoticonsRemoveDownloadedSetAPI = new EmoticonsDownloadSetAPI(mContext);
		TextView label = (TextView) findViewById(R.id.title_name);
		label.setText("Showcase");

		mBtnSubmitEmoticons.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (URL_EMOTICON_UPLOAD != null) {
   				ReplyAll.getTracker().trackEvent(mContext, GAEvents.EMOTICON_SUBMIT_CLICKED, null);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(URL_EMOTICON_UPLOAD));
					startActivity(browserIntent);
				}
			}
		});

		mEmotGetSetsAPI.addObservers(new APIResponseListener() {
			@Override
			public void onStart(Map<String, Object> resultMap) {
				// The spinner only shows on the first load; later refreshes leave the current list
				// visible.
				if (setStream == null) {
					startProgress();
				}
			}

			@Override
			public void onConnectionFailure() {
				endProgress();
				showNoConnError();
			}

			@Override
			public void onSuccess(Map<String, Object> result) {
				endProgress();
				if (result != null) {
					if (result.containsKey("success_get_sets")) {
						// Unchecked cast; the API is expected to put an ArrayList of
						// EmoticonSetsStream under this key.
						setStream = (ArrayList<EmoticonSetsStream>) result
								.get("success_get_sets");
						try {
							// The API may call back off the UI thread, and ListView may only be
							// touched on the UI thread. When already on the UI thread,
							// runOnUiThread runs the Runnable at once, so the catch also covers
							// errors from building the adapter.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter = new EmoticonShopAdapter(
											EmoticonShowcaseActivity.this,
											setStream);
									mListView.setAdapter(adapter);
								}
							});
						} catch (Exception e) {
							Log.e(TAG,
									"Error in updateUI of EmoticonShopActivity:mEmotGetSetsAPI: ",
									e);
						}
					}
				}
			}

			@Override
			public void onError(Map<String, Object> result) {
				endProgress();
			}

			@Override
			public void onFinish() {
				endProgress();
			}
		});

		mEmoticonsDownloadSetAPI.addObservers(new com.zalrebex.privatechat.api.APIResponseListener() {

			@Override
			public void onStart() {
				startProgress();
			}

			@Override
			public void onConnectionFailure() {
				endProgress();
				showNoConnError();
			}

			@Override
			public void onSuccess(Map<String, Object> result) {
				endProgress();

				final String set_name;
				final String operation;
				if (result != null) {
					if (result.containsKey("success_download_set")) {
						// A missing name falls back to "", so the toast reads " pack downloading".
						set_name = ((result
								.containsKey("success_download_set_name")) ? (String) result
								.get("success_download_set_name") : "");
						// A missing operation stays null, which skips the toast but still
						// refreshes the list.
						operation = ((result
								.containsKey("success_download_set_operation")) ? (String) result
								.get("success_download_set_operation") : null);

						try {
							runOnUiThread(new Runnable() {
								public void run() {
									// Refetching reloads every set's installed flag, so the row
									// button switches between download and remove.
									fetchAllSets();
									if (operation != null
											&& operation
													.equalsIgnoreCase("Install")) {
										Toast.makeText(mContext,
												set_name + " pack downloading",
												Toast.LENGTH_SHORT).show();

									}
								}
							});
						} catch (Exception e) {
							Log.e(TAG,
									"Error in EmoticonsRemoveDownloadedSetAPI: ",
									e);
						}
					}
				}
			}

			@Override
			public void onError(Map<String, Object> result) {
				endProgress();
			}

			@Override
			public void onFinish() {
				endProgress();
			}
		});

		mEmoticonsRemoveDownloadedSetAPI
				.addObservers(new com.zalrebex.privatechat.api.APIResponseListener() {

					@Override
					public void onStart() {
						startProgress();
					}

					@Override
					public void onConnectionFailure() {
						endProgress();
						showNoConnError();
					}

					@Override
					public void onSuccess(Map<String, Object> result) {
						endProgress();
						final String set_name;
						final String operation;
						if (result != null) {
							if (result.containsKey("success_download_set")) {
								set_name = ((result
										.containsKey("success_download_set_name")) ? (String) result
										.get("success_download_set_name") : "");
								operation = ((result
										.containsKey("success_download_set_operation")) ? (String) result
										.get("success_download_set_operation")
										: null);

								try {
									runOnUiThread(new Runnable() {
										public void run() {
											fetchAllSets();
											if (operation != null
													&& operation
															.equalsIgnoreCase("Uninstall")) {
												Toast.makeText(mContext,
														set_name
																+ " pack removed",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
								} catch (Exception e) {
									Log.e(TAG,
											"Error in EmoticonsRemoveDownloadedSetAPI: ",
											e);
								}
							}
						}
					}

					@Override
					public void onError(Map<String, Object> result) {
						endProgress();
					}

					@Override
					public void onFinish() {
						endProgress();
					}
				});
		fetchAllSets();

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		// Refreshes each time the screen returns, so changes made on the details screen show up in
		// the list.
		fetchAllSets();
		super.onResume();
	}

	/**
	 * An AsyncTask can be executed only once, so each refresh creates a new task.
	 */
	final void fetchAllSets() {
		mEmotSet = new EmoticonSets();
		// The single null argument is ignored by doInBackground.
		mEmotSet.execute((String) null);
	}

	final class EmoticonSets extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// The result does not come back through this task; it reaches the listener registered
			// on mEmotGetSetsAPI in onCreate.
			mEmotGetSetsAPI.emoticonsGetSets();
			return null;
		}

	}

	public final class EmoticonShopAdapter extends ArrayAdapter {
		Context context;
		private final int rowViewId;
		LayoutInflater mInflater;

		public EmoticonShopAdapter(Context context,
				List<EmoticonSetsStream> setStream) {
			super(context, R.layout.emot_set_item, setStream);
			this.context = context;
			rowViewId = R.layout.emot_set_item;
			mInflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public int getCount() {
			return setStream == null ? 0 : setStream.size();
		}

		// A position just past the last set is given its own, ignored view type
		@Override
		public int getItemViewType(int position) {
			return position == setStream.size() ? IGNORE_ITEM_VIEW_TYPE
					: super.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			// One extra type is reserved for IGNORE_ITEM_VIEW_TYPE, so the count includes it.
			return super.getViewTypeCount() + 1;
		}

		@Override
		public EmoticonSetsStream getItem(int position) {
			// Reads the activity's current setStream, which can differ from the list passed to the
			// constructor after a refresh.
			return setStream.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				// Inflates without a parent, so the row's own layout parameters are not applied.
				view = mInflater.inflate(rowViewId, null);
			} else {
				view = convertView;
			}

			EmoticonSetsStream set_item = getItem(position);

			ImageView setImage = (ImageView) view
					.findViewById(R.id.list_image_emot);
			mImageLoader.DisplayImage(set_item.getSetUrl(), setImage);
			final String setName = set_item.getSetName();
			TextView pack_name = (TextView) view.findViewById(R.id.pack_name);
			pack_name.setText(setName);

			TextView pack_description = (TextView) view
					.findViewById(R.id.pack_description);
			pack_description.setText(set_item.getSetDesc());

			final String setId = set_item.getSetId();
			// The flag is captured per row and decides both the button and the extra passed to the
			// details screen.
			final boolean setInstalled = set_item.getSetInstalled();

			final OnClickListener set_click = new OnClickListener() {
				public void onClick(View view) {
					startProgress();
					String set_identifier = "Download Clicked " + setId;
					ReplyAll.getTracker().trackEvent(mContext,
							GAEvents.EMOTICON_PACK_ADDED, setId);
					mEmoticonsDownloadSetAPI.emoticonsDownloadSet(setId,setName);

				}
			};

			final OnClickListener remove_set = new OnClickListener() {
				public void onClick(View view) {
					startProgress();
					String set_identifier = "Download RemoveClicked " + setId;
					ReplyAll.getTracker().trackEvent(mContext,
							GAEvents.EMOTICON_PACK_REMOVED, setId);
					mEmoticonsRemoveDownloadedSetAPI
							.emoticonsRemoveDownloadedSet(setId,setName);
				}
			};

			Button downloadButton = (Button) view
					.findViewById(R.id.btn_download);

			// Both branches set a background and a listener, so a recycled view never keeps the
			// previous row's action.
			if (!setInstalled) {
				downloadButton.setBackgroundResource(R.drawable.download);
				downloadButton.setOnClickListener(set_click);

			} else {
				downloadButton.setBackgroundResource(R.drawable.download_remove);
				downloadButton.setOnClickListener(remove_set);
			}

			OnClickListener action_clicked = new OnClickListener() {

				@Override
				public void onClick(View v) {
					String set_identifier = "Row Clicked " + setId;
					Intent mIntent = new Intent(context,
							EmoticonSetPackDetails.class);
					mIntent.putExtra("set_id", setId);
					mIntent.putExtra("set_installed", setInstalled);
					// SINGLE_TOP reuses the details screen if it is already on top instead of
					// stacking another copy.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(mIntent);
				}
			};

			view.setOnClickListener(action_clicked);
			pack_name.setOnClickListener(action_clicked);
			return view;

		}
	}

	@Override
	public final String getCurrentScreen() {
		// Returns GA_TAG as the screen name.
		return GA_TAG;
	}

}
