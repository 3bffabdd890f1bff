package com.zalrebex.replyall.ui;

import android.view.View;
import android.widget.EditText;

import com.zalrebex.replyall.R;

/**
 * @class ClearSearchClickListener This clicklistener is used by the contact
 *        screens to clear the search text.
 * 
 */
final class ClearSearchClickListener implements View.OnClickListener {

	/**
	 * Observer activity of this click listener to access its member
	 * 
	 */
	final BaseContactsActivity mActivity;

	/**
	 * initalized with the Observer activity object
	 * 
	 * @param activity
	 */

	ClearSearchClickListener(BaseContactsActivity activity) {

		this.mActivity = activity;

	}

	/**
	 * click listener for clear button near searchbox. When this button events
	 * triggered filter in this search bar will be cleared.
	 */
	@Override
	public final void onClick(View v) {

		// Clearing the text fires the search TextWatcher, which re-runs the queries with an empty
		// filter and disables this button.
		final EditText searchText = (EditText) mActivity.findViewById(R.id.searchContacts);
		searchText.setText("");
	}
}
