/*
 * Holds a contact's phone number with a validity flag, built from either synced data or a
 * validation call. validateContactPhone first asks the app's contacts provider whether the
 * contact's phone row is marked synced and, if so, takes the number and validity from the synced
 * record. Otherwise it falls back to validatePhone, which runs the phone validation API and, when
 * that gives nothing, wraps the raw number as invalid. checkIfSynced reads the provider's sync
 * column for the contact's phone id.
 */
package com.zalrebex.replyall.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zalrebex.gupshup.api.PhoneValidationAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.replyall.contacts.Contact;

/**
 * This class encapsulates the contact phone number.
 */
public final class UserPhone {

	private int countryCode;
	private String cnPhone; 
	private boolean isValid;
	
	public UserPhone() {
		this.countryCode = -1;
	}

	public final String getCnPhone() {
		return cnPhone;
	}

	public final void setCnPhone(String cn_phone) {
		this.cnPhone = cn_phone;
	}

	public final boolean isValid() {
		return isValid;
	}

	public final void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	/**
	 * Returns null only when the contact is null; otherwise it returns a UserPhone, flagged
	 * invalid when neither path produced a valid number.
	 */
	public static UserPhone validateContactPhone(Context context, Contact c) {
		
		if(c!=null) {
			long phoneId = c.getPhoneID();
			String phone = c.getPhone();
			
			UserPhone usrPhone = null;
		
			// Both the sync flag and a positive id are required; a built record whose getPhoneId()
			// is -1 is treated as not found and drops to the validation fallback.
			if(UserPhone.checkIfSynced(context, phoneId) && phoneId > 0) {
				SyncedPhone syncedPhone = SyncedPhone.buildFromPhoneId(context, phoneId);
				if(syncedPhone != null && syncedPhone.getPhoneId() != -1) {
					usrPhone = new UserPhone();
					boolean isValid = syncedPhone.isValid();
					// A synced number counts as valid only if it is also mobile, so a valid
					// landline ends up with isValid false.
					isValid = isValid && syncedPhone.isMobile();
					usrPhone.isValid = isValid; 
					usrPhone.cnPhone = syncedPhone.getCnPhone();
				}
			} 
			
			if (usrPhone == null) {
				usrPhone = validatePhone(context, phone);
				if(usrPhone == null) {
					usrPhone = new UserPhone();
					usrPhone.cnPhone = phone;
					usrPhone.isValid = false;
				}
			}
			
			return usrPhone;
		}
		return null;
	}
	
	/**
	 * Utils to validate if the phone is valid phone number.
	 * @param context
	 * @param phone
	 * @param countryCode
	 * @return
	 */
	public static UserPhone validatePhone(Context context, String phone, String countryCode)
	{
		// The two-argument overload reaches here with countryCode null.
		PhoneValidationAPI phoneValidation = new PhoneValidationAPI(context);
		phoneValidation.setCountryCode(countryCode);
		UserPhone usrPhone = phoneValidation.validatePhone(phone);
		// When the API gives no result, the raw input is kept as cnPhone and flagged invalid, so
		// callers of this method never receive null.
		if(usrPhone == null) {
			usrPhone = new UserPhone();
			usrPhone.cnPhone = phone;
			usrPhone.isValid = false;
		}
		return usrPhone;
	}
	
	public static UserPhone validatePhone(Context context, String phone)
	{
		return validatePhone(context, phone, null);
	}		

	/**
	 * Returns true only when the first provider row for this phone_id has a nonzero sync column;
	 * no row, a null cursor or any exception gives false.
	 */
	private static boolean checkIfSynced(Context context, long phoneID) {
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, null, 
					"phone_id = ?",  new String[]{Long.toString(phoneID)}, null);
				if(cur != null && cur.moveToFirst()){
					int syncColIndex = cur.getColumnIndex("sync");
					return (cur.getInt(syncColIndex) != 0);
				}
		} catch (Exception e) {
			Log.e("UserPhone", "UserPhone :: checkIfSynced : phoneID  "+phoneID, e);
		}
		finally {
			// Closing in finally releases the cursor on the early return inside the try as well as
			// on the exception path.
			if (cur != null)
				cur.close();
		}
		
		return false;
	}
}
