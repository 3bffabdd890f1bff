/*
 * A dialog lists share targets in a grid, each showing its package-manager label and icon. Tapping
 * a target dismisses the dialog, records a tracker event and rewrites the share text by the
 * target's label. It then opens PublicPostFormActivity when the target belongs to this app's
 * package, or sends ACTION_SEND explicitly to the chosen component. Every tap finally reports the
 * message id and label through ShareToExternalAPI.
 */
package com.zalrebex.replyall.controls;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lamerman.R;
import com.zalrebex.gupshup.api.ShareToExternalAPI;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.ui.PublicPostFormActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.List;

public final class IntentChooser extends Dialog {
	private GridView gridView;
	private String mShareExternalText;
	private long mShareExternalMessageId;
	private static String TAG = "IntentChooser";
	private Context mContext;

	/**
	 * getView reuses convertView when given and fills only the label and icon.
	 */
	final class ChooserAdapter extends ArrayAdapter<ResolveInfo> {

		private PackageManager pm = null;

	  	ChooserAdapter(PackageManager pm, List<ResolveInfo> apps) {
	  		super(mContext, R.layout.app_item_view, apps);

	  		this.pm = pm;
	  	}

	  	@Override
	  	public View getView(int position, View convertView, ViewGroup parent) {
		  	if (convertView == null) {
		      convertView = getLayoutInflater().inflate(R.layout.app_item_view, parent, false);
		  	}
		  	((TextView) convertView.findViewById(R.id.itemLabel)).setText(getItem(position).loadLabel(pm));
		  	((ImageView) convertView.findViewById(R.id.itemIcon)).setImageDrawable(getItem(position).loadIcon(pm));
		  	return (convertView);
	  	}
	}

	public IntentChooser(PackageManager pm, String sendChooserTitle, final String shareText, final long shareMessageId, ArrayList<ResolveInfo> listItem, Context context) {
		// requestWindowFeature must run before setContentView, and the views are looked up only
		// after the layout is set.
		super(context, R.style.customMaterialTheme);

		mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chooser_dialog);

		TextView dialogTitle = findViewById(R.id.dialogTitle);
		dialogTitle.setText(sendChooserTitle);
		gridView = findViewById(R.id.activityAppsGridView);

		gridView.setAdapter(new ChooserAdapter(pm, listItem));
		gridView.setFastScrollEnabled(true);

		mShareExternalText = shareText;
		mShareExternalMessageId = shareMessageId;

		gridView.setOnItemClickListener(mChooserListener);
		setCancelable(true);
	}

	AdapterView.OnItemClickListener mChooserListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			dismiss();

			ResolveInfo launchable = (ResolveInfo) adapter.getItemAtPosition(position);
			ActivityInfo activity = launchable.activityInfo;

			// Concatenating with an empty string turns the label into a String. Branches compare
			// it to string resources, so matching follows the device's label text.
			String appName = "" + launchable.loadLabel(mContext.getPackageManager());

			ReplyAll.getTracker().trackEvent(mContext, GATracker.GAEvents.SHARE_EXTERNAL, appName);

			String share_subject = mContext.getString(R.string.share_external_subject);
			String gs_url = "<a href=\"http://link.example/dl \">link.example/dl</a>";

			// For the app_fb label, the text becomes only a URL followed by the message id, and
			// the URL resource depends on Configuration.isProd.
			if (appName.equalsIgnoreCase(mContext.getString(R.string.app_fb))) {
		        String fbShareTextUrl = mContext.getString(R.string.url_for_fb);

		        if (!Configuration.isProd()) {
		        	fbShareTextUrl = mContext.getString(R.string.url_for_fb_uat);
		        }

		        mShareExternalText = fbShareTextUrl + mShareExternalMessageId;

			} else if (appName.equalsIgnoreCase(mContext.getString(R.string.app_hangout)) ||
							appName.equalsIgnoreCase(mContext.getString(R.string.app_hAngout_gmailLink))) {
				// For the hangout labels, the subject starts with the stored profile name and the
				// text is formatted from the name, the original text and two links.
				String userName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "user_profile_name");
				share_subject = userName + " " + mContext.getString(R.string.two_way_conversation);
		    	mShareExternalText = String.format(mContext.getString(R.string.share_external_text_with_hangout),
									userName, mShareExternalText, Html.fromHtml(gs_url), Html.fromHtml("www.chatapp.example"));

			} else {
				 	// Other targets get the text wrapped with a link, except a target whose label
				 	// equals this app's name, whose text is left unchanged.
				 	if (!appName.equalsIgnoreCase(mContext.getString(R.string.app_name))) {
		    		mShareExternalText = String.format(mContext.getString(R.string.share_external_text), mShareExternalText) + " http://link.example/dl";
			}
			}

			// The own-app branch is chosen by package name, not by label.
			if (activity.applicationInfo.packageName.equalsIgnoreCase("com.zalrebex.replyall")) {
				Intent i = new Intent(mContext, PublicPostFormActivity.class);
				i.putExtra(Intent.EXTRA_TEXT, mShareExternalText);
				mContext.startActivity(i);

			} else {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				// FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity.
				// The target's existing task is left as it is.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				// Setting an explicit component sends the intent straight to the chosen activity,
				// without a system chooser.
				ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				i.setComponent(name);
				i.putExtra(Intent.EXTRA_SUBJECT, share_subject);
				i.putExtra(Intent.EXTRA_TEXT, mShareExternalText);

				mContext.startActivity(i);
			}

			// This report runs after either launch, whichever branch was taken.
			new ShareToExternalAPI(mContext).sendShareExternalData(mShareExternalMessageId + "", appName);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 dismisses the dialog and consumes the event, while other keys get Dialog's
        // default handling.
        if (keyCode == 4) {
        		dismiss();
        		return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
