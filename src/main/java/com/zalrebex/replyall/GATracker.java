/*
 * Sends page views to the EasyTracker tracker and FlurryAgent, and events to those two plus the
 * tracker held in BaseActivity.mMixpanel when it is set. Before each page view or event,
 * attachCampaign reads five cohort strings from shared preferences. Together with the campaign id
 * and source set on this instance, it writes them into custom variable slots 1 to 5 of the
 * EasyTracker tracker. Callers set the campaign fields first, then call trackPageView or
 * trackEvent; trackEvent takes a GAEvents constant that supplies the category and action strings.
 * Exceptions in either tracking method are caught and logged rather than thrown to the caller.
 */
package com.zalrebex.replyall;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.zalrebex.replyall.ui.BaseActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class GATracker
{

    /**
     * When this is null or empty, attachCampaign treats the session as having no campaign, and
     * slots 1 and 2 fall back to the cv5 and cv4 cohort values or "NotSet".
     */
    private String mCampaignId = null;
    /**
     * Sent in slot 2 only while mCampaignId is non-empty; its own emptiness is not checked.
     */
    private String mCampaignSourceId = null;

    public final String getCampaignId()
    {
        return mCampaignId;
    }

    public final String getCampaignSourceId()
    {
        return mCampaignSourceId;
    }

    public final void setCampaignId(final String campaignId)
    {
        mCampaignId = campaignId;
    }

    public final void setCampaignSourceId(final String campaignSourceId)
    {
        mCampaignSourceId = campaignSourceId;
    }

    /**
     * Passes straight through to the global EasyTracker tracker; the slot numbers used in this
     * class are 1 to 5.
     */
    private static void setCustomVar(final int slotNo, final String muName, final String muValue)
    {
        EasyTracker.getTracker().setCustomVar(slotNo, muName, muValue);
    }

    /**
     * Refreshes all five custom variable slots from preferences before each hit. Slots 5, 4 and 3
     * always get cv1, cv2 and cv3. Slots 2 and 1 get cv4 and cv5 when those are stored, otherwise
     * the referrer and campaign, or "NotSet" when there is no campaign.
     */
    private void attachCampaign(final Context context)
    {
        if (!TextUtils.isEmpty(mCampaignId))
        {
            setCustomVar(1, "campaign", mCampaignId);
            setCustomVar(2, "referrer", mCampaignSourceId);
        }

        // Cohort
        String cohort1 = SharedPrefrencesUtils.getStringSharedPreferences(context, "cohort_cv1");
        // A missing or empty value becomes "NotSet" before truncation, so these slots never get an
        // empty value. Values over 40 characters keep only their first 40; a 55-character cohort
        // string is cut to characters 0 through 39.
        cohort1 = TextUtils.isEmpty(cohort1) ? "NotSet" : cohort1;
        cohort1 = (cohort1.length() > 40) ? cohort1.substring(0, 40) : cohort1;
        setCustomVar(5, "R", cohort1);

        String cohort2 = SharedPrefrencesUtils.getStringSharedPreferences(context, "cohort_cv2");
        cohort2 = TextUtils.isEmpty(cohort2) ? "NotSet" : cohort2;
        cohort2 = (cohort2.length() > 40) ? cohort2.substring(0, 40) : cohort2;
        setCustomVar(4, "U", cohort2);

        String cohort3 = SharedPrefrencesUtils.getStringSharedPreferences(context, "cohort_cv3");
        cohort3 = TextUtils.isEmpty(cohort3) ? "NotSet" : cohort3;
        cohort3 = (cohort3.length() > 40) ? cohort3.substring(0, 40) : cohort3;
        setCustomVar(3, "V", cohort3);

        String cohort4 = SharedPrefrencesUtils.getStringSharedPreferences(context, "cohort_cv4");
        // Slot 2 choice: a stored cv4 wins. Otherwise the referrer is sent when a campaign id
        // exists, else the literal "NotSet" under the name cv4. For example, with cv4 empty and
        // campaign "abc", slot 2 becomes referrer with mCampaignSourceId.
        if (TextUtils.isEmpty(cohort4))
        {
            if (!TextUtils.isEmpty(mCampaignId))
            {
                setCustomVar(2, "referrer", mCampaignSourceId);
            }
            else
            {
                setCustomVar(2, "cv4", "NotSet");
            }
        }
        else
        {
            cohort4 = (cohort4.length() > 40) ? cohort4.substring(0, 40) : cohort4;
            setCustomVar(2, "cv4", cohort4);
        }

        String cohort5 = SharedPrefrencesUtils.getStringSharedPreferences(context, "cohort_cv5");
        // Slot 1 follows the same order as slot 2: stored cv5 first, then the campaign id, then
        // "NotSet". A stored cv5 is truncated to 40 characters like the other cohorts.
        if (TextUtils.isEmpty(cohort5))
        {
            if (!TextUtils.isEmpty(mCampaignId))
            {
                setCustomVar(1, "campaign", mCampaignId);
            }
            else
            {
                cohort5 = "NotSet";
                setCustomVar(1, "cv5", cohort5);
            }
        }
        else
        {
            cohort5 = (cohort5.length() > 40) ? cohort5.substring(0, 40) : cohort5;
            setCustomVar(1, "cv5", cohort5);
        }
    }

    /**
     * The page path is "/page/" plus the tab name, so tab "Home" gives "/page/Home", and a null
     * tab name becomes "/page/null" through string concatenation. Custom variables are refreshed
     * first so the hit carries the current cohorts; FlurryAgent only counts a page view, without
     * the path.
     */
    public final void trackPageView(final Context context, final String tabName)
    {
        try
        {
            attachCampaign(context);
            EasyTracker.getTracker().trackPageView("/page/" + tabName);

            FlurryAgent.onPageView();
        }
        catch (final Exception exp)
        {
            Log.e("GATracker", "GATracker ::trackPageView: ", exp);
        }
    }

    /**
     * Reports one event to each backend in turn. The EasyTracker value is always 1, and the label
     * goes in as given. FlurryAgent and the BaseActivity.mMixpanel tracker are keyed by the action
     * name and receive the category and, only when non-null, the label as parameters. An exception
     * before a backend is reached, such as from a null event, skips that backend and every later
     * one.
     */
    public final void trackEvent(final Context context, final GAEvents event, final String label)
    {
        try
        {
            // Ga
            attachCampaign(context);

            final String category = event.getCategory();
            final String action = event.getAction();

            // Rich media events are also written to the info log; the category is compared
            // ignoring case.
            if (category.equalsIgnoreCase("Private_RichMedia"))
            {
                Log.i("GATracker", "action " + " " + action + "  label  " + label);
            }

            EasyTracker.getTracker().trackEvent(category, action, label, 1);

            // Flurry
            final Map<String, String> params = new HashMap<String, String>();
            params.put("category", category);
            if (label != null)
            {
                params.put("label", label);
            }
            FlurryAgent.logEvent(action, params);

            // Mix Panel
            try
            {
                // This backend is optional: when the shared field is null, the event goes only to
                // the first two.
                if (BaseActivity.mMixpanel != null)
                {
                    final JSONObject paramsJSON = new JSONObject();
                    paramsJSON.put("category", category);
                    if (label != null)
                    {
                        paramsJSON.put("label", label);
                    }
                    BaseActivity.mMixpanel.track(action, paramsJSON);
                }
            }
            catch (JSONException e)
            {
                // A JSON error here is printed instead of reaching the outer catch; the other two
                // backends have already been called by then.
                e.printStackTrace();
            }

        }
        catch (final Exception exp)
        {
            Log.e("GATracker", "GATracker :: trackEvent: ", exp);
        }
    }

    /**
     * Each of the enumeration item represents an event. Event has category and
     * action.
     */
    public enum GAEvents
    {
        /**
         * Each constant pairs a category with an action. The category is sent as the event
         * category and as the category parameter. The action is the event action and the event
         * name for the other backends.
         */
        TOUR_REGISTRATION("Tour", "Tour_Registration"),        TOUR_DONE_CLICKED("Tour", "Tour_Done_Clicked"),

        REGISTRATION_STARTED("Registration", "Registration_Started"),
        REGISTRATION_COMPLETED("Registration", "Registration_Completed"),
        REGISTRATION_NEW_USER("Registration", "Registration_New_User"),
        REGISTRATION_RETURN_USER("Registration", "Registration_Return_User"),

        CHANGE_COUNTRY("Registration", "Change_Country"),
        PHONE_NO_VALIDATED("Registration", "Phone_No_Validated"),
        PHONE_NO_CHANGED("Registration", "Phone_No_Changed"),

        VERIFICATION_STARTED("Registration", "Verification_Started"),
        VERIFICATION_COMPLETED("Registration", "Verification_Completed"),

        DISCOVER_SCREEN_SHOWN("Registration", "Discover_Screen_Shown"),
        DISCOVER_SCREEN_NEXT("Registration", "Discover_Screen_Next"),

        CONTACT_SYNC_STARTED("Contact_Sync", "Contact_Sync_Started"),
        CONTACT_SYNC_COMPLETED("Contact_Sync", "Contact_Sync_Completed"),

        TC_CLICKED("Misc", "T_&_C_Clicked"),

        PULL_TO_REFRESH("Misc", "Pull_To_Refresh"),

        LOAD_MORE("Misc", "Load_More"),

        LONG_TAP("Misc", "Long_Tap"),

        // Profile
        PROFILE_SCREEN_SHOWN("Profile", "Profile_Screen_Shown"),
        PROFILE_SCREEN_SAVE("Profile", "Profile_Screen_Save"),
        PROFILE_SCREEN_CANCEL("Profile", "Profile_Screen_Cancel"),

        PROFILE_CHANGED("Profile", "Profile_Changed"),

        // Message Post/Receive
        REPLY("Public", "Reply"),

        POST("Public", "Post"),
        POST_RESULT("Public", "Post_Result"),

        SHARE("Public", "Share"),
        SHARE_RESULT("Public", "Share_Result"),
        SHARE_EXTERNAL("Public", "Share_External"),

        REPOST("Public", "Repost"),
        REPOST_RESULT("Public", "Repsot_Result"),

        INVITE("Public", "Invite"),
        INVITE_RESULT("Public", "Invite_Result"),

        GROUP_UNJOINED("Public", "Group_Unjoined"),
        GROUP_JOINED("Public", "Group_Joined"),

        REPOSRT_ABUSE("Public", "Report_Abuse"),
        REPOSRT_ABUSE_RESULT("Public", "Report_Abuse_Result"),

        SPREAD_THE_WORLD("Public", "Spread_The_World"),
        SPREAD_THE_WORLD_RESULT("Public", "Spread_The_World_Result"),

        // Tapping at various entries in the home
        VIEW_SINGLE_MESSAGE("Public", "View_Single_Message"),
        VIEW_COMMUNITY_VIEW("Public", "View_Community_View"),
        REPLY_CLICKED("Public", "Reply_Clicked"),
        FAVORITE_CLICKED("Public", "Favorite_Clicked"),

        GET_FAVORITES("Public", "Get_Favorites"),
        GET_REPLIES("Public", "Get_Replies"),

        // Explore
        EXPLORE_SEARCH("Explore", "Explore_Search"),

        // Contact Info
        CONTACT_INFO_SCREEN("Contact", "Contact_Info_Screen"),

        // Settings
        SETTINGS_ACTION("Settings", "Settings_Action"),

        // Disable
        DISABLE_NOTIFICATIONS("Disable", "Disable_Notifications"),
        DISABLE_TILL_CLICKED("Disable", "Disable_Till_Clicked"),
        ALLOW_PRIVATE("Disable", "Allow_Private"),

        // About
        ABOUT_ACTION("About", "About_Action"),

        NEW_CHAT("Private", "New_Chat"),

        GROUP_CHAT("Private", "Group_Chat"),

        CHAT_INFO_CLICKED("Private", "Chat_Info_Clicked"),

        ADD_MEMBER_CLICKED("Private", "Add_Member_Clicked"),

        LEAVE_AND_DELETE_CLCIKED("Private", "Leave_And_Delete_Clicked"),

        P2P_TO_GROUP("Private", "P2P_To_Group"),

        SAY_HELLO("Private", "Say_Hello"),

        EMOTICON_TAPPED("Private", "Emoticon_Tapped"),

        EMOTICON_TAB_CHANGED("Private", "Emoticon_Tab_Changed"),

        EMOTICON_PACK_ADDED("Private", "Emoticon_Pack_Added"),

        EMOTICON_PACK_REMOVED("Private", "Emoticon_Pack_Removed"),

        EMOTICON_PACK_DETAILS("Private", "Emoticon_Pack_Details"),

        EMOTICON_SUBMIT_CLICKED("Private", "Emoticon_Submit_Clicked"),

        /**
         * Constants in this category get the extra info log in trackEvent.
         */
        PHOTO_ATTACHMENT("Private_RichMedia", "Photo_Attachment"),

        PHOTO_CAMERA("Private_RichMedia", "Photo_Camera"),

        PHOTO_GALLERY("Private_RichMedia", "Photo_Gallery"),

        PHOTO_DOWNLOADED("Private_RichMedia", "Photo_Downloaded"),

        PHOTO_VIEWED("Private_RichMedia", "Photo_Viewed"),

        PHOTO_CANCELLED("Private_RichMedia", "Photo_Cancelled"),

        PHOTO_RETRY("Private_RichMedia", "Photo_Retry");

        /**
         * Set once by the constructor. trackEvent calls equalsIgnoreCase on the category, so it
         * must not be null.
         */
        private String category;
        private String action;

        private GAEvents(final String category, final String action)
        {
            this.category = category;
            this.action = action;
        }

        public final String getCategory()
        {
            return category;
        }

        public final String getAction()
        {
            return action;
        }
    }

}
