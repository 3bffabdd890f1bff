/*
 * Base class for API wrappers that keeps a list of APIResponseListener observers and sends HTTP
 * lifecycle events out to them. Subclasses build requests, parse responses and call the notify
 * methods for start, success with a result map, error, connection failure and finish. The
 * constructor also reloads the shared static API version strings from resources.
 * getSharedOrInviteHandler gives share or invite calls a ready handler that turns the response
 * into a flat map of phone lists and messages.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObservableAPI {

	protected Context mContext = null;

	/**
	 * Created in the constructor, so it is never null afterwards, and it holds observers in
	 * registration order.
	 */
	protected List<APIResponseListener> mObservers = null;

	// API version string
	public static String VERSION = "1.1";
	public static String VERSION_1_2 = "1.2";

	/**
	 * Constructor
	 * 
	 * @param pContext
	 *            context used to read the API version
	 */
	public ObservableAPI(Context pContext) {

		// Each construction overwrites the static version values seen by every instance, reading
		// VERSION by numeric resource id and VERSION_1_2 by name.
		mContext = pContext;

		// API version string resources
		VERSION = mContext.getString(2131099676);
		VERSION_1_2 = mContext.getString(R.string.api_version_1_2);

		mObservers = new ArrayList<APIResponseListener>();
	}

	/**
	 * contains uses equals, so an observer registered twice is kept and notified only once.
	 */
	public final void addObservers(APIResponseListener pObserver) {

		if (!mObservers.contains(pObserver))
			mObservers.add(pObserver);
	}

	/**
	 * De-register the observer
	 * 
	 * @param pObserver
	 *            observer
	 */
	public final void removeObservers(APIResponseListener pObserver) {

		mObservers.remove(pObserver);
	}

	/**
	 * Notify the UI of the response
	 * 
	 * @param pParams
	 *            result of the response from server
	 */
	public final void notifyObservers(Map<String, Object> pParams) {

		// Observers are called in registration order; adding or removing one from inside a
		// callback can make the ArrayList iterator throw ConcurrentModificationException.
		for (APIResponseListener ob : mObservers) {

			ob.onSuccess(pParams);
		}
	}

	public final void notifyObserversStart() {

		for (APIResponseListener ob : mObservers) {

			// Start carries no parameters, so observers always receive null here.
			ob.onStart(null);
		}
	}

	public final void notifyObserversError(Map<String, Object> pParams) {

		for (APIResponseListener ob : mObservers) {

			ob.onError(pParams);
		}
	}

	public final void notifyObserversConnectionFailure() {

		for (APIResponseListener ob : mObservers) {

			ob.onConnectionFailure();
		}
	}

	public final void notifyObserversFinish() {

		for (APIResponseListener ob : mObservers) {

			ob.onFinish();
		}
	}

	/**
	 * Builds a handler whose success map always holds totalPhones, the size of pContacts, and
	 * KEY_ACTION set to 1, so pContacts must not be null. A response without a response object,
	 * and any failure, reach observers as onError with null.
	 */
	protected final JsonHttpResponseHandler getSharedOrInviteHandler(
			final List<Contact> pContacts, final String KEY_ACTION,
			final String TAG) {

		return new JsonHttpResponseHandler() {

			@Override
			public void onFinish() {

				notifyObserversFinish();
			};

			@Override
			public void onSuccess(JSONObject response) {

				Map<String, Object> opResult = new HashMap<String, Object>();

				opResult.put("totalPhones", pContacts.size());

				opResult.put(KEY_ACTION, 1);

				if (response != null && response.has("response")) {

					try {
						
						// hint is read from the top level, next to response, not from inside it.
						if (response.has("hint")) {

							String hintMsg = response.getString("hint");

							if (hintMsg != null && hintMsg.length() > 0) {

								opResult.put("hintMsg", hintMsg);
							}
						}

						JSONObject jsonObject = response.getJSONObject("response");

						// success and error are checked separately, so a response holding both
						// adds keys from each.
						if (jsonObject.has("success")) {

							JSONObject jsonSuccess = jsonObject.getJSONObject("success");

							List<String> arrSuccessPhones;

							// Extract phones for which the action succeeded
							if (jsonSuccess.has("list")) {

								String sentList = jsonSuccess.getString("list");

								if (sentList != null && sentList.length() > 0) {

									arrSuccessPhones = Utils.phoneCSVToList(sentList);

									opResult.put("successList", arrSuccessPhones);
								}
							}

							if (jsonSuccess.has("msg")) {

								String successMsg = jsonSuccess.getString("msg");

								if (successMsg != null && successMsg.length() > 0) {

									opResult.put("successMsg", successMsg);
								}
							}
						}

						if (jsonObject.has("error")) {

							jsonObject = jsonObject.getJSONObject("error");

							List<String> arrDndPhones;

							// Extract phones from DND list

							if (jsonObject.has("dnd")) {

								JSONObject jsonDndObject = jsonObject.getJSONObject("dnd");

								if (jsonDndObject.has("list")) {

									String dndList = jsonDndObject.getString("list");

									if (dndList != null && dndList.length() > 0) {

										arrDndPhones = Utils.phoneCSVToList(dndList);

										opResult.put("dndList", arrDndPhones);
									}
								}

								if (jsonDndObject.has("msg")) {

									String dndMsg = jsonDndObject.getString("msg");

									if (dndMsg != null && dndMsg.length() > 0) {

										opResult.put("dndMsg", dndMsg);
									}
								}

								if (jsonDndObject.has("sms")) {

									String smsMsg = jsonDndObject.getString("sms");

									if (smsMsg != null && smsMsg.length() > 0) {

										opResult.put("dndSmsMsg", smsMsg);
									}
								}

								if (jsonDndObject.has("btn_txt")) {

									String btnText = jsonDndObject.getString("btn_txt");

									if (btnText != null && btnText.length() > 0) {

										opResult.put("btnText", btnText);
									}
								}
							}

							String dndList;

							if (jsonObject.has("invalid")) {

								JSONObject jsonInvalidObject = jsonObject.getJSONObject("invalid");

								// list is required here, since getString throws when it is
								// missing, and that ends parsing of the rest of the error block.
								dndList = jsonInvalidObject.getString("list");

								if (dndList != null && dndList.length() > 0) {

									arrDndPhones = Utils.phoneCSVToList(dndList);

									// The invalid list uses the same dndList key, so when both dnd
									// and invalid lists are present the invalid one replaces the
									// dnd one.
									opResult.put("dndList", arrDndPhones);
								}

								if (jsonInvalidObject.has("msg")) {

									String invalidMsg = jsonInvalidObject.getString("msg");

									if (invalidMsg != null && invalidMsg.length() > 0) {

										opResult.put("invalidMsg", invalidMsg);
									}
								}
							}

							// A msg placed directly on error is kept as miscErrorMsg, apart from
							// the dnd and invalid messages.
							if (jsonObject.has("msg")) {

								String miscErrMsg = jsonObject.getString("msg");

								if (miscErrMsg != null && miscErrMsg.length() > 0) {

									opResult.put("miscErrorMsg", miscErrMsg);
								}
							}
						}

					} catch (JSONException e) {

						// Observers still get whatever was parsed before the error
					}

					notifyObservers(opResult);

				} else {

					notifyObserversError(null);
				}

			}

			@Override
			public void onFailure(Throwable e) {

				notifyObserversError(null);
			}

			@Override
			public void onConnectionFailure() {

				notifyObserversConnectionFailure();
			}

			@Override
			public void onStart() {

				notifyObserversStart();
			}

			// Left empty, so a response error gives observers no error callback from this handler.
			@Override
			public void onResponseError(String pResponse) {

			}
		};
	}
}
