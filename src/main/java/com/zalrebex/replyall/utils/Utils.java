/*
 * Static helpers shared across the app: user and device metadata, phone-string normalisation and
 * name substitution, relative time labels, input checks, unit conversion, dialogs and toasts,
 * account sync status and contact-table updates. Several helpers keep state in static fields:
 * getDeviceID caches its id in computedDeviceId and in shared preferences, showDialog keeps one
 * dialog open at a time through dialog, and populateDisplayMatrics fills metrics once. Phone
 * numbers move between forms such as "91-98765" and "+9198765"; phoneCSVToList,
 * replaceInvitedPhonesWithNames, correctPhone and updateDbWithNewContact each turn the dash form
 * into the plus form by dropping the dash and prefixing "+".
 */
package com.zalrebex.replyall.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalrebex.gupshup.api.GupShupAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.privatechat.ui.CountryCodeDataManager;
import com.zalrebex.replyall.ContactsCache;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactsList;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.controls.CustomToast;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public final class Utils {
	
	private static String TAG = "Utils";
	/**
	 * Holds the toast last built by showToastLong; each call replaces it.
	 */
	private static Toast currentToast = null;
	/**
	 * Filled by the first populateDisplayMatrics call and returned unchanged afterwards; public,
	 * so other code can read it directly.
	 */
	public static DisplayMetrics metrics = null;
	/**
	 * Non-null while a dialog opened by showDialog is showing; its dismiss listener resets it so
	 * the next call can show a new one.
	 */
	private static CustomDialogs dialog = null;
	/**
	 * Device id cached for the life of the process by getDeviceID.
	 */
	static String computedDeviceId = null;
	
	public Utils() {

		}
		
	/**
	 * Returns "0" when the package lookup throws; otherwise the manifest versionName.
	 */
	public static String getBuildVersion(Context context) {
		String versionName = "0";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Collects user, token and device details into a JSON object.
	 * 
	 * @param context
	 *            : application context.
	 * @return metadata json
	 */
	public static JSONObject getUserMetadata(Context context) {
		JSONObject metadata = new JSONObject();
		// Any exception while filling fields is swallowed, so the returned object holds whatever
		// keys were added before the failure.
		try {
			metadata.put("env", context.getString(R.string.env));
			
			// user phoneNo
			String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences( 
					context,	"account_username");
			metadata.put("phone", loggedUserName);
			
			// device Id
			metadata.put("deviceId", Utils.getDeviceID(context));
			
			// device token
			String registrationId = SharedPrefrencesUtils.getStringSharedPreferences( 
					context, "google_registration_token");
			metadata.put("deviceToken", registrationId);
			
			// registration timestamp
			long regTimestamp = SharedPrefrencesUtils.getLongSharedPreferences( 
					context, "reg_timestamp");
			// Only a positive stored timestamp is added; 0 leaves the key out.
			if(regTimestamp > 0) {
				metadata.put("regTimestamp", new Date(regTimestamp));
			}
			
			// verification code
			String verifCode = SharedPrefrencesUtils.getStringSharedPreferences( 
					context, "verify_code");
			if(verifCode != null && verifCode.length() > 0 ) {
				metadata.put("verifCode", verifCode);
			}
			
			// build time
			String buildTime = Utils.getBuildTime(context);
			if(buildTime != null && buildTime.length() > 0 ) {
				metadata.put("buildTime", buildTime);
			}
			
			// Auth Token
			String gupshupToken = SharedPrefrencesUtils.getStringSharedPreferences( 
					context, "token");
			if(gupshupToken != null && gupshupToken.length() > 0 ) {
				metadata.put("gupshupToken", gupshupToken);
				// The expiry is read and added only when a non-empty token is present.
				long tokenExpiry = SharedPrefrencesUtils.getLongSharedPreferences( 
						context, "token_expiry");
				metadata.put("gupshupTokenExpiry", new Date(tokenExpiry));
			}
			
			// device related info
			metadata.put("Build.MODEL", android.os.Build.MODEL + "");
			metadata.put("Build.VERSION.SDK_INT", android.os.Build.VERSION.SDK_INT );
			metadata.put("Build.VERSION.SDK", android.os.Build.VERSION.SDK);
			metadata.put("Build.VERSION.RELEASE", android.os.Build.VERSION.RELEASE);
			metadata.put("Build.VERSION.CODENAME", android.os.Build.VERSION.CODENAME);
			metadata.put("Build.HARDWARE", android.os.Build.HARDWARE );
			metadata.put("Build.BRAND", android.os.Build.BRAND);
			metadata.put("Build.DEVICE", android.os.Build.DEVICE);
			metadata.put("Build.DISPLAY", android.os.Build.DISPLAY);
			metadata.put("Build.PRODUCT", android.os.Build.PRODUCT);
			metadata.put("Build.MANUFACTURER", android.os.Build.MANUFACTURER);
		
		}
		catch(Exception e) {
		}
		return metadata;
	}
	
	/**
	 * Used to phone CSV into List
	 * 
	 * @param string phone csv
	 * @return List<String> : arrPhones.
	 */
	public static List<String> phoneCSVToList(String phones)
	{
		// Every "[" and "]" is stripped, so "[91-98765,1-555]" splits the same as
		// "91-98765,1-555"; phones must be non-null.
		if(phones.contains("[")) {
			phones = phones.replace("[", "");
		}
		
		if(phones.contains("]")) {
			phones = phones.replace("]", "");
		}
		
		// Surrounding spaces are not trimmed, so "a, b" yields " b"; trailing empty pieces from a
		// final comma are dropped by split.
		String[] phoneArr = phones.split(",");//This is the array of invited people
		List<String> arrPhones = new ArrayList<String>();
		
		for(String phone:phoneArr)
		{	
			// Dash-form entries become "+" plus digits, e.g. "91-98765" -> "+9198765" and "1-555"
			// -> "+1555"; entries without a dash are kept as they are.
			if(phone.contains("-")) {
				phone = phone.replace("-", "");
				phone = "+" + phone;
			}
			arrPhones.add(phone);
		}
		return arrPhones;
	}

	/**
	 * Calculate age based on dob
	 * @param dobCalenderObj
	 * @return
	 */
	public static int calcAge(Calendar dobCalenderObj)
	{
		// Starts from the difference in calendar years and subtracts one when this year's birthday
		// has not come yet: a birth year 34 years back whose month and day fall later in the year
		// than today gives 33.
		Calendar today = new GregorianCalendar();
		int age = today.get(Calendar.YEAR) - dobCalenderObj.get(Calendar.YEAR);
		if ( dobCalenderObj.get(Calendar.MONTH) > today.get(Calendar.MONTH) || (dobCalenderObj.get(Calendar.MONTH) == today.get(Calendar.MONTH) && dobCalenderObj.get(Calendar.DATE) > today.get(Calendar.DATE)))
		{
		    age--;
		}
		return age;
	}
    
   
	/**
	 * This function replaces the invited phones string (which is in below format)
	 * "[<countrycode><phones>,<countrycode><phones>,..,]"
	 * with a comma separated list of names, or of phones where no name is known.
	 * @param context
	 * @param text
	 * @return
	 */
	public static String replaceInvitedPhonesWithNames(Context context, String text)
	{
		Pattern pattern;
        Matcher matcher;
        
        String strToReplace = null;
        
        // Greedy: spans from the first "[" to the last "]" in the text, and the character before
        // that "]" must not be "]", so at least one character is needed between the brackets and
        // "[]" alone does not match.
        pattern = Pattern.compile("\\[(.*)[^\\]]\\]");
        matcher = pattern.matcher(text);
		if (matcher.find()){
			strToReplace = matcher.group();
		}
		
		if(strToReplace != null && strToReplace.length() > 0) {
			String originalStr = new String(strToReplace);
			// Drops the enclosing brackets; originalStr keeps them so the whole bracketed span,
			// brackets included, is replaced below.
			strToReplace = strToReplace.substring(1, strToReplace.length() -1);
			String[] arrStr= strToReplace.split(",");
			StringBuilder sbResult = new StringBuilder();
			
			for(String str : arrStr) {
				
				// Same dash-to-plus conversion as phoneCSVToList, giving the form the contacts
				// cache is looked up with.
				if(str.contains("-")) {
		    		str = str.replace("-", "");
					str = "+" + str;
				}
				
				// A missing cache entry or a blank display name falls back to the number itself.
				ContactDataItem cdi = ContactsCache.getContactDataItem(context, str);
				if(cdi != null) {
					String name = cdi.getDisplayName();
					if (name!= null && name.trim().length() > 0) {
						sbResult.append(name);
						sbResult.append(", ");
					}
					else
					{
						sbResult.append(str);
						sbResult.append(", ");
					}
				} else {
					sbResult.append(str);
					sbResult.append(", ");
				}
			}
			// delete last comma
			if(sbResult.length() > 1) {
				// Every entry appended ", ", so the last two characters are removed: "Ann, +1555,
				// " becomes "Ann, +1555".
				sbResult.deleteCharAt(sbResult.length() -2);
				sbResult.deleteCharAt(sbResult.length() -1);
			}
			
			// String.replace swaps every occurrence of the bracketed span for the joined names.
			text = text.replace(originalStr, sbResult.toString());
		}
		return text;
	}
	/**
	 * Converts the selected contacts list to comma separated string.
	 * 
	 * @param lst
	 * @return string having comma separated list of strings
	 */
	public static String listToCSV(List<String> lst) {
		// Null in gives null out; an empty list gives ""; elements are joined with bare commas, so
		// ["a","b"] gives "a,b" and a null element appears as "null".
		if(lst== null) return null;
		
		int cntLst = lst.size();
		StringBuilder sb = new StringBuilder();
		
		if(cntLst > 0) {
			sb.append(lst.get(0));
			for(int i=1; i<cntLst; i++) {
				sb.append(",");
				sb.append(lst.get(i));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Same joining as listToCSV but with any delimiter; an empty iterable gives "".
	 */
	private static String join(Iterable<? extends CharSequence> s, String delimiter) {
	    Iterator<? extends CharSequence> iter = s.iterator();
	    if (!iter.hasNext()) return "";
	    StringBuilder buffer = new StringBuilder(iter.next());
	    while (iter.hasNext()) buffer.append(delimiter).append(iter.next());
	    return buffer.toString();
	}

	
	/**
	 * A null list does nothing; a single contact goes to UtilsUI.addBubble with no summary dialog
	 * here; with several, each non-empty string addBubble returns is collected and one dialog
	 * reports them all.
	 */
	public static void processAddedMembers(Context context, ContactsList selectedContacts, ArrayList<Contact> arr, String opName) {
		if(arr != null ) {
			if(arr.size() == 1) {
				UtilsUI.addBubble(context, selectedContacts, arr.get(0), opName);
			} else {
				List<String> invalidNos = new ArrayList<String>();
				for(Contact c : arr) {
					String invalidCheck = UtilsUI.addBubble(context, selectedContacts, c , opName);
					if(invalidCheck != null && invalidCheck.length() > 0) {
						invalidNos.add(invalidCheck);
					}
				}
				int cntInvalidNos = invalidNos.size();
				if(cntInvalidNos > 0) {
					String message = null;
					if(cntInvalidNos == 1) {
						message = String.format(context.getString(R.string.invalid_contact_alert_msg_single)
								, invalidNos, opName);
					} else {
						// Two or more entries are joined with ", " before going into the plural
						// message, with opName as the second format argument.
						String invalidStr = join(invalidNos, ", ");					
						message = String.format(context.getString(R.string.invalid_contact_alert_msg)
								, invalidStr, opName);
					}
					
					// Built and shown directly rather than through showDialog, so it does not
					// touch the shared dialog field.
					CustomDialogs customDialogs = new CustomDialogs(context.getString(R.string.invalid_contact_alert_title)
		 					 , message , context);
					customDialogs.show();
				}
			}
		}
	}
	
	/**
	 * Retrieve the contact display name
	 * 
	 * @param lookupPhone
	 * @return ContactDataItem
	 */
	public static ContactDataItem findContact(Context mContext, String lookupPhone) {
		return ContactsCache.getContactDataItem(mContext, lookupPhone);
	}
	
	/**
	 * Returns true when a refresh was due and GupShupAPI.getToken was called; the result does not
	 * depend on what getToken returns.
	 */
	public static boolean tokenCheck(Context context) {
		if(SharedPrefrencesUtils.shouldRefreshToken(context)) {
			GupShupAPI.getToken(context);
			return true;
		}
		return false;
	}
	
	 /**
	  * Produces lines such as "[Foo] [bar] Error-msg" at error level or "[Foo] [bar] msg" at info
	  * level, both under the tag "ReplyAll".
	  */
	 public static void logString(String className, String functionName, boolean isError, String desc){
		 if(isError){
			 Log.e("ReplyAll", "["+className+"] ["+functionName+"] "+"Error-"+desc);
		 }else{
			 Log.i("ReplyAll", "["+className+"] ["+functionName+"] "+ desc);
		 }	 
	 }
	
	 /**
	 * This function displays long custom toast
	 * @param mContext
	 * @param msg
	 * @param isSuccess
	 */
	public static void showToastLong(Context mContext, String msg, boolean isSuccess) {

		// Any failure building or showing the toast, including BadTokenException, is ignored, so a
		// failed toast is silent.
		try {
			
			currentToast = CustomToast.getCustomToast(mContext, msg, isSuccess);
			
			currentToast.show();
			
		} catch (WindowManager.BadTokenException e) {
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * converts time to stream time locale.
	 * @param timestamp
	 * @return
	 */
	public static String formatTimeForStream(long timestamp) {
		long currTimestamp = System.currentTimeMillis();
		// Integer division truncates to whole minutes: a timestamp 119 seconds old gives 1 and
		// reads "a min ago", while any future timestamp gives zero or less and reads "just now".
		long timeDiff = (currTimestamp - timestamp)/1000/60; // in minutes
		String label = null;
		if(timeDiff < 1) {
			label = "just now";
		} else if(timeDiff < 2) {
			label = "a min ago";
		} else if(timeDiff < 60) {
			label = timeDiff + " mins ago";
		} else if(timeDiff <  1440) { // within 24 hours
			Date itemDate = new Date(timestamp);
			Date currDate = new Date(currTimestamp);
			if (itemDate.getDate() == currDate.getDate()) {
				label = (String)DateFormat.format("h:mm aa", itemDate);
			} else {
				label = (String)DateFormat.format("dd MMM", itemDate);
			}
				
		} else {
			Date itemDate = new Date(timestamp);
			Date currDate = new Date(currTimestamp);
			// Older than a day: the two-digit year is added only when it differs from the current
			// year.
			if (!(itemDate.getYear() == currDate.getYear())) { // not the same year(2013, 2014)
				label = (String)DateFormat.format("dd MMM yy", new Date(timestamp));
			} else {
				label = (String)DateFormat.format("dd MMM", new Date(timestamp));
			}
		}
		return label;
	}
	
	/**
	 * converts time to chat screen time locale.
	 * @param timestamp
	 * @return
	 */
	public static String formatTimeForChatScreen(long timestamp) {
		// Same minute buckets as formatTimeForStream; from an hour on, the same calendar day shows
		// only the time, other days add day and month, and the year too when it differs.
		long currTimestamp = System.currentTimeMillis();
		long timeDiff = (currTimestamp - timestamp)/1000/60; // in minutes
		String label = null;
		if(timeDiff < 1) {
			label = "just now";
		} else if(timeDiff < 2) {
			label = "a min ago";
		} else if(timeDiff < 60) {
			label = timeDiff + " mins ago";
		} else {
			Date itemDate = new Date(timestamp);
			Date currDate = new Date(currTimestamp);
			if (itemDate.getDate() == currDate.getDate() && itemDate.getMonth() == currDate.getMonth()
					&& itemDate.getYear() == currDate.getYear()) {
				label = (String)DateFormat.format("h:mm aa", itemDate);
			} else {
				if (!(itemDate.getYear() == currDate.getYear())) {// if not same year, display year
					label = (String)DateFormat.format("dd MMM yy h:mm aa", itemDate);
				} 
				else { 
					label = (String)DateFormat.format("dd MMM h:mm aa", itemDate);
				}
			}
		}
		return label;
	}
	
	/**
	 * Requires a letter first and, when longer than one character, a letter or digit last with
	 * letters, digits or underscores between: "a" and "a_1" pass; "_a", "a_", "1a" and "" fail.
	 */
	public static boolean verifyAlphaNumericUnderscore(String userName) {
		// begin contains alphabet and should contain alphanumeric with underscore, end contains alphanumeric
		String pattern = "^[a-zA-Z](?:[a-zA-Z0-9_]*[a-zA-Z0-9])?$";
		
		return Pattern.compile(pattern).matcher(userName).matches();	  
	}
	 
	public static String getDeviceID(Context mContext) {
		// check in shared pref
		String deviceId = SharedPrefrencesUtils.getStringSharedPreferences(
				mContext, "device_id");
		// A non-empty stored id wins and refreshes the cache; otherwise a cached value is reused;
		// only when both are absent is a new id built and saved, so the id stays stable across
		// restarts.
		if (deviceId != null && deviceId.length() > 0) {
			computedDeviceId = deviceId;
		} else if (computedDeviceId == null) {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

			// 15 digit IMEI no, requires READ_PHONE_STATE permission
			final String m_szImei = tm.getDeviceId();
			// Each term adds the last digit of a Build field's length, e.g. a 7-character MODEL
			// adds "7", so the string is "35" plus 13 digits.
			final String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
					+ (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
					+ (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
					+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
					+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10); // 13
																				// digits
			final String m_szAndroidID = Settings.Secure.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Combine above; its MD5 below gives a 32 character id
			String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID;

			MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
			// get md5 bytes
			byte p_md5Data[] = m.digest();
			// create a hex string
			String fullMd5 = "";
			// Each digest byte becomes two hex digits, padded with a leading 0 when below 0x10
			// (0x0A gives "0a"), so the 16 MD5 bytes give 32 characters before upper-casing.
			for (int i = 0; i < p_md5Data.length; i++) {
				int b = (0xFF & p_md5Data[i]);
				// if it is a single digit, make sure it have 0 in front
				// (proper padding)
				if (b <= 0xF)
					fullMd5 += "0";
				// add number to string
				fullMd5 += Integer.toHexString(b);
			}
			computedDeviceId = fullMd5.toUpperCase();
			// Saved so later calls and later processes return the same id through the preferences
			// branch above.
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
					mContext, "device_id", computedDeviceId);
		}
		return computedDeviceId;
	 }
	 
	 /**
	     * check email address
	     * @param email
	     * @return
	     */
	 public static boolean isValidEmailAddress(String email) {
		 // Anything over 45 characters is rejected before the regex runs; email must be non-null.
		 if(email.length() > 45) {
			 return false;
		 } else {
		 	String emailRegEx = "[A-Za-z0-9][\\.\\w]*+@([\\w]+\\.)+[A-Za-z]{2,4}$";
		 	boolean result = Pattern.compile(emailRegEx, Pattern.CASE_INSENSITIVE).matcher(email).matches();
		 	return result;
		 }
	}
		

	/**
	 * Validate whether the field input is numeric.
	 * @param strNum
	 * @return
	 */
	public static boolean isNumeric(String strNum) {
		// One or more ASCII digits only: "", "-1" and "1.5" return false.
		String numRegEx = "^[0-9][0-9]*$";
		boolean result = Pattern.compile(numRegEx, Pattern.CASE_INSENSITIVE).matcher(strNum).matches();
		return result;
	}

	
	/**
	 * Uses the time stored on the classes.dex entry inside the installed package file, formatted
	 * with the default short date and time style; any failure leaves "Not available", so
	 * getUserMetadata always receives a non-empty value.
	 */
	private static String getBuildTime(Context context) {
        
		String buildTime = "Not available";
		
		try 	{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
	        ZipFile zf = new ZipFile(ai.sourceDir);
	        ZipEntry ze = zf.getEntry("classes.dex");
	        long time = ze.getTime();
	        buildTime = SimpleDateFormat.getInstance().format(new java.util.Date(time));
	    } 
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return buildTime;
    }
    
   
       
	/**
	 * Multiplies by display density and adds 0.5 before truncating, which rounds non-negative
	 * input to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 = 5; returned as a float holding a
	 * whole number.
	 */
	public static float dipToPixel(int dip , Context context){
		
		final float scale = context.getResources().getDisplayMetrics().density;
		int pixels = (int) (dip * scale + 0.5f);
		return pixels ;
		
	}
	
	/**
	 * Same rounding in the other direction: 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3.
	 */
	public static int pixToDip(int pix , Context context){
		
		final float scale = context.getResources().getDisplayMetrics().density;
		int dip = (int) (pix  / scale + 0.5f);
		return dip ;
	}
	
	/**
	 * Always converts a fixed 9 sp, truncating: scaledDensity 2.0 gives 18.
	 */
	public static int spToPix(Context context){
		
		final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int)(9.0f * scaledDensity);
	}


    /**
     * This function strips out the +cc from phone (if any).
     * @param context
     * @param phone
     * @return
     */
    public static String getPhoneWithoutCountryCode(Context context, String phone) 
    {
    	// Strips, in order, one leading "+", the stored country code when the number starts with
    	// it, then one leading dash: with code "91", "+91-98765" becomes "91-98765", then
    	// "-98765", then "98765". The code is used as a regex by replaceFirst, which matches a
    	// digits-only code literally.
    	if(phone.startsWith("+")) {
    		phone = phone.replaceFirst("\\+", "");
    	}
    	String countryCode = SharedPrefrencesUtils.getStringSharedPreferences(context, "country_code");
    	
    	if(phone.startsWith(countryCode)) {
    		phone = phone.replaceFirst(countryCode, "");
    	}
    	
    	if(phone.startsWith("-")) {
    		phone = phone.replaceFirst("-", "");
    	}
    	
    	return phone;
    }
    
    /**
     * Brings a member phone to the "+<cc><number>" form the contacts cache uses: "91-98765"
     * becomes "+9198765", and a number with no code gets the user's own.
     */
    public static String correctPhone(String phone, CountryCodeDataManager ccManager)
    {
    	// Checks run in this order, so "+91-98765" is returned unchanged, dash included.
    	if(phone.startsWith("+")) {
    		return phone;
    	}
    	if(phone.contains("-")) {
    		return "+" + phone.replace("-", "");
    	}
    	return "+" + ccManager.getCountryCode() + phone;
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed or flushed here,
     * and any exception ends the copy silently, leaving partial output.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              //Read byte from input stream
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              //Write byte from output stream
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
    
	public static void showDialog(Context context, String message, String title) {
		if (title == null)
			title = context.getString(R.string.dialog_error_title);
		
		try {
			// While a dialog from this method is showing, later calls are dropped, message
			// included, until the dismiss listener clears the field.
			if (dialog == null) {
				dialog = new CustomDialogs(title, message, context);
				dialog.show();
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						Utils.dialog = null;
					}
				});
			}
		} catch (WindowManager.BadTokenException e) {
		}
	}
		
	public static DisplayMetrics populateDisplayMatrics(Activity act){
		
		// Only the first call measures the display and stores a density label; later calls return
		// the cached metrics whatever activity is passed.
		if(metrics == null){
			metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int density = metrics.densityDpi;
			// Exact densityDpi values 240, 160 and 120 map to "hdpi", "mdpi" and "ldpi"; every
			// other value is stored as "xhdpi".
			if(density ==240){
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(act.getApplicationContext(), "res", "hdpi");
			}else if(density ==160){
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(act.getApplicationContext(), "res", "mdpi");	
			}else if(density ==120){
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(act.getApplicationContext(), "res", "ldpi");	
			}else {
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(act.getApplicationContext(), "res", "xhdpi");	
			}
		}
			return metrics;
	}
	

	/**
	 * Returns whether master auto-sync is on.
	 */
	public static boolean checkAutoSyncON(Context context) {
		// The result is true exactly when context is non-null and the system-wide master sync
		// setting is on.
		boolean isAutoSync = false;
		if(context != null) {
			AccountManager am = AccountManager.get(context);
			int isGupShupAutoSyncON = 0;
			Account account = null;
			if(am != null) {
				Account[] accounts = am.getAccountsByType("com.gupshup.android");
				if(accounts != null && accounts.length > 0) {
					account = accounts[0];
					if(account != null) {
				        isGupShupAutoSyncON = ContentResolver.getIsSyncable(account, "com.gupshup.android");
					}
				}
			}
			boolean isMasterAutoSyncON = ContentResolver.getMasterSyncAutomatically();
			String status = "isMasterAutoSyncON  "+ isMasterAutoSyncON + "  isGupShupAutoSyncON  "+ isGupShupAutoSyncON;
			if(isMasterAutoSyncON) {
				isAutoSync = true;
			}
		}
		return isAutoSync;
	}
	
	/**
	 * True when a sync for the first "com.gupshup.android" account against that authority is
	 * running or queued; no account or a null context gives false.
	 */
	public static boolean checkSyncInProgress(Context context) {
		
		if(context!= null) {
			boolean result = false;
			AccountManager am = AccountManager.get(context);
			Account account = null;
			boolean isSyncing = false;
			boolean isSyncPending = false;
			if(am != null) {
				Account[] accounts = am.getAccountsByType("com.gupshup.android");
				if(accounts != null && accounts.length > 0) {
					account = accounts[0];
					if(account != null) {
						isSyncing = ContentResolver.isSyncActive(account, "com.gupshup.android");
						isSyncPending = ContentResolver.isSyncPending(account, "com.gupshup.android");
						
					}
				}
			}
			result = (isSyncing || isSyncPending);
			return result;
		}
		
		return false; // reach here if context null
	}

	public static boolean updateDbWithNewContact(Context context, String addedContact) {		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		boolean isUpdated = false;
		
		String displayName = null, pId = null, type = null;
		String phoneNo = addedContact;
		
		// Normalised to the plus form before lookup: "91-98765" becomes "+91-98765", then
		// "+9198765". The Phone.NUMBER match is exact equality, so a number stored with spaces or
		// without the plus is not found.
		if(!phoneNo.startsWith("+")) {
			phoneNo = "+"+phoneNo;
		}
		if(phoneNo.contains("-")) {
			phoneNo = phoneNo.replace("-", "");
		}
		Cursor curContacts = null;
		try {
			curContacts = context.getContentResolver().query(Phone.CONTENT_URI, null, 
					Phone.NUMBER +" = ?", new String[]{phoneNo}, null);
			// Only the first matching row supplies the name, the data row _ID and the phone type.
			if(curContacts != null && curContacts.moveToFirst()){
				
				int displayNameCol = curContacts.getColumnIndex(Phone.DISPLAY_NAME);
				displayName = curContacts.getString(displayNameCol);
				
				int idCol = curContacts.getColumnIndex(Phone._ID);
				pId = curContacts.getString(idCol);
				
				int typeCol = curContacts.getColumnIndex(Phone.TYPE);
				type = curContacts.getString(typeCol);
				
				// Set as soon as a row is found, even if its name is empty and no update is sent.
				isUpdated = true;
			} 
		} finally {
			if (curContacts != null)
				curContacts.close();
		}
		
		// The provider row is chosen by the original, unnormalised addedContact as cn_phone; it
		// gets the name, the Phone _ID as phone_id and the type, with phone set to null.
		if(displayName != null && displayName.length() > 0) {
			ContentProviderOperation op = ContentProviderOperation.newUpdate(
					DataProvider.URI_ALL_CONTACTS)
					.withSelection("cn_phone = ?"
							, new String[] {addedContact})
					.withValue("name", displayName)
					.withValue("phone_id", pId)
					.withValue("phone", null)
					.withValue("type", type)
					.build();
			ops.add(op);
		}
		if(ops.size() > 0 ) {
			try {
				// A RemoteException or OperationApplicationException from the batch turns the
				// result false.
				context.getContentResolver().applyBatch("com.zalrebex.gupshup", ops);
				isUpdated = true;
			} catch (RemoteException e) {
				e.printStackTrace();
				isUpdated = false;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				isUpdated = false;
			} finally {
				ops.clear();
			}
		}
		return isUpdated;
	}
}
