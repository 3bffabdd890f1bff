/*
 * A popup window shows emoticon sets as header tabs, and the emoticons of the selected set in one
 * of two grids. The constructor calls showcustomEmoticonDialog, which sizes cells from a stored
 * density string, adds one header tab per distinct set row and clicks a tab to fill the first
 * grid. onClick dispatches on the clicked view's String tag. A set id loads that set's rows,
 * "plus_button" opens the showcase screen and "recent" shows recently used emoticons. Any other
 * tag is taken as a chosen emoticon id and is written into static fields of ChatActivity and
 * DummyChatActivity. dismiss clears those ids unless an emoticon was chosen.
 */
package com.zalrebex.replyall.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import com.lamerman.R;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.Emoticon;
import com.zalrebex.privatechat.ui.ChatActivity;
import com.zalrebex.privatechat.ui.DummyChatActivity;
import com.zalrebex.privatechat.ui.EmoticonShowcaseActivity;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsEmoticons;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The dialog is its own click listener for the header, the tabs and every grid tile, so onClick
 * must tell them apart by tag alone.
 */
public final class EmoticonDialog extends PopupWindow implements OnClickListener {

	private GridView mGridview;
	private GridView mGridview2;
	private LinearLayout mEmoticonHeaderLayout;
	private LinearLayout mLayoutRecentEmoticon;
	private Button mBtnAddEmoticonSets;
	private String TAG = "EmotDialog";
	private Context mContext = null;
	private Activity mActivity = null;
	private ArrayList<String> mSets;
	/**
	 * This flag is set only when an emoticon tile is clicked, and it never resets for this
	 * instance. dismiss reads it to decide whether the chosen id survives.
	 */
	private boolean isEmoteSelected = false;
	/**
	 * This cursor is currently read by the visible grid's adapter. onClick swaps it and closes the
	 * old one.
	 */
	private Cursor mCursor = null;
	/**
	 * The cell size includes padding on both sides. It stays 0 when no density string is
	 * available, and the adapters then fall back to wrap_content cells.
	 */
	private int mEmoticonImageSize = 0;
	private int mEmoticonImagePadding = 0;
	private LayoutInflater mInflater = null;
	private View rootView;

	public EmoticonDialog(Activity activity, Context context, View root, int width, int height) {
		// The popup is 20 pixels narrower than the given width and half the given height, for
		// example 720x1280 gives 700x640.
		super(root, width - 20, height / 2);
		mContext = context;
		mActivity = activity;
		this.rootView = root;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		showcustomEmoticonDialog();

		setTouchable(true);
		// Because the popup is not focusable, input focus stays in the underlying window while the
		// emoticons are shown.
		setFocusable(false);
		setOutsideTouchable(false);

		setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.imgbg_emoticon_dialog));
		// update() applies the touch, focus and background settings made above to the popup.
		update();
	}

	/**
	 * will show custom emoticon dialog with different layout
	 */
	private void showcustomEmoticonDialog() {

		mGridview = rootView.findViewById(R.id.gridview);
		mGridview2 = rootView.findViewById(R.id.gridview2);

		mEmoticonImageSize = 0;
		LayoutParams imageLayoutParams = null;

		String res = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res");

		// When the density key is missing, the display metrics are filled in here and res is
		// read again.
		if (res == null || TextUtils.isEmpty(res)) {
			Utils.populateDisplayMatrics(mActivity);
			res = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res");
		}

		// If the density string is still empty after the retry, the size stays 0 and
		// imageLayoutParams stays null.
		if (res != null && !TextUtils.isEmpty(res)) {
			// Each density maps to an icon edge plus padding. For example, "hdpi" gives padding
			// 12, a cell of 48+24=72 and a 48x48 image. Any unrecognised string gets the largest
			// cell, 64+32=96.
			if (res.equalsIgnoreCase("hdpi")) {
				mEmoticonImagePadding = 12;
				mEmoticonImageSize = 48 + (mEmoticonImagePadding + mEmoticonImagePadding);
				imageLayoutParams = new LayoutParams(48, 48);
			} else if (res.equalsIgnoreCase("mdpi")) {
				mEmoticonImagePadding = 8;
				mEmoticonImageSize = 32 + (mEmoticonImagePadding + mEmoticonImagePadding);
				imageLayoutParams = new LayoutParams(32, 32);
			} else if (res.equalsIgnoreCase("ldpi")) {
				mEmoticonImagePadding = 6;
				mEmoticonImageSize = 24 + (mEmoticonImagePadding + mEmoticonImagePadding);
				imageLayoutParams = new LayoutParams(24, 24);
			} else {
				mEmoticonImagePadding = 16;
				mEmoticonImageSize = 64 + (mEmoticonImagePadding + mEmoticonImagePadding);
				imageLayoutParams = new LayoutParams(64, 64);
			}
		}

		if (imageLayoutParams != null)
			imageLayoutParams.setMargins(10, 10, 10, 10);

		// The column count includes a 5-pixel gap per cell. For example, hdpi on a 720-pixel-wide
		// screen gives (720-20)/(72+5)=9 columns.
		int cols = (Utils.metrics.widthPixels - 20) / (mEmoticonImageSize + 5);
		mGridview.setNumColumns(cols);

		mEmoticonHeaderLayout = rootView.findViewById(R.id.emoticon_header_layout);
		mBtnAddEmoticonSets = rootView.findViewById(R.id.btn_add_emoticon);
		mBtnAddEmoticonSets.setTag("plus_button");
		mLayoutRecentEmoticon = rootView.findViewById(R.id.emot_header_recents);
		mLayoutRecentEmoticon.setTag("recent");

		ImageView recentImageView = rootView.findViewById(R.id.emot_header_recents_imgview);
		recentImageView.setLayoutParams(imageLayoutParams);

		// Each tab is one padding wider than it is tall, so hdpi gives 84x72.
		mLayoutRecentEmoticon
				.setLayoutParams(new LayoutParams(mEmoticonImageSize + mEmoticonImagePadding, mEmoticonImageSize));

		// Tabs appear in set_id order because this sort order is passed to the query.
		String colection = "set_id" + " COLLATE LOCALIZED ASC ";

		Cursor cursor = null;

		try {
			cursor = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_EMOTICON_SETS_INFO,
					new String[] { "set_id", "img", "namespace" }, null,
					null, colection);

			if (cursor != null && !cursor.isClosed()) {
				mSets = new ArrayList<String>();
				while (cursor.moveToNext()) {
					String set = cursor.getString(0);
					String img = cursor.getString(1);
					String ns = cursor.getString(2);

					// A set can occupy several rows, and only its first row makes a tab. mSets
					// also lets onClick recognise set tags later.
					if (!mSets.contains(set)) {
						mSets.add(set);
					} else {
						continue;
					}

					// The index is read before insertion, so each new tab is appended after the
					// children already in the header.
					int size = mEmoticonHeaderLayout.getChildCount();

					Cursor c = null;

					// The icon's emoticon id is built from the row's namespace and img columns,
					// and its image is looked up in the emoticons table.
					String id = "[:" + ns + ":" + img + ":]";

					try {
						c = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_EMOTICONS,
								new String[] { "base_64" },
								"emoticon_id" + " = '" + id + "'", null, null);

						if (c != null && !c.isClosed()) {
							while (c.moveToNext()) {
								String imageBase64 = c.getString(0);

								byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
								Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								LinearLayout headerChild = (LinearLayout) mInflater.inflate(R.layout.emoticon_child,
										null);
								headerChild
										.setLayoutParams(new LayoutParams(
												mEmoticonImageSize + mEmoticonImagePadding, mEmoticonImageSize));

								ImageView imgView = headerChild.findViewById(R.id.emoticon_child_imgView);

								imgView.setLayoutParams(imageLayoutParams);
								imgView.setImageBitmap(image);

								headerChild.setTag(set);
								headerChild.setOnClickListener(EmoticonDialog.this);
								mEmoticonHeaderLayout.addView(headerChild, size);

								// Only the first matching row becomes the tab icon, and the break
								// stops the loop there.
								break;
							}
						}

					} finally {
						// Closing in finally releases each per-set cursor even when decoding or
						// inflating throws.
						if (c != null && !c.isClosed())
							c.close();
					}

				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		mEmoticonHeaderLayout.setOnClickListener(this);
		mBtnAddEmoticonSets.setOnClickListener(this);
		mLayoutRecentEmoticon.setOnClickListener(this);

		// The shared recent-emoticon map is loaded lazily, only when it is empty.
		if (UtilsEmoticons.recentEmoticons.isEmpty()) {
			UtilsEmoticons.populateRecentEmoticons(mContext);
		}

		// by default recent emoticon gridview will be loaded
		int count = 0;
		// The first header child is clicked when recents exist. Otherwise the second child is
		// clicked if there are at least two children, and otherwise no grid is filled.
		if (UtilsEmoticons.recentEmoticons.size() > count && mEmoticonHeaderLayout.getChildCount() > count) {
			mEmoticonHeaderLayout.getChildAt(count).performClick();
		} else if (mEmoticonHeaderLayout.getChildCount() >= 2) {
			mEmoticonHeaderLayout.getChildAt(1).performClick();
		}

		// The content view is set only after all tabs and listeners are in place.
		setContentView(rootView);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			String tagName = (String) v.getTag();
			if (tagName != null) {
				// Set ids are checked before the fixed tags, so a set named "recent" or
				// "plus_button" would be treated as a set.
				if (mSets.contains(tagName)) {

					ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.EMOTICON_TAB_CHANGED, tagName);

					// mCursor is handed to the adapter, which owns it from then on. It is not
					// closed here because the grid keeps reading from it. When a tab click hands a
					// new cursor to an adapter, the previous one is closed; an unused new cursor is closed.
					Cursor previous = mCursor;
					boolean handed = false;
					mCursor = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_EMOTICONS, null,
							"sets" + " = '" + tagName + "'", null, null);

					// moveToNext places the cursor on the first row so that its "h" column can be
					// read. The adapter repositions the cursor itself for each tile.
					if (mCursor != null && !mCursor.isClosed() && mCursor.moveToNext()) {

						int h = Integer.parseInt(
								mCursor.getString(mCursor.getColumnIndex("h")));

						// An "h" of 1 uses the single-size grid and an "h" of 2 uses the
						// double-size grid. Any other value hands the cursor to no adapter, but
						// the tab still shows as pressed.
						if (h == 1) {
							mGridview.setAdapter(new ImageAdapter(mContext, mCursor, h));
							handed = true;
							mGridview.setVisibility(View.VISIBLE); // one
																	// block
							// emoticons are with id
							// gridview
							mGridview2.setVisibility(View.GONE);
						} else if (h == 2) {
							// Double-size cells halve the column count, so hdpi on a 720-pixel
							// screen gives 700/144=4 columns.
							int cols = (Utils.metrics.widthPixels - 20) / (mEmoticonImageSize * 2);
							mGridview2.setNumColumns(cols);

							mGridview2.setAdapter(new ImageAdapter(mContext, mCursor, h));
							handed = true;
							mGridview2.setVisibility(View.VISIBLE); // two
																	// block
							// emoticons are with id
							// gridview2
							mGridview.setVisibility(View.GONE);
						}
					}

					if (handed) {
						if (previous != null && !previous.isClosed())
							previous.close();
					} else {
						if (mCursor != null && !mCursor.isClosed())
							mCursor.close();
						mCursor = previous;
					}

					resetHeaderBackground();
					if (v instanceof LinearLayout)
						((LinearLayout) v).setBackgroundResource(R.drawable.emoticon_tab_middle_pressed);

				} else if (tagName.equalsIgnoreCase("plus_button")) {
					resetHeaderBackground();
					ChatActivity.emot_id = "";
					DummyChatActivity.emot_id = "";

					Intent i = new Intent(mContext, EmoticonShowcaseActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(i);

					// isEmoteSelected is false here, so dismiss also clears the emoticon ids.
					this.dismiss();

				} else if (tagName.equalsIgnoreCase("recent")) {
					resetHeaderBackground();
					if (v instanceof LinearLayout)
						((LinearLayout) v).setBackgroundResource(R.drawable.emoticon_tab_middle_pressed);

					ChatActivity.emot_id = "";
					DummyChatActivity.emot_id = "";
					// Only the first grid is hidden, because recents reuse the second grid.
					mGridview.setVisibility(View.GONE);

					ArrayList<Emoticon> arrList = getRecentEmots();

					if (!arrList.isEmpty()) {
						// The list shows the map's values in reverse iteration order.
						Collections.reverse(arrList);
						// Recent tiles are 1.5 cells wide, matching the size-3 branch of
						// ImageAdapterBase. For example, hdpi gives 108 pixels and 700/108=6
						// columns.
						int c = (int) (mEmoticonImageSize * 1.5);
						int cols = (Utils.metrics.widthPixels - 20) / c;
						mGridview2.setNumColumns(cols);

						mGridview2.setAdapter(new ImageAdapterBase(mContext, arrList));

						mGridview2.setVisibility(View.VISIBLE);
					} else {
						mGridview2.setVisibility(View.GONE);
					}

				} else {

					resetHeaderBackground();

					// Remaining tags come from the grid tiles, where bindView and getView store
					// the emoticon_id.
					String id = v.getTag().toString();
					// Setting this before dismiss keeps the ids written below from being cleared.
					isEmoteSelected = true;
					ChatActivity.emot_id = id;
					ChatActivity.hasEmoticons = true;
					ChatActivity.isEmoteSelected = true;
					DummyChatActivity.emot_id = id;
					DummyChatActivity.isEmoteSelected = true;

					// The lookup is used only to label the tracker event, and a missing entry
					// skips tracking.
					Emoticon em = UtilsEmoticons.emoticonsObjects.get(id);

					if (em != null) {
						ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.EMOTICON_TAPPED, em.getSmsRep());
					}

					this.dismiss();
				}
			}
		}
	}

	/**
	 * The values are copied into a new list, so reversing it in onClick leaves the shared map
	 * unchanged.
	 */
	private static ArrayList<Emoticon> getRecentEmots() {
		ArrayList<Emoticon> arList = new ArrayList<Emoticon>();

		for (Emoticon em : UtilsEmoticons.recentEmoticons.values()) {
			arList.add(em);
		}

		return arList;
	}

	/**
	 * Every LinearLayout header child is repainted with a flat color, which removes the pressed
	 * drawable from the previously selected tab.
	 */
	private void resetHeaderBackground() {
		int size = mEmoticonHeaderLayout.getChildCount();

		for (int i = 0; i < size; i++) {
			View v = mEmoticonHeaderLayout.getChildAt(i);

			if (v instanceof LinearLayout)
				((LinearLayout) v).setBackgroundColor(Color.parseColor("#E6D2BD"));
		}
	}

	/**
	 * This adapter is backed by the set's cursor and is created with autoRequery true. Its size
	 * value of 1 or 2 picks single or double cells.
	 */
	public final class ImageAdapter extends CursorAdapter {
		int size = 1;

		private LayoutInflater inflater = null;

		public ImageAdapter(Context context, Cursor c, int size) {
			super(context, c, true);

			this.size = size;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView imageview = view.findViewById(R.id.emoticon_child_imgView);
			String id = cursor.getString(cursor.getColumnIndex("emoticon_id"));
			String imageBase64 = cursor.getString(cursor.getColumnIndex("base_64"));

			byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
			Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			imageview.setImageBitmap(image);
			view.setTag(id);
			view.setBackgroundResource(R.drawable.border_emoticon_gridview);
			view.setOnClickListener(EmoticonDialog.this);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.emoticon_child, null);

			// Cells are 72 pixels (size 1) or 144 pixels (size 2) on hdpi. Any other size value
			// leaves the inflated view's params unset.
			if (mEmoticonImageSize > 0) {
				if (size == 1) {
					view.setLayoutParams(new GridView.LayoutParams(mEmoticonImageSize, mEmoticonImageSize));
				} else if (size == 2) {
					view.setLayoutParams(
							new GridView.LayoutParams(mEmoticonImageSize * 2, mEmoticonImageSize * 2));
				}
			} else {
				view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			bindView(view, context, cursor);

			return view;
		}
	}

	/**
	 * This adapter is backed by a list of recent emoticons. Its constructor fixes size at 3, so
	 * every tile uses the 1.5x branch.
	 */
	public final class ImageAdapterBase extends BaseAdapter {
		private ArrayList<Emoticon> emotes;
		Context context;
		int size = 1;
		private LayoutInflater inflater = null;

		public ImageAdapterBase(Context context, ArrayList emotes) {
			this.emotes = emotes;
			this.context = context;
			this.size = 3;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return emotes.size();
		}

		@Override
		public Object getItem(int position) {
			// Tile clicks reach onClick through each view's own listener, so this class never
			// reads these item values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;

			// Recycled views keep the layout params they got when inflated, and only the image,
			// tag and background are refreshed.
			if (convertView == null) {

				view = (LinearLayout) inflater.inflate(R.layout.emoticon_child, null);

				if (mEmoticonImageSize > 0) {
					if (size == 1) {
						view.setLayoutParams(new GridView.LayoutParams(mEmoticonImageSize, mEmoticonImageSize));
					} else if (size == 2) {
						view.setLayoutParams(
								new GridView.LayoutParams(mEmoticonImageSize * 2, mEmoticonImageSize * 2));
					} else if (size == 3) {
						int c = (int) (mEmoticonImageSize * 1.5);
						view.setLayoutParams(new GridView.LayoutParams(c, c));
					}
				} else {
					view.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}

			} else {
				view = (LinearLayout) convertView;
			}

			ImageView imageView = view.findViewById(R.id.emoticon_child_imgView);
			String id = emotes.get(position).getId();
			String imageBase64 = emotes.get(position).getSrc();
			byte[] decodedString = Base64.decode(imageBase64, Base64.DEFAULT);
			Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			imageView.setImageBitmap(image);
			view.setTag(id);
			view.setBackgroundResource(R.drawable.border_emoticon_gridview);
			view.setOnClickListener(EmoticonDialog.this);
			return view;
		}
	}

	@Override
	public void dismiss() {

		// If no emoticon was chosen, closing the popup by any path resets both activities' pending
		// emoticon id.
		if (!isEmoteSelected) {
			ChatActivity.emot_id = "";
			DummyChatActivity.emot_id = "";
		}

		super.dismiss();
	}

	// ------------------- Override Methods ----------------------
	@Override
	public void setOnDismissListener(android.widget.PopupWindow.OnDismissListener onDismissListener) {
		super.setOnDismissListener(onDismissListener);
	}

}
