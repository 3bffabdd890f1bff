/*
 * Validates contacts before adding them as removable bubble buttons, and also resolves themed
 * drawables, shows alert and promo dialogs, caches the profile picture and builds a group title
 * from member names that fits the screen width. addBubble and addBubbleToFlow call checkNumber,
 * which may call showErrorDialog. Those three share the static cDialog, so a new alert from them
 * is not stacked on one still showing. The profile bitmap is also kept in a static field after its
 * first decode, and later calls reuse it.
 */
package com.zalrebex.replyall.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.gupshup.api.PromoAckAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.contacts.Contact;
import com.zalrebex.replyall.contacts.ContactsList;
import com.zalrebex.replyall.controls.CustomDialogs;
import com.zalrebex.replyall.controls.FlowLayout;
import com.zalrebex.replyall.ui.ContactInfoActivity;
import com.zalrebex.replyall.ui.PublicPostFormActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for UI
 * 
 */
public final class UtilsUI {

	/**
	 * Resolves the theme attribute and returns the background drawable of the
	 * style it points to.
	 */
	public static Drawable getBackgroundDrawable(Context context, int defAttr) {
		// The theme attribute resolves to a style resource id, and that style is then read for
		// android:background. Because the attr array has one entry, the drawable is at index 0.
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(defAttr, tv, true);

		final int[] attr = new int[] { android.R.attr.background };
		final TypedArray array = context.obtainStyledAttributes(tv.resourceId,
				attr);

		Drawable d = array.getDrawable(0);
		// The TypedArray must be recycled after reading. The drawable already taken from it stays
		// usable.
		array.recycle();

		return d;
	}

	/**
	 * Returns null only when the contact is valid, is not the current user and is not already
	 * selected. Any non-null result (the phone, the empty string for a null contact, or the
	 * validated number) means "do not add". When validation fails and there is no validated
	 * number, the empty string is returned.
	 */
	public static String checkNumber(Context context,
			ArrayList<String> selectedContacts, Contact c, String screen) {
		String contactPhone = "";

		if (c == null)
			return contactPhone;

		boolean isValidNumber = false;
		// contactPhone holds the simple phone before validation, so the error dialog and the
		// current-user and duplicate checks compare against it.
		contactPhone = c.getSimplePhone();

		UserPhone usrPhone = UserPhone
				.validateContactPhone(context, c);

		String usrPhoneNum = null;
		if (usrPhone != null) {
			isValidNumber = usrPhone.isValid();
			usrPhoneNum = usrPhone.getCnPhone();
			// The validated number is written back onto the contact, so callers see it even when
			// this method returns non-null.
			c.setCnPhone(usrPhoneNum);
		}

		if (!isValidNumber) {
			String error = "";
			if (usrPhone != null) {
				error = "Invalid phone: " + usrPhone.getCnPhone();
			}
			// The error dialog is built from the simple phone and the screen name, not from the
			// validated number.
			showErrorDialog(context, contactPhone, screen);

			return usrPhoneNum != null ? usrPhoneNum : "";
		}

		// The current user matches the simple phone or the validated number. For the validated
		// number, dashes are also stripped from the stored value, so a stored 555-1234 matches a
		// validated 5551234.
		String currentUserPhone = SharedPrefrencesUtils
				.getStringSharedPreferences(context,
						"account_username");

		String msg = "currentUserPhone: " + currentUserPhone + " | number: "
				+ contactPhone + " | selectedPhone: " + usrPhoneNum;
		// the contact is the current user
		if (currentUserPhone != null
				&& ((contactPhone != null && contactPhone
						.equals(currentUserPhone))
				|| (usrPhoneNum != null && (usrPhoneNum
						.equals(currentUserPhone) || usrPhoneNum
						.equals(currentUserPhone.replace("-", "")))))) {
			// The cached dialog is replaced only when it is not showing. While one is on screen,
			// no new dialog appears.
			if (cDialog != null) {
				if (!cDialog.isShowing()) {
					cDialog = null;

					cDialog = new CustomDialogs(
							context.getString(2131099945),
							context.getString(2131099946),
							context);

					cDialog.show();
				}
			} else {
				cDialog = new CustomDialogs(
						context.getString(2131099945), context
								.getString(2131099946), context);

				cDialog.show();
			}

			return contactPhone;
		}

		// the contact is already selected
		for (int i = 0; i < selectedContacts.size(); ++i) {
			String selectedContact = selectedContacts.get(i);
			msg = selectedContact + " == " + usrPhoneNum;

			// Entries that are null or the literal text null are skipped. A match on either the
			// validated number or the simple phone counts as a duplicate.
			if (selectedContact != null
					&& !selectedContact.equalsIgnoreCase("null")) {

				if ((usrPhoneNum != null
						&& !usrPhoneNum.equalsIgnoreCase("null") && selectedContact
						.equals(usrPhoneNum))
						|| (contactPhone != null
								&& !contactPhone.equalsIgnoreCase("null") && selectedContact
								.equals(contactPhone))) {

					if (cDialog != null) {
						if (!cDialog.isShowing()) {
							cDialog = null;

							cDialog = new CustomDialogs(
									context.getString(2131099945),
									context.getString(2131099949),
									context);

							cDialog.show();
						}
					} else {
						cDialog = new CustomDialogs(
								context.getString(2131099945), context
										.getString(2131099949),
								context);

						cDialog.show();
					}

					return contactPhone;
				}
			}
		}

		return null;
	}

	public static String addBubble(final Context context,
			final ContactsList selectedPhoneNos, Contact c, String screen) {

		return addBubbleToFlow(context, selectedPhoneNos, c, screen);
	}

	public static void showPromoDialog(final Context context) {
		CustomDialogs customDialogs = new CustomDialogs(
				context.getString(2131099898),
				context.getString(2131099999),
				context, null);
		customDialogs.setYesButtonText(context
				.getString(2131100000));
		customDialogs.setNoButtonText(context
				.getString(2131100001));

		customDialogs
				.setOnButtonClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						// No break follows this block, so after the post form starts, control
						// falls into the next case and the dialog is dismissed too.
						case R.id.btn_yes_ynd: {
							new PromoAckAPI(context).sendAck();
							Intent i = new Intent(context,
									PublicPostFormActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra("is_promo", 1);
							context.startActivity(i);
						}
						case R.id.btn_no_ynd:
							customDialogs.dismiss();
							break;
						}
					}
				});

		customDialogs.show();
	}

	public static void showErrorDialog(final Context context,
			String contactPhone, String screen) {
		// The format string gets contactPhone as its first argument and screen as its second.
		String msgFormat = context.getString(2131099947);

		String msg = String.format(msgFormat, contactPhone, screen);

		if (cDialog != null) {
			if (!cDialog.isShowing()) {
				cDialog = null;

				cDialog = new CustomDialogs(
						context.getString(2131099945), msg, context);

				cDialog.show();
			}
		} else {
			cDialog = new CustomDialogs(context.getString(2131099945),
					msg, context);

			cDialog.show();
		}
	}

	/**
	 * Shared by checkNumber and showErrorDialog. It holds the last alert shown, and a new one is
	 * created only when that one is null or no longer showing.
	 */
	private static CustomDialogs cDialog = null;

	public static String addBubbleToFlow(final Context context,
			final ContactsList selectedPhoneNos, Contact c, String screen) {
		ArrayList<String> alPhone = new ArrayList<String>();

		// Collects the validated numbers of the contacts already selected, for the duplicate check
		// in checkNumber.
		for (int i = 0; i < selectedPhoneNos.size(); i++) {
			alPhone.add(selectedPhoneNos.get(i).getCnPhone());
		}

		String contactPhone = checkNumber(context, alPhone, c, screen);

		// Null from checkNumber means the contact passed every check, so a bubble is built. Any
		// other value is returned unchanged and nothing is added.
		if (contactPhone == null) {
			contactPhone = c.getSimplePhone();
			String contactName = c.getName();

			final Button btn = new Button(context);
			FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(5, 5);

			int color = Color.BLACK;

			btn.setBackgroundDrawable(context.getResources().getDrawable(
					2130837604));
			btn.setPadding(10, 7, 10, 7);

			btn.setTextSize(14);
			btn.setSingleLine(true);
			btn.setEllipsize(TextUtils.TruncateAt.END);
			btn.setTextColor(color);
			// The label is the phone number when the name is empty, otherwise the name.
			if (contactName.equals(""))
				btn.setText(contactPhone);
			else
				btn.setText(contactName);

			// Contacts picked on the chat screen are marked as app users before being stored as
			// the button's tag.
			if (screen.equals("chat"))
				c.setUserType("app");

			btn.setTag(c);

			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final CustomDialogs customDialogs;
					ArrayList<String> lstString = new ArrayList<String>();
					lstString.add(context.getString(2131100082));
					lstString.add(context.getString(2131099952));

					customDialogs = new CustomDialogs(context
							.getString(2131099951), lstString, context);

					customDialogs.setMenuListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							if (customDialogs != null
									&& customDialogs.isShowing()) {
								customDialogs.dismiss();
							}

							// Menu position 0 removes the tapped bubble view from the selection.
							// Position 1 opens the details of the contact stored in that view's
							// tag.
							if (position == 0) {
                                selectedPhoneNos.remove(view);
							} else if (position == 1) {
								Contact c = (Contact) view.getTag();
								Intent intent = new Intent(context,
										ContactInfoActivity.class);
								intent.putExtra("contact", c);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								context.startActivity(intent);
							}
						}
					});

					customDialogs.show();
				}
			});

			// The contact, its button and the layout params are registered together. The null
			// return tells the caller the contact was added.
			selectedPhoneNos.add(c, btn, lp);

			return null;
		}

		return contactPhone;
	}

	private static Bitmap profileBitmap = null;

	public static void setProfilePic(Context context, ImageView image) {
		// Once decoded, the bitmap is reused on every later call without reading the file again.
		if (profileBitmap != null) {
			image.setImageBitmap(profileBitmap);
			return;
		}

		File profileFile = FileStore.getFileFromCache(context,
				"profilepic.jpg");
		if (profileFile != null) {
			profileBitmap = BitmapFactory.decodeFile(profileFile
					.getAbsolutePath());
			image.setImageBitmap(profileBitmap);

		} else {
			// With no cached file, a built-in drawable is shown and profileBitmap stays null, so
			// the file is looked up again on the next call.
			image.setImageResource(2130837576);
		}
	}

	public static void setCommunity(Context context, TextView textView,
			boolean isHint) {
		long id = SharedPrefrencesUtils.getLongSharedPreferences(context,
				"group_id");

		// Nothing is set unless a positive group id is stored. A non-empty saved group name
		// replaces the default text.
		if (textView != null && id > 0) {
			String group = context.getString(2131099928);
			String savedGroup = SharedPrefrencesUtils
					.getStringSharedPreferences(context,
							"group");
			if (savedGroup != null && savedGroup.length() > 0)
				group = savedGroup;

			// isHint chooses between the hint and the text. Both get the same prefixed group name.
			if (isHint)
				textView.setHint(context.getString(2131099929) + " "
						+ group);
			else
				textView.setText(context.getString(2131099929) + " "
						+ group);
		}

	}

	public static void setMenuBackground(final LayoutInflater layInflat) {
		// A factory can be set only once per inflater, so nothing happens when one is already
		// present.
		if (layInflat.getFactory() == null) {
			layInflat.setFactory(new LayoutInflater.Factory() {

				@Override
				public View onCreateView(String name, Context context,
						AttributeSet attrs) {

					// Only the platform's icon menu item view is intercepted. Returning null for
					// other names, or after an inflation error, lets the inflater create the view
					// its usual way.
					if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

						try { // Ask our inflater to create the view
							final View view = layInflat.createView(name, null,
									attrs);
							// apply the colors once the view has been set up
							new Handler().post(new Runnable() {

								public void run() {
									// Styling is posted, so it runs after the inflater has
									// finished setting up the view. The view is treated as a
									// TextView here.
									view.setBackgroundColor(0xEE000000);

									((TextView) view).setTextColor(Color.WHITE);
								}
							});
							return view;
						} catch (InflateException e) {
							// fall back to the default inflation
						} catch (ClassNotFoundException e) {
							// fall back to the default inflation
						}
					}
					return null;
				}
			});
		}

	}

	public static void removeValidation(LinearLayout llform) {

		// Only the first child is removed, because addValidationView inserts its status row at
		// index 0.
		if (llform.getChildCount() > 0) {
			llform.removeViewAt(0);
		}

		llform.setVisibility(View.GONE);
	}

	public static void addValidationView(Context context,
			LayoutInflater inflat, LinearLayout llform, String msg,
			boolean showError) {

		// Any earlier status row is cleared first, so each call leaves a single row at the top of
		// the form.
		removeValidation(llform);
		llform.setVisibility(View.VISIBLE);

		final RelativeLayout rlFieldStatus = (RelativeLayout) inflat.inflate(
				2130903079, null);
		rlFieldStatus.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvFieldStatus = (TextView) rlFieldStatus
				.findViewById(R.id.tvFieldStatus);
		tvFieldStatus.setText(msg);

		ImageView ivFieldStatusError = (ImageView) rlFieldStatus
				.findViewById(R.id.ivFieldStatusError);
		ImageView ivFieldStatusOk = (ImageView) rlFieldStatus
				.findViewById(R.id.ivFieldStatusOk);
		// showError picks red text and the error icon. Otherwise the text takes a colour resource
		// and the OK icon is shown.
		if (showError) {
			tvFieldStatus.setTextColor(Color.RED);
			ivFieldStatusError.setVisibility(View.VISIBLE);
			ivFieldStatusOk.setVisibility(View.GONE);
		} else {
			tvFieldStatus.setTextColor(context.getResources().getColor(
					2131165190));
			ivFieldStatusError.setVisibility(View.GONE);
			ivFieldStatusOk.setVisibility(View.VISIBLE);
		}

		llform.addView(rlFieldStatus, 0);
	}

	public static String calculateGroupNameForTitleBar2(
			PrivateGroup privateGroup, PrivateGroupManager grpManager,
			int imageWidth, Activity activity) {
		String title = "";
		// A non-empty name is returned as it is. Groups of type g return their name even when it
		// is empty, so only unnamed groups of other types get a title built from members.
		if (privateGroup.getName() != null
				&& !privateGroup.getName().equals("")) {
			return privateGroup.getName();
		} else if (privateGroup.getType().equals("g")) {
			return privateGroup.getName();
		}

		// The reserved width in dip is the image width plus 16. Values of 16 or less, for example
		// from a zero-width image, fall back to 96.
		int LENGTH_BEFORE_INFO_IMAGE = Utils.pixToDip(imageWidth, activity) + 8 * 2;
		if (LENGTH_BEFORE_INFO_IMAGE <= 16)
			LENGTH_BEFORE_INFO_IMAGE = 96;
		final String grpId = privateGroup.getId();
		List<PrivateGroupMember> members = grpManager.getMembersForGroup(grpId);
		// A null member list or a single member gives the fixed text No participant.
		if (members != null && members.size() != 1) {
			// deviceWidth is half the screen width in dip. Subtracting the reserve and doubling
			// gives the available width, which is then converted to pixels. For example, a 360 dip
			// screen with a 96 dip reserve gives (180 - 96) * 2 = 168 dip.
			int deviceWidth = (int) (activity.getWindowManager()
					.getDefaultDisplay().getWidth() / activity
					.getResources().getDisplayMetrics().density) / 2;

			int AVILABLE_WIDTH = (int) Utils.dipToPixel(
					(deviceWidth - LENGTH_BEFORE_INFO_IMAGE) * 2, activity);

			StringBuilder builder = new StringBuilder();
			int lengthOfAllUsers = 0;
			String users = grpManager.getGroupName(members);

			final String[] split = users.split(",");
			lengthOfAllUsers = split.length;
			final int ONE_SCALE_PIXEL = Utils.spToPix(activity);
			// Names are appended while the estimate of characters times one sp in pixels stays
			// below the available width minus 20. lengthOfAllUsers ends as the count of names left
			// out.
			for (String user : split) {

				if (((builder.length() + user.length()) * ONE_SCALE_PIXEL) < AVILABLE_WIDTH - 20) {
					builder.append(user).append(", ");
					--lengthOfAllUsers;
				} else {
					break;
				}

			}

			// If not even the first name fit, it is tried once more. Names of 10 or more
			// characters are cut to 7 plus an ellipsis, so Alexandrina becomes Alexand...
			if (split.length == lengthOfAllUsers) { // in case users[0] exceeds
													// the AVILABLE_WIDTH
				StringBuffer tempBuffer = new StringBuffer();
				String user = split[0];
				if (user.length() < 10) {
					tempBuffer.append(user);
				} else {
					tempBuffer.append(user.substring(0, 7)).append("...");
				}
				if (((builder.length() + tempBuffer.length()) * ONE_SCALE_PIXEL) < AVILABLE_WIDTH) {
					builder.append(tempBuffer).append(", ");
					--lengthOfAllUsers;
				}
			}

			// Names left out become a suffix such as (+3). When every name fits, the trailing
			// comma and space are trimmed, and an empty builder leaves the title empty.
			if (lengthOfAllUsers > 0) {
				title = builder.append("(+").append(lengthOfAllUsers)
						.append(")").toString();

			} else {
				int endIndex = builder.length() - 2;
				if (endIndex > 0 && endIndex < builder.length()) {
					title = builder.subSequence(0, endIndex).toString();
				}
			}
		} else {
			title = "No participant";
		}

		return title;
	}

}
