package com.zalrebex.replyall.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the photo and display name associated with a user name and caches them.
 * <p>
 * The base method you should call is {@link #loadPhoto(String, ImageView)} with a user name and an ImageView.
 * </p>
 */
public final class UserImageLoader {

	private final Context mContext;
	private Bitmap defaultPic = null;
	String logedUserName ="";
	ContentResolver cr = null;
	/**
	 * Holds the cached bitmaps for the user photos.
	 */
	private final static ConcurrentHashMap<String, BitmapHolder> mBitmapCache = new ConcurrentHashMap<String, BitmapHolder>();

	/**
	 * Holds the loaded photo and display name of a user.
	 */
	private static final class BitmapHolder {
		public String userName = "";
		public String strDisplayName = "";
		public int id = 0;
		/**
		 * Equals 2 once the photo and name have been loaded.
		 */
		int state;

		/**
		 * The loaded photo; null if there is none.
		 */
		Bitmap bitmapRef = null;

		/**
		 * @param user - The user to which this Bitmap is associated.
		 */
		public BitmapHolder(final String user) {
			userName = user;
			state = 0;
		}
	}


	/**
	 * Constructor.
	 * 
	 * @param context - The context.
	 * @param logedUseName - The name of the logged-in user.
	 */
	public UserImageLoader(final Context context, String logedUseName) {
		// default contact picture
		Drawable d = context.getResources().getDrawable(2130837576);
		// The default picture shown before, or instead of, a user's own photo.
		defaultPic = ((BitmapDrawable)d).getBitmap();
		mContext = context;
        cr = mContext.getContentResolver();
		logedUserName = logedUseName;
	}

	/**
	 * Loads the photo associated with the supplied user name into the supplied {@link ImageView}
	 * and the display name into the supplied {@link TextView}, using the cache when possible.
	 * 
	 * @param phoneNumber - The user name whose photo and name are loaded.
	 * 
	 * @param ivHolderPrivateChat - The {@link ImageView} for the photo.
	 * Null means don't do anything with this. 
	 * 
	 * @param tvUser - The {@link TextView} that receives the displayed string.  
	 * Null means don't do anything with this.
	 */
	public final void loadPhotoAndName(final String phoneNumber, final ImageView ivHolderPrivateChat, final TextView tvUser) {
		
		if(ivHolderPrivateChat!=null){
			// Set the default first so a reused view never keeps the previous user's photo.
			ivHolderPrivateChat.setImageBitmap(defaultPic);
		}
		if (phoneNumber == null || phoneNumber.equals("")) {
			return;
		}

		BitmapHolder bmpHolder = mBitmapCache.get(phoneNumber);

		// A loaded holder with a photo is shown at once.
		if(ivHolderPrivateChat!=null && bmpHolder!=null&&bmpHolder.state==2&&bmpHolder.bitmapRef!=null){
			
			ivHolderPrivateChat.setImageBitmap(bmpHolder.bitmapRef);//remove this and profile pic will not be seen on stream
			
		}
		else if(bmpHolder==null){
			// A new holder is cached before loading, in state 0.
			bmpHolder = new BitmapHolder(phoneNumber);
			mBitmapCache.put(phoneNumber, bmpHolder);
		}
		else if (ivHolderPrivateChat != null) {
			// Known user without a usable photo: keep the default.
			ivHolderPrivateChat.setImageBitmap(defaultPic);
		}

		/*
		 *  Load the photo and name unless that was already done.
		 */
		if (bmpHolder.state != 2) {
			
			// The logged-in user is labelled "Me", with a photo from the cached profile file if
			// one exists.
			if(logedUserName.equals(bmpHolder.userName)){
				bmpHolder.strDisplayName = "Me";
				File userPic = FileStore.getFileFromCache(mContext, "profilepic.jpg");
				if(userPic!=null){
					
					bmpHolder = cacheBitmap(BitmapFactory.decodeFile(userPic.getAbsolutePath()),bmpHolder);
				}
				else {
					bmpHolder = cacheBitmap(null, bmpHolder);
				}
			}
			else if(bmpHolder.userName.equals("GupShup")){
				
				bmpHolder = cacheBitmap(BitmapFactory.decodeResource(mContext.getResources(), 2130837540), bmpHolder);
			}
			else{
				bmpHolder = getContactId(bmpHolder);

	            // Id 0 means no contact matched. The holder is still marked loaded with no photo,
	            // so the lookup is not repeated.
	            if(bmpHolder.id==0) {
	                bmpHolder = cacheBitmap(null,bmpHolder);
	            } else {
					bmpHolder = cacheBitmap(bmpHolder, ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, bmpHolder.id));
	            }
			}

            if(ivHolderPrivateChat!=null && bmpHolder.state == 2 && bmpHolder.bitmapRef != null) {
        		ivHolderPrivateChat.setImageBitmap(bmpHolder.bitmapRef);
            }
		}

		if(tvUser!=null){
			// With no display name found, the phone number itself is shown.
			if(bmpHolder.strDisplayName.trim().equals("")){
				tvUser.setText(phoneNumber);
			}else{
				tvUser.setText(bmpHolder.strDisplayName.trim());
			}
			
		}
	}

	/**
	 * Easier to call than {@link #loadPhotoAndName(String,ImageView,TextView)}; no name is displayed.
	 * 
	 * @param phoneNumber - The user name whose photo is loaded.
	 * 
	 * @param ivHolderPrivateChat - The {@link ImageView} for the photo.
	 * Null means don't do anything with this. 
	 */
	public final void loadPhoto(final String phoneNumber, final ImageView ivHolderPrivateChat) {
		loadPhotoAndName(phoneNumber, ivHolderPrivateChat, null);
	}

	/**
	 * Reads the contact photo at the supplied uri into the holder and caches the holder.
	 *
	 * @param holder - The association the bitmap represents.
	 *
	 * @param uri - The contact uri.
	 *
	 * @return The holder used to cache this user.
	 */
	private BitmapHolder cacheBitmap(BitmapHolder holder, Uri uri) {
	    // The stream is null when the contact has no photo; the holder is still marked loaded
	    // below.
	    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
	    if (input != null) {
	    	try {
	            holder.bitmapRef = BitmapFactory.decodeStream(input);
	    	} catch(OutOfMemoryError oOM) {
	    		// the photo is left unset
	    	} finally {
	    		try {
	    			input.close();
	    		} catch (IOException e) {
	    			// nothing more to do
	    		}
	    	}
	     }

		// State 2 is set even when decoding failed or ran out of memory. The photo is not retried
		// until the user is removed or the cache cleared.
		holder.state = 2;
		mBitmapCache.put(holder.userName, holder);
		return holder;
	}

	/**
	 * Stores the supplied {@link Bitmap} in the holder and caches the holder.
	 *
	 * @param bitmap - the bitmap to cache.
	 *
	 * @param holder - The association the bitmap represents.
	 *
	 * @return The holder used to cache this user.
	 */
	private static BitmapHolder cacheBitmap(Bitmap bitmap, BitmapHolder holder) {
		holder.bitmapRef = bitmap;
		holder.state = 2;
		mBitmapCache.put(holder.userName, holder);
		return holder;
	}

	/**
	 * Clears the cache of all users.
	 */
	public static void destroy() {
		// Every user is looked up again on the next load.
		mBitmapCache.clear();
	}

	private BitmapHolder getContactId(BitmapHolder holder) {
		Cursor personCursor= null;
		String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
		final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Utils.getPhoneWithoutCountryCode(mContext,holder.userName));
		try {
			// The sort order string carries a trailing LIMIT 1, so at most one contact row comes
			// back.
			personCursor = cr.query(lookupUri, projection, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " LIMIT 1");

			if (personCursor != null && personCursor.getCount() > 0 && personCursor.moveToFirst()) {
				int id = personCursor.getInt(personCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
				holder.strDisplayName = personCursor.getString(personCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				holder.id = id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (personCursor != null) {
				personCursor.close();
			}
		}
		return holder;
	}

	/**
	 * Drops one user so the next load repeats the contact lookup and photo read.
	 */
	public static void remove(String username) {
		mBitmapCache.remove(username);
	}

}
