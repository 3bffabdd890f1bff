package com.zalrebex.replyall.utils;

import android.database.Cursor;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import com.zalrebex.gupshup.api.GroupsGetStreamAPI;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.adapters.ActivityStreamAdapter;
import com.zalrebex.replyall.adapters.PublicGroupStreamAdapter;
import com.zalrebex.replyall.adapters.PublicStreamAdapter;
import com.zalrebex.replyall.obj.dataitem.PrivateDataItem;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;

/**
 * Slides the options menus of the stream rows in and out from the right, and closes the menu a row
 * still shows once another row's menu has been opened.
 */
public final class Animations {

	private static final long OPTIONS_DURATION = 250;

	/**
	 * Shows the view sliding in from the right, or slides it out and then hides it. The listener is
	 * told of the animation as it runs.
	 */
	public static void toggleOptionsVisibility(final View view, final boolean show,
			final AnimationListener listener) {
		Animation animation;
		if (show) {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			view.setVisibility(View.VISIBLE);
		} else {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
		}
		animation.setDuration(OPTIONS_DURATION);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
				listener.onAnimationStart(a);
			}

			@Override
			public void onAnimationRepeat(Animation a) {
				listener.onAnimationRepeat(a);
			}

			@Override
			public void onAnimationEnd(Animation a) {
				if (!show) {
					view.setVisibility(View.GONE);
				}
				listener.onAnimationEnd(a);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Closes the options menu of the shown activity row of the public post postId or of the private
	 * chat privateGrpId.
	 */
	public static void hideVisibleOptionsMenu(ListView listView, ActivityStreamAdapter adapter,
			long postId, String privateGrpId) {
		int first = listView.getFirstVisiblePosition();
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object item = listView.getItemAtPosition(first + i);
			View row = listView.getChildAt(i);
			View menu = null;
			if (item instanceof PublicDataItem && ((PublicDataItem) item).getPostId() == postId) {
				menu = row.findViewById(R.id.public_activity_row_options);
			} else if (item instanceof PrivateDataItem
					&& ((PrivateDataItem) item).getGroupId().equals(privateGrpId)) {
				menu = row.findViewById(R.id.myListViewOptionsMenu);
			}
			if (menu != null && menu.getVisibility() == View.VISIBLE) {
				row.setBackgroundColor(row.getResources().getColor(android.R.color.transparent));
				adapter.toggleOptionsVisibility(menu, false);
			}
		}
	}

	/**
	 * Closes the options menu of the shown public stream row of the post postId.
	 */
	public static void hideVisibleOptionsMenu(ListView listView, PublicStreamAdapter adapter,
			long postId) {
		int first = listView.getFirstVisiblePosition();
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object item = listView.getItemAtPosition(first + i);
			if (item instanceof Cursor) {
				Cursor cursor = (Cursor) item;
				if (cursor.getLong(cursor.getColumnIndex("post_id")) == postId) {
					View row = listView.getChildAt(i);
					View menu = row.findViewById(R.id.ll_options_menu);
					if (menu != null && menu.getVisibility() == View.VISIBLE) {
						row.setBackgroundColor(row.getResources().getColor(android.R.color.transparent));
						adapter.toggleOptionsVisibility(menu, false);
					}
				}
			}
		}
	}

	/**
	 * Closes the options menu of the shown group stream row of the post postId.
	 */
	public static void hideVisibleOptionsMenu(ListView listView, PublicGroupStreamAdapter adapter,
			long postId) {
		int first = listView.getFirstVisiblePosition();
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object item = listView.getItemAtPosition(first + i);
			if (item instanceof GroupsGetStreamAPI.GroupPostStream
					&& ((GroupsGetStreamAPI.GroupPostStream) item).getMsgId() == postId) {
				View row = listView.getChildAt(i);
				View menu = row.findViewById(R.id.options_menu);
				if (menu != null && menu.getVisibility() == View.VISIBLE) {
					row.setBackgroundColor(row.getResources().getColor(android.R.color.transparent));
					adapter.toggleOptionsVisibility(menu, false);
				}
			}
		}
	}
}
