/*
 * Registers a phone number with one server URL and verifies it. registerUser checks the number on
 * the device, posts client.register and saves the country, the phone and either a pool number or a
 * token in shared preferences. verifyUser posts a code and, for users who are not international,
 * retries every RETRY_INTERVAL until a token arrives or MAX_RETRIES is hit. A token from either
 * path starts getUserInfo, which saves profile fields and the default group, opens the profile
 * screen and sends device info. Each step reads what earlier steps saved under preference keys
 * such as phone, verify_code and token, so the calls depend on that order.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.ProfileDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.ui.ProfileActivity;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UserPhone;
import com.zalrebex.replyall.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request gets its own anonymous JsonHttpResponseHandler. Its callbacks report through the
 * inherited notifyObservers methods, and the registration and user-info callbacks also send
 * handler messages 2 and 3 to show and hide progress.
 */
public final class RegistrationAPI extends ObservableAPI {
	/**
	 * This is static and is set again by every constructor, so all instances post to the URL that
	 * the most recent constructor read.
	 */
	private static String API_REG_BASE_URL = null;
	/**
	 * One counter is shared by every verifyUser call on this instance, including retries started
	 * from callbacks. It goes back to zero only when it reaches MAX_RETRIES.
	 */
	private int mRetries = 0;
    private final int MAX_RETRIES = 10;
    private final int RETRY_INTERVAL = 2 * 1000;
    private String mDeviceId = null;
    private String mImei = null;
    /**
     * Only cancelRetry sets this, and nothing in this class clears it. Once set, the verify
     * failure paths of this instance stop retrying and report nothing.
     */
    private boolean mVerifyIsCancelled = false;
    /**
     * The handler receives message 2 before a registration or user-info request, and message 3
     * when that request ends in success or failure.
     */
    private Handler mHandler = null;
    /**
     * These resources and the strings below are static and are filled in the constructor. The
     * strings are null until an instance has been built, and each new instance replaces them with
     * strings from its own context.
     */
    private static Resources mResources;
    private static String errorMessage;
    private static String errorNoConn;
    private static String titleErrorNoConn;
    private static String errorPhoneInvalidTitle;
    private static String errorPhoneInvalidMsg;
    
    

    /**
     * Reading the IMEI through TelephonyManager.getDeviceId needs the phone-state permission.
     * mImei is later sent as both imei and rdi.
     */
    public RegistrationAPI(Context context, Handler handler) {
    	super(context);
        API_REG_BASE_URL = Configuration.getGupShupBaseUrl();
	    mResources = context.getResources();
	    mDeviceId = Utils.getDeviceID(context);
	    mHandler = handler;
	    TelephonyManager TelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    mImei = TelephonyMgr.getDeviceId();
	    errorMessage = mResources.getString(R.string.error);
	    errorNoConn = mResources.getString(R.string.no_connection);
	    titleErrorNoConn = mResources.getString(R.string.no_connection_title);
	    errorPhoneInvalidTitle = mResources.getString(R.string.invalid_phone_title);
	    errorPhoneInvalidMsg = mResources.getString(R.string.invalid_phone_msg);
     }
	
	/**
	 * Each rejected check ends with a dialog and no request: non-digit input, no connection, or a
	 * number that validatePhone rejects. Observers are not told about these cases.
	 */
	public final void registerUser(final String countryCode, final String country, String phone) {
		
		boolean isPhoneValid = true;
		// An empty string passes this check, because isDigitsOnly finds no non-digit in it, so it
		// is left for validatePhone to reject.
		if (!TextUtils.isDigitsOnly(phone)) {
			Utils.showDialog(mContext, errorPhoneInvalidMsg, errorPhoneInvalidTitle);
			isPhoneValid = false;
		}
		
		if (isPhoneValid) {
			if(!Connectivity.isConnected(mContext)) {
				Utils.showDialog(mContext, errorNoConn, titleErrorNoConn);
			} else {
				// The full number joins a plus sign, the country code and the local number. For
				// example, countryCode "91" and phone "9876543210" give "+919876543210".
				UserPhone usrPhone = UserPhone.validatePhone(mContext, "+" + countryCode + phone, countryCode);
				if (!usrPhone.isValid()) {
					Utils.showDialog(mContext, errorPhoneInvalidMsg, errorPhoneInvalidTitle);
				} else { // Valid Phone
					// Show progress
					mHandler.sendEmptyMessage(2);
					final String userCnPhone = usrPhone.getCnPhone();
					// Test for new user
					String storedPhone = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "phone");
					// If a different number was saved before, the old verification code is
					// cleared. That way, a later verifyUser(null, …) does not send a code that was
					// meant for the earlier number.
					if (!TextUtils.isEmpty(storedPhone) && !storedPhone.equals(phone)) {
						// storedPhone has some value and is not equal to current phone number
						// So, clear the saved verification code
						SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "verify_code", "");
					}
						
					JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {

						// Progress is hidden and a generic error dialog appears, but observers get
						// no error notice on this path.
						@Override
						public final void onFailure(Throwable error, String content) {
							// Hide progress
							mHandler.sendEmptyMessage(3);
							if(error != null) {
							    String errMsg = error.getMessage();
							    if (errMsg != null) Log.e("RegistrationAPI", "registerUser: " + errMsg);
							}
							Utils.showDialog(mContext, errorMessage, null);
						}

						// Unlike onFailure, a connection failure hides progress and passes the
						// failure on to observers, not to a dialog.
						@Override
						public final void onConnectionFailure() {
							mHandler.sendEmptyMessage(3);
							notifyObserversConnectionFailure();
						}

						@Override
						public final void onStart() {
							notifyObserversStart();
						}

						@Override
						public final void onFinish() {
							notifyObserversFinish();
						}

						@Override
						public final void onResponseError(String content) {
						}

						@Override
						public final void onSuccess(JSONObject response) {
							
							// Progress is hidden before any parsing, so every success path,
							// including a parse failure, ends the spinner.
							mHandler.sendEmptyMessage(3);
							
							if (response != null) {
								if (response.has("response")) {
									try {
										JSONObject jResponse = response.getJSONObject("response");
										if (jResponse.has("success")) {
											JSONObject jSuccess = jResponse.getJSONObject("success");
											Map<String, Object> result = new HashMap<String, Object>();
											// The country code, the country name and the
											// normalised phone are saved for any success object,
											// before the response type is checked. verifyUser
											// later reads "phone" from here.
											SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "country_code", countryCode);
											SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "country_name", country);
											SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "phone", userCnPhone);
											// A poolNo marks step 1 of the flow and adds the
											// phone, plus a code if one is present. It does not
											// set success, so observers can tell this case apart
											// from the token case.
											if (jSuccess.has("poolNo")) {
												SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "pool_no", jSuccess.getString("poolNo"));
												SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "reg_flow_step", "1");
												result.put("phone", userCnPhone);
												if (jSuccess.has("code")) {
													result.put("code", jSuccess.getString("code"));	
												}
											} else if (jSuccess.has("token")) {
												result.put("success", true);
												String token = jSuccess.getJSONObject("token").getString("token");
												result.put("token", token);
												result.put("phone", userCnPhone);
												SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "token", token);
												long expiry = Long.parseLong(jSuccess.getJSONObject("token").getString("expiry"));
												SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "token_expiry", "" + expiry);
												// The user-info request is posted before observers
												// are told of success here.
												getUserInfo(token);
											} else if (jSuccess.has("phone")) {
								        		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "reg_flow_step", "1");
								        		result.put("phone", userCnPhone);
								        		result.put("success", true);
											}
											// If the success object has none of poolNo, token or
											// phone, observers still get a call, with an empty
											// map.
											notifyObservers(result);
										} else if (jResponse.has("error")) {
											JSONObject jError = jResponse.getJSONObject("error");
											if (jError.has("msg")) {
											     String response_msg = jError.getString("msg");
											     if (response_msg != null) {
											        Map<String, Object> errors = new HashMap<String, Object>();
											        errors.put("error", response_msg);
											        notifyObserversError(errors);
											     }
											}
										}
									} catch (JSONException e) {
										Log.e("RegistrationAPI", "Error in registerUser:: ", e);
									}
						    } else if (errorMessage != null) {
						    	    Map<String, Object> errors = new HashMap<String, Object>();
							        errors.put("error", errorMessage);
							        notifyObserversError(errors);
							}
						}
					}};

					RequestParams params = new RequestParams();
	        		// VERSION_1_2 comes from ObservableAPI. The same base URL serves every method,
	        		// and the "method" parameter picks which one.
	        		params.put("v", VERSION_1_2);
	        		params.put("method", "client.register");			         
	                params.put("phone", userCnPhone);
					params.put("deviceType", "ANDROID");
					params.put("deviceId", mDeviceId);
 	                RestClient.post(mContext, API_REG_BASE_URL, params, jsonResponseHandler);
				}				
			}
		}
	}
	
	/**
	 * Takes a token that is already saved in preferences. It fetches the owner's profile and
	 * groups, saves the email, name, gender and date of birth that are present, and acts on each
	 * group marked isDefault.
	 */
	public final void getUserInfo(String token) {
		
		// Show progress
		mHandler.sendEmptyMessage(2);
		JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {

			@Override
			public final void onFailure(Throwable error, String content) {
				// Hide progress
				mHandler.sendEmptyMessage(3);
				if(error != null) {
				    String errMsg = error.getMessage();
				    if (errMsg != null) Log.e("RegistrationAPI", "getUserInfo: " + errMsg);
				}
				Utils.showDialog(mContext, errorMessage, null);
			}

			@Override
			public final void onConnectionFailure() {
				mHandler.sendEmptyMessage(3);
				notifyObserversConnectionFailure();
			}

			@Override
			public final void onStart() {
				notifyObserversStart();
			}

			@Override
			public final void onFinish() {
				notifyObserversFinish();
			}

			@Override
			public final void onResponseError(String content) {
				Log.e("RegistrationAPI", "Error parsing JSON: "+content);
			}

			@Override
			public final void onSuccess(JSONObject response) {
				
				mHandler.sendEmptyMessage(3);
				
				if (response.has("response")) {
					try {
						JSONObject jResponse = response.getJSONObject("response");
						if (jResponse.has("success")) {
							JSONObject jSuccess = jResponse.getJSONObject("success");
							if (jSuccess.has("info")) {
								JSONObject jInfo = jSuccess.getJSONObject("info");
								// The owner starts as an empty object, so parseGroup below still
								// gets a non-null owner when the info has no owner field.
								JSONObject jOwner = new JSONObject();
								if (jInfo.has("owner")) {
									jOwner = jInfo.getJSONObject("owner");
									if (jOwner.has("email")) {
										SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_email", jOwner.getString("email"));
									}
									// The empty default makes the has() checks below simply fail
									// when the owner has no profile.
									JSONObject jOwnerProfile = new JSONObject();
									if (jOwner.has("profile")) {
										jOwnerProfile = jOwner.getJSONObject("profile");
									}
									
									if (jOwnerProfile.has("profileName")) {
										SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_name", jOwnerProfile.getString("profileName"));
									}
									if (jOwnerProfile.has("gender")) {
										SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_gender", jOwnerProfile.getString("gender"));
									}
									if (jOwnerProfile.has("dob")) {
										SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "user_profile_dob", jOwnerProfile.getString("dob"));
									}
								}
								if (jInfo.has("groups")) {
									JSONArray jsonArray = jInfo.getJSONArray("groups");
									int jsonArrayLength = jsonArray.length();
									for (int j=0; j<jsonArrayLength; j++) {
										// Each element is read as a string and parsed again. This
										// works for nested objects as well as for JSON text stored
										// in the array.
										JSONObject arrayObject = new JSONObject(jsonArray.getString(j));
										if (arrayObject.has("isDefault")) {
											Boolean isDefault = arrayObject.getBoolean("isDefault");
											// Every default group in the array repeats the steps
											// below, including opening the profile screen and
											// sending device info.
											if (isDefault) {
												ProfileDataManager pdm = new ProfileDataManager(mContext);
												GroupDataManager gdm = new GroupDataManager(mContext);
												
												PublicGroup pubGrp = PublicJSONParser.parseGroup(arrayObject, jOwner);
													
												String groupName = null;
												// If the group has no id, groupId stays 0. Even
												// then, getString("id") on the next use throws,
												// which skips the remaining groups through the
												// catch.
												long groupId = 0;
												
												if(arrayObject.has("name")) {
													groupName = arrayObject.getString("name");
										    	}
												if(arrayObject.has("id")) {
													groupId = arrayObject.getLong("id");
										    	}
												
												pdm.insertOrUpdateField("group_id", arrayObject.getString("id"));
										    	
											    if (groupName != null && groupName.length() > 0) {
											    	SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "group", groupName);
											    }
											    
											    // Show the profile screen on successful registration 
											    Intent intent = new Intent(mContext, ProfileActivity.class);
                								// With SINGLE_TOP, a second start while
                								// ProfileActivity is already on top goes to the
                								// existing instance instead of creating a new one.
                								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                								// Mark that the profile activity is opened from the registration flow
							                	intent.putExtra("registration_flow", true);
		                						mContext.startActivity(intent);
	
											    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "group_id", groupId + "");
											    
											    // The token sendDeviceInfo needs has already been
											    // saved by the caller. Both registerUser and
											    // verifyUser write "token" before they call
											    // getUserInfo.
											    sendDeviceInfo(Utils.metrics);
								                
											    // The member flag is set even when the parsed group
											    // has no name. Only a group with a name is written
											    // to the group table.
											    gdm.setMemberFlag(true);
							                    if(!TextUtils.isEmpty(pubGrp.getName())) {
							                    	gdm.insertOrUpdateGroup(pubGrp);
							                    }
											}
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						Log.e("RegistrationAPI", "Error in getUserInfo:: ", e);
					}
			    }
		}};
		
		RequestParams params = new RequestParams();
		params.put("v", VERSION_1_2);
		params.put("method", "user.getInfo");			         
        params.put("token", token);
        RestClient.post(mContext, API_REG_BASE_URL, params, jsonResponseHandler);
	}
	
	/**
	 * A null code means "use the saved verify_code". Every retry passes null, so the retries send
	 * the saved code and not the verifCode given to the first call.
	 */
	public final void verifyUser(final String verifCode, final boolean isInternationalUser) {
	    String code = verifCode;
	    if (code == null) {
	    	code = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "verify_code");
	    }
	    // The phone is the normalised number saved when registration succeeded. It is sent along
	    // with every verify attempt.
	    String phone = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "phone");
	    
	    JsonHttpResponseHandler jsonResponseHandler = new JsonHttpResponseHandler() {

			@Override
			public final void onFailure(Throwable error, String content) {
				// International users get an error at once; others are retried
				
				Map<String, Object> map = new HashMap<String, Object>();
				// International users get one attempt, and any failure is reported at once with
				// intl_user true.
				if (isInternationalUser) {
					map.put("intl_user", true);
					notifyObserversError(map);
				} else if (!mVerifyIsCancelled) {
					mRetries ++;
					// The count is reset when it reaches MAX_RETRIES (10), so each attempt gets the
					// full count; with a 2 second RETRY_INTERVAL the non-international
					// path waits about 9 x 2 = 18 seconds of sleeps before reporting the error.
					if (mRetries == MAX_RETRIES) {
						mRetries = 0;
						map.put("intl_user", false);
						notifyObserversError(map);
					} else {
						try {
				        	// The sleep blocks whichever thread runs this callback for
				        	// RETRY_INTERVAL before the next request is posted.
				        	Thread.sleep(RETRY_INTERVAL);
				        } catch (InterruptedException e) {
				            Log.e("RegistrationAPI", "Error in ThreadSleep:: ", e);
				        }
						verifyUser(null, isInternationalUser);
					}
				}
			}

			@Override
			public final void onConnectionFailure() {
				notifyObserversConnectionFailure();
			}

			@Override
			public final void onStart() {
				notifyObserversStart();
			}

			@Override
			public final void onFinish() {
				notifyObserversFinish();
			}

			@Override
			public final void onResponseError(String content) {
				Log.e("RegistrationAPI", "Error parsing JSON: "+content);
			}

			@Override
			public final void onSuccess(JSONObject response) {
				// A null body is handled like a transport failure, with the same international
				// check and the same retry counting.
				if (response == null) {
					Map<String, Object> map = new HashMap<String, Object>();
					if (isInternationalUser) {
						map.put("intl_user", true);
						notifyObserversError(map);
					} else if (!mVerifyIsCancelled) {
						mRetries ++;
						if (mRetries == MAX_RETRIES) {
							mRetries = 0;
							map.put("intl_user", false);
							notifyObserversError(map);
						} else {
							try {
					        	Thread.sleep(RETRY_INTERVAL);
					        } catch (InterruptedException e) {
					            Log.e("RegistrationAPI", "Error in ThreadSleep:: ", e);
					        }
							verifyUser(null, isInternationalUser);
						}
					}
				} else {
					if (response.has("response")) {
							String token = null;
							long tokenExpiry = 0;
							try {
								JSONObject jOwner = new JSONObject();
								JSONObject jOwnerProfile = new JSONObject();
								JSONObject jResponse = response.getJSONObject("response");
								if (jResponse.has("success")) {
									JSONObject jSuccess = jResponse.getJSONObject("success");
									if (jOwner.has("profile")) {
										jOwnerProfile = jOwner.getJSONObject("profile");
									}
									
									long regTimestamp;
						        	
						        	if (jOwnerProfile.has("registrationTime")) {
						        		regTimestamp = response.getLong("reg_timestamp");
						        	} else {
						        		regTimestamp = System.currentTimeMillis();
						        	}
						        	SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "reg_timestamp", regTimestamp + "");
									
									// Whether a group object is present decides which analytics
									// event is sent: returning user when it is there, new user
									// when it is not.
									if (jSuccess.has("token")) {
										ProfileDataManager pdm = new ProfileDataManager(mContext);
										JSONObject jsonToken = jSuccess.getJSONObject("token");
										token = jsonToken.getString("token");
										tokenExpiry = jsonToken.getLong("expiry");
										if (jSuccess.has("group")) {
											JSONObject jGroup = jSuccess.getJSONObject("group");
											GroupDataManager gdm = new GroupDataManager(mContext);
											if (jGroup.has("name")) {
												String groupName = jGroup.getString("name");
												SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "group", groupName);
											}
											
											if (jGroup.has("id")) {
												long groupId = jGroup.getLong("id");
												SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "group_id", groupId + "");
											}
											// The group id is stored both in preferences and in
											// the profile table. getInt throws if the group has no
											// id, which ends in the catch below.
											pdm.insertField("group_id", Integer.toString(jGroup.getInt("id")));
									        PublicGroup publicGroup = PublicJSONParser.parseGroup(jGroup);
									        
									        gdm.setMemberFlag(true);
						                    if(!TextUtils.isEmpty(publicGroup.getName())) {
						                    	gdm.insertOrUpdateGroup(publicGroup);
						                    }
						                    
						                    GATracker gaTracker = ReplyAll.getTracker();
											gaTracker.trackEvent(mContext, GATracker.GAEvents.REGISTRATION_RETURN_USER, null);
										} else {
											GATracker gaTracker = ReplyAll.getTracker();
											gaTracker.trackEvent(mContext, GATracker.GAEvents.REGISTRATION_NEW_USER, null);
										}
										// The owner object, when present, is passed to
										// parseProfileAndStore together with the context.
										if (jSuccess.has("owner")) {
											PublicJSONParser.parseProfileAndStore(jSuccess.getJSONObject("owner"), mContext);
										}
									}
									// These two writes run for any success object, after the token
									// branch, so the token is saved before getUserInfo runs below.
									SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "token", token);
									SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "token_expiry", tokenExpiry + "");
								}
								// A missing token covers both a success without a token and a
								// response without a success object. Both go through the same
								// retry scheme.
								if (token == null) {
									Map<String, Object> map = new HashMap<String, Object>();
									if (isInternationalUser) {
										map.put("intl_user", true);
										notifyObserversError(map);
									} else if (!mVerifyIsCancelled) {
										mRetries ++;
										if (mRetries == MAX_RETRIES) {
											mRetries = 0;
											map.put("intl_user", false);
											notifyObserversError(map);
										} else {
											try {
									        	Thread.sleep(RETRY_INTERVAL);
									        } catch (InterruptedException e) {
									            Log.e("RegistrationAPI", "Error in ThreadSleep:: ", e);
									        }
											verifyUser(null, isInternationalUser);
										}
									}
								} else {
									// Got the token, get the user info
									getUserInfo(token);
									Map<String, Object> result = new HashMap<String, Object>();
									result.put("success", true);
									result.put("phone", phone);
									notifyObservers(result);
								}
							} catch (JSONException e) {
								Log.e("RegistrationAPI", "Error in verifyUser:: ", e);
							}
					    } else {
										// Response succeeded but has no response object
											Map<String, Object> map = new HashMap<String, Object>();
											if (isInternationalUser) {
												map.put("intl_user", true);
												notifyObserversError(map);
											} else if (!mVerifyIsCancelled) {
												mRetries ++;
												if (mRetries == MAX_RETRIES) {
													mRetries = 0;
													map.put("intl_user", false);
													notifyObserversError(map);
												} else {
													try {
											        	Thread.sleep(RETRY_INTERVAL);
											        } catch (InterruptedException e) {
											            Log.e("RegistrationAPI", "Error in ThreadSleep:: ", e);
											        }
													verifyUser(null, isInternationalUser);
												}
											}
									}
								}
				}
		};
		RequestParams params = new RequestParams();
		params.put("v", VERSION_1_2);
		// International users send the code with client.verify. Others ask client.isVerified,
		// which is why their failures are retried until the server reports verification.
		if (isInternationalUser) {
			params.put("method", "client.verify");
		} else {
			params.put("method", "client.isVerified");	
		}
				         
        params.put("phone", phone);
        params.put("code", code);
		params.put("deviceType", "ANDROID");
		params.put("deviceId", mDeviceId);
        RestClient.post(mContext, API_REG_BASE_URL, params, jsonResponseHandler);      
	}
	
	/**
	 * Only the verify failure paths check this flag, so a request already in flight can still
	 * succeed and notify observers.
	 */
	public final void cancelRetry() {
		mVerifyIsCancelled = true;
	}
	
	/**
	 * Runs once a token is saved, and passes no response handler, so observers and progress are
	 * never told the outcome.
	 */
	public final void sendDeviceInfo(DisplayMetrics metrics) {
        RequestParams params = new RequestParams();
  		params.put("v", VERSION_1_2);
  		params.put("method", "client.populateDeviceInfo");			         
  		params.put("format", "json");
  		
  		final String token = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token");
  		params.put("token", token);
  		
  		params.put("medium", "MC_ANDROID");
  		
  		params.put("deviceId", mDeviceId);
  		params.put("os", "ANDROID-" + android.os.Build.VERSION.RELEASE);
  		params.put("mem", "Not applicable");
  		params.put("ua", "Not applicable");
  		params.put("scht", String.valueOf(metrics.heightPixels));
  		params.put("scwd", String.valueOf(metrics.widthPixels));
  		// Pixels divided by dpi gives the screen size in inches, as floats. For example,
  		// 1920/480.0 and 1080/480.0 give "4.0:2.25".
  		params.put("scar", String.valueOf(metrics.heightPixels / metrics.ydpi) + ":" + String.valueOf(metrics.widthPixels / metrics.xdpi));
  		params.put("appv", Utils.getBuildVersion(mContext));
  		params.put("imei", mImei);
  		params.put("rdi", mImei);
  		
  		params.put("make", android.os.Build.MODEL);
  		params.put("mf", android.os.Build.MANUFACTURER);
  		// The "res" preference is sent as it is stored, and it may be absent.
  		params.put("dpi", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res"));
  		
  		GATracker gaTracker = ReplyAll.getTracker();
  		
  		// The campaign id and the campaign source id are each added only when GATracker holds a
  		// non-empty value.
  		if (!TextUtils.isEmpty(gaTracker.getCampaignId())) {
  			params.put("cam", gaTracker.getCampaignId());
  		}
  		if (!TextUtils.isEmpty(gaTracker.getCampaignSourceId())) {
  			params.put("ref", gaTracker.getCampaignSourceId());
  		}
  		
  		
		RestClient.post(mContext, API_REG_BASE_URL, params, null);
  	}
	
	/**
	 * Sends the same device fields as sendDeviceInfo, but with method client.appDownloaded and
	 * without a token, so it can be sent before any registration.
	 */
	public final void sendAppDowndoadInfo(DisplayMetrics metrics) {
        RequestParams params = new RequestParams();
  		params.put("v", VERSION_1_2);
  		params.put("method", "client.appDownloaded");			         
  		params.put("format", "json");
  		
  		params.put("medium", "MC_ANDROID");
  		params.put("deviceId", mDeviceId);
  		params.put("os", "ANDROID-" + android.os.Build.VERSION.RELEASE);
  		params.put("mem", "Not applicable");
  		params.put("ua", "Not applicable");
  		params.put("scht", String.valueOf(metrics.heightPixels));
  		params.put("scwd", String.valueOf(metrics.widthPixels));
  		params.put("scar", String.valueOf(metrics.heightPixels / metrics.ydpi) + ":" + String.valueOf(metrics.widthPixels / metrics.xdpi));
  		params.put("appv", Utils.getBuildVersion(mContext));
  		params.put("imei", mImei);
  		params.put("rdi", mImei);
  		
  		params.put("make", android.os.Build.MODEL);
  		params.put("mf", android.os.Build.MANUFACTURER);
  		params.put("dpi", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res"));
  		
  		GATracker gaTracker = ReplyAll.getTracker();
  		
  		if (!TextUtils.isEmpty(gaTracker.getCampaignId())) {
  			params.put("cam", gaTracker.getCampaignId());
  		}
  		if (!TextUtils.isEmpty(gaTracker.getCampaignSourceId())) {
  			params.put("ref", gaTracker.getCampaignSourceId());
  		}
  		
		RestClient.post(mContext, API_REG_BASE_URL, params, null);
  	}
	
	
}
