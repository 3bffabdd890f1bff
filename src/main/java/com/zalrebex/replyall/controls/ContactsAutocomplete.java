/*
 * Autocomplete field that suggests phone contacts from GupShupContactManager as the user types and
 * reports the chosen one as a Contact. Each constructor runs init, which builds a
 * ContactListAdapter over a first cursor and registers that adapter both as the drop-down adapter
 * and as the item click listener. Typing re-queries through runQueryOnBackgroundThread with the
 * trimmed text and the adapter's forUsers setting. A click reads the cursor row into a Contact and
 * passes it to the OnContactSelected listener, if one is set.
 */
package com.zalrebex.replyall.controls;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.GupShupContactManager.DISPLAY_USERS;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.contacts.Contact;

/*******
 * Custom Autocomplete Contacts Control
 *
 */
public class ContactsAutocomplete extends AutoCompleteTextView {

	ContactListAdapter adapter;
	GupShupContactManager gscm;
	/**
	 * User filter handed to the first query; init runs from the constructor before any setter can
	 * be called, so at that point it still holds its default null.
	 */
	DISPLAY_USERS forUsers;
	
	
	public ContactsAutocomplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ContactsAutocomplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ContactsAutocomplete(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		String tag = this.getTag() + "";
		
		gscm = new GupShupContactManager(context);
		
		// The first query has no filter text; later queries come from the adapter's
		// runQueryOnBackgroundThread.
		Cursor cur = gscm.getContactCursor(null, forUsers);
		adapter = new ContactListAdapter(context, cur, gscm, forUsers);
		setAdapter(adapter);
		
		if (this.getHint() == null || this.getHint().toString().equals("")) {
			this.setHint(context.getString(R.string.hint_name_and_phone));
		}
		
		setText("");
		super.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		// A threshold of 1 makes suggestions appear after the first typed character.
		this.setThreshold(1);
		// The adapter takes the clicks itself so it can turn the selected cursor row into a
		// Contact.
		this.setOnItemClickListener(adapter);
	}
	
	/***********
	 * Sets the listener called when the user selects one of the search results in the drop down.
	 * @param listener
	 */
	public final void setContactSelectedListener(OnContactSelected listener) {
		// The listener lives on the adapter; until this is called, clicks on suggestions are
		// ignored.
		adapter.setContactSelectedListener(listener);
	}
	
	/*********
	 * Set the filter as to what users to search for
	 * @param users
	 */
	public final void setForUsers(DISPLAY_USERS users) {
		// Only the adapter's filter changes, so the new value applies from the next typed query
		// while rows already shown stay as they are.
		if (this.adapter != null) {
			this.adapter.setForUsers(users);
		}
	}
	
	
	/*****************************************************************************************************
	 * 
	 * Adapter that queries contacts through the GupShup contact manager.
	 *
	 */
	public final static class ContactListAdapter extends CursorAdapter 
												implements AdapterView.OnItemClickListener, Filterable {

		protected OnContactSelected listener;
		String filterText = "";
		Context mContext = null;
		DISPLAY_USERS forUsers;
		
		GupShupContactManager gscm;
		
		
		public ContactListAdapter(Context context, Cursor c, GupShupContactManager gscm, DISPLAY_USERS forUsers) {
		    // The true flag asks the adapter to requery its cursor when the underlying content
		    // changes.
		    super(context, c, true);
		    this.mContext = context;
		    this.gscm = gscm;
		    this.forUsers = forUsers;
		  }
		  
		public final View newView (Context context, Cursor cursor, ViewGroup parent) {
		    LayoutInflater li = LayoutInflater.from(context);
		    View v = li.inflate(R.layout.gupshup_contactlist_cell, null);
		    final TextView txt = (TextView) v.findViewById(R.id.gupshup_contact_info);
		    // Both newView and bindView fill the cell, so a freshly inflated cell already shows
		    // its row's text.
		    String s = formmatText(cursor);
		    txt.setText(Html.fromHtml(s));
		    return v;
		}
		
		@Override
		public final void bindView(View v, Context context, Cursor cursor) {
			final TextView txt = (TextView) v.findViewById(R.id.gupshup_contact_info);
		    String s = formmatText(cursor);
		    txt.setText(Html.fromHtml(s));		  
		}
		
		/**
		 * Builds HTML with column 2 above column 0: a row with "Name" in column 2 and "555" in
		 * column 0 gives "Name<br>555", which Html.fromHtml shows on two lines.
		 */
		private static String formmatText(Cursor cursor) {
		    String x = cursor.getString(2);
		   
		    final String phone = cursor.getString(0);
		    x += "<br>" + phone;
		    return x;
		}
	  
		/**
		 * Returning an empty string means choosing a suggestion leaves the field blank instead of
		 * filling it with the row's text.
		 */
		@Override
		public final CharSequence convertToString( Cursor cur )
		{
			return "";
		}
		
		@Override
		public final Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		     // Run by the adapter's filter off the UI thread; a null constraint becomes the empty
		     // string and other text is trimmed, so " jo " is queried as "jo".
		     if (constraint == null){
		    	 filterText = "";
		     } else{
		    	 filterText = constraint.toString().trim();
		     }
		     return gscm.getContactCursor(filterText, forUsers);
		}
		
		
		@Override
	    public final void onItemClick(final AdapterView<?> parent, final View view, final int position,
	            final long id) {
	        
	        if (this.listener != null) {
				// CursorAdapter.getItem returns the adapter's cursor moved to this position, so
				// the row is read at once.
				Cursor cur = (Cursor) super.getItem( position );
		        if (cur != null) {
		        	this.listener.contactSelected(loadContact(cur));
		        }
	        }
	    }
		
		/**
		 * Reads columns 0 to 4 as number, phone ID, name, type code and image value; the type code
		 * is mapped to a string resource id for the phone type label.
		 */
		private final Contact loadContact(Cursor cur) {
			Contact current = new Contact(cur.getString(0));
			current.setPhoneID(cur.getInt(1));
			current.setName(cur.getString(2));
			current.setPhoneType(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(cur.getInt(3)));
			current.setImageResource(cur.getLong(4));
			
			
			// The phone ID in column 1 decides the user type: "app" when GupShupContactManager
			// reports an app user, otherwise "sms".
			boolean isAppUser = GupShupContactManager.isAppUser(mContext, cur.getInt(1));
			if (isAppUser) {
				current.setUserType("app");
			}else{
				current.setUserType("sms");
			}
			
	        current.toString();
	        		
			return current;
		}
		
		public final void setContactSelectedListener(OnContactSelected listener) {
			this.listener = listener;
		}
		
		/***
		 * Set the filter as to what users to search for
		 * @param users
		 */
		public final void setForUsers(DISPLAY_USERS users) {
			this.forUsers = users;
		}
		
	}//...end of ContactListAdapter

	
	/**
	 * Callback receiving the Contact built from the clicked row.
	 */
	public interface OnContactSelected {
		public void contactSelected(Contact contact);
	}
	

}
