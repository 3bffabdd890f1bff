package com.zalrebex.replyall.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zalrebex.privatechat.ui.ChatActivity;
import com.zalrebex.replyall.controls.IntentChooser;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.ui.DiscoverActivity;
import com.zalrebex.replyall.ui.ExploreGroupViewActivity;
import com.zalrebex.replyall.ui.ForwardActivity;
import com.zalrebex.replyall.ui.PublicGroupActivity;
import com.zalrebex.replyall.ui.PublicMessageViewActivity;
import com.zalrebex.replyall.ui.PublicPostFormActivity;
import com.zalrebex.replyall.ui.PublicPostReplyActivity;
import com.zalrebex.replyall.ui.SettingsActivity;
import com.zalrebex.replyall.ui.TellAFriendActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Utility helper class for opening various activities throughout the app and
 * pass in extra datas to activity. The idea is to keep code clean and avoid the
 * repititions of opening Activities throughout the app
 */

public final class UtilsActivity {
    /**
     * Display Chooser for sharing intent
     * 
     * @param context
     * @param msg
     * @param ts
     */
    public static void displayAppChooser(final Context context, final String msg, final long ts) {
        // Builds the share chooser from every activity that accepts a plain-text ACTION_SEND. If
        // none resolve, the chooser is still shown with an empty list.
        final PackageManager pm = context.getPackageManager();

        // query intent
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Flags of 0 means no match filtering, so the list may include activities without
        // CATEGORY_DEFAULT.
        final List<ResolveInfo> launchables = pm.queryIntentActivities(sharingIntent, 0);

        final ArrayList<ResolveInfo> chooserAppList = new ArrayList<ResolveInfo>();

        // Copies into an ArrayList because IntentChooser takes an ArrayList, not the List the
        // query returns.
        for (final ResolveInfo rInfo : launchables) {
            chooserAppList.add(rInfo);
        }

        // The title comes from a string resource id held as a literal, so it goes stale if the
        // resources are regenerated.
        final IntentChooser dlg = new IntentChooser(pm, context.getString(2131099982), msg, ts, chooserAppList,
                context);

        // show menu
        dlg.show();
    }

    /**
     * Opens Share/ Forward Activity giving a chance to select a group to share
     * the content to.
     * 
     * @param context
     * @param publicGroup
     * @param postId
     * @param postMsg
     * @param postTimestamp
     */
    public static void openShare(final Context context, final PublicGroup publicGroup, final String postId,
            final String postMsg, final String postTimestamp) {
        // A null group opens nothing and does nothing else, so callers get no sign that the screen
        // did not open.
        if (publicGroup != null) {
            final Intent intent = new Intent(context, ForwardActivity.class);
            intent.putExtra("group_name", publicGroup.getName());
            intent.putExtra("group_image_url", publicGroup.getImageUrl());
            // "members" carries whatever type getTotalSubscribers returns. openGroupWithData puts
            // a String under the same key, so the receiver has to read it by the type that matches
            // its caller.
            intent.putExtra("members", publicGroup.getTotalSubscribers());
            intent.putExtra("post_id", postId);
            intent.putExtra("post_message", postMsg);
            intent.putExtra("post_time_stamp", postTimestamp);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Opens Share/ Forward Activity giving a chance to select a group to share
     * the content to.
     * 
     * @param context
     * @param publicDataItem
     */
    public static void openShare(final Context context, final PublicDataItem publicDataItem) {
        // A null item is ignored silently. Unlike the group overload, no "members" extra is sent.
        if (publicDataItem != null) {
            final Intent intent = new Intent(context, ForwardActivity.class);
            intent.putExtra("group_name", publicDataItem.getGroup());
            intent.putExtra("group_image_url", publicDataItem.getImage());
            intent.putExtra("post_id", publicDataItem.getPostId());
            intent.putExtra("post_message", publicDataItem.getMessage());
            intent.putExtra("post_time_stamp", publicDataItem.getTimestamp());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Opens Public Messages Screen
     * 
     * @param context
     * @param groupId
     * @param name
     * @param isSubscribers
     */
    public static void openPublicGroupActivity(final Context context, final String groupId, final String name,
            final int isSubscribers) {
        final Intent intent = new Intent(context, PublicGroupActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", name);
        // The subscription flag is an int here but a boolean in the ExploreGroupViewActivity
        // helpers, so the key "group_is_subscribed" has a different type depending on the target
        // screen.
        intent.putExtra("group_is_subscribed", isSubscribers);
        // RESET_TASK_IF_NEEDED only changes behaviour when the activity starts a new task or is
        // brought to the front. SINGLE_TOP is not set, so repeated calls stack new instances.
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    /**
     * Opens Explore Group
     * 
     * @param context
     * @param id
     * @param name
     * @param description
     * @param owner
     * @param isSubscribed
     * @param postCount
     * @param imageUrl
     * @param subscribersCount
     * @param doesGroupExists
     */
    public static void openGroupWithData(final Context context, final String id, final String name,
            final String description, final String owner, final boolean isSubscribed, final String postCount,
            String imageUrl, final String subscribersCount, final boolean doesGroupExists) {
        // All counts are passed as Strings. The receiving screen has to parse them and handle null
        // or non-numeric values.
        final Intent intent = new Intent(context, ExploreGroupViewActivity.class);
        intent.putExtra("group_id", id);
        intent.putExtra("group_name", name);
        intent.putExtra("group_description", description);
        intent.putExtra("group_owner", owner);
        intent.putExtra("group_is_subscribed", isSubscribed);
        intent.putExtra("group_total_post_count", postCount);
        intent.putExtra("group_image_url", imageUrl);
        intent.putExtra("members", subscribersCount);
        // doesGroupExists lets the caller say whether full group data is already present. The
        // other ExploreGroupViewActivity helpers always pass false.
        intent.putExtra("group_exists", doesGroupExists);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens Explore Group screen with minimal user info available. This method
     * is designed to use in cases where group info is unknown all it can have
     * is, group id,name and subscription status
     * 
     * @param context
     * @param id
     * @param name
     * @param isSubscribed
     */
    public static void openExploreGroupfromOriginator(final Context context, final String id, final String name,
            final boolean isSubscribed) {
        // Only the id, name and subscription status are known. "group_exists" is forced to false
        // so the screen knows the other fields are missing.
        final Intent intent = new Intent(context, ExploreGroupViewActivity.class);
        intent.putExtra("group_id", id);
        intent.putExtra("group_name", name);
        intent.putExtra("group_is_subscribed", isSubscribed);
        intent.putExtra("group_exists", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens Explore Group screen
     * 
     * @param activity
     * @param id
     * @param name
     * @param description
     * @param owner
     * @param isSubscribed
     * @param postCount
     * @param imageUrl
     * @param subscribersCount
     */
    public static void openGroupWithDataForResult(final Activity activity, final String id, final String name,
            final String description, final String owner, final boolean isSubscribed, final String postCount,
            String imageUrl, final String subscribersCount) {
        // Takes an Activity rather than a Context because startActivityForResult needs one. The
        // result arrives in the caller's onActivityResult with request code 0, the same code every
        // ForResult helper here uses.
        final Intent intent = new Intent(activity, ExploreGroupViewActivity.class);
        intent.putExtra("group_id", id);
        intent.putExtra("group_name", name);
        intent.putExtra("group_description", description);
        intent.putExtra("group_owner", owner);
        intent.putExtra("group_is_subscribed", isSubscribed);
        intent.putExtra("group_total_post_count", postCount);
        intent.putExtra("group_image_url", imageUrl);
        intent.putExtra("members", subscribersCount);
        // This always sends false even though full group data is supplied, which differs from
        // openGroupWithData.
        intent.putExtra("group_exists", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Opens Replies Screen
     * 
     * @param context
     * @param publicDataItem
     */
    public static void openReplies(final Context context, final PublicDataItem publicDataItem) {
        // No null check here, so a null publicDataItem throws NullPointerException, unlike
        // openShare and openPostReply.
        final Intent intent = new Intent(context, PublicMessageViewActivity.class);
        intent.putExtra("group_id", publicDataItem.getGrpId());
        intent.putExtra("group_name", publicDataItem.getGroup());
        intent.putExtra("group_image_url", publicDataItem.getImage());
        intent.putExtra("post_id", publicDataItem.getPostId());
        intent.putExtra("post_message", publicDataItem.getMessage());
        intent.putExtra("post_time_stamp", publicDataItem.getTimestamp());
        intent.putExtra("post_reply_count", publicDataItem.getReplyCount());
        intent.putExtra("post_favorite_count", publicDataItem.getFavoriteCount());
        intent.putExtra("post_repost_count", publicDataItem.getRepostCount());
        intent.putExtra("post_is_favorite", publicDataItem.getUserFavoriteStatus());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens Replies Screen
     * 
     * @param activity
     * @param id
     * @param name
     * @param postId
     * @param imageUrl
     */
    public static void openReplies(final Activity activity, final long id, final String name, final long postId,
            final String imageUrl) {
        final Intent intent = new Intent(activity, PublicMessageViewActivity.class);
        // The ids are longs here while the PublicDataItem overloads pass whatever its getters
        // return. The receiver has to read "group_id" and "post_id" with the matching getter type,
        // or it gets the default value.
        intent.putExtra("group_id", id);
        intent.putExtra("group_name", name);
        intent.putExtra("group_image_url", imageUrl);
        intent.putExtra("post_id", postId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Opens Replies Screen
     * 
     * @param activity
     * @param publicDataItem
     * @param id
     */
    public static void openRepliesUsingDataItem(final Activity activity, final PublicDataItem publicDataItem,
            final long id) {
        // publicDataItem must not be null. The id argument is sent as "post_time_stamp", not as a
        // group or post id.
        final Intent intent = new Intent(activity, PublicMessageViewActivity.class);
        intent.putExtra("group_id", publicDataItem.getGrpId());
        intent.putExtra("group_name", publicDataItem.getGroup());
        intent.putExtra("group_image_url", publicDataItem.getImage());
        intent.putExtra("post_id", publicDataItem.getPostId());
        intent.putExtra("post_message", publicDataItem.getMessage());
        intent.putExtra("post_time_stamp", id);
        // "from_replies" = 1 tells the target which entry point was used. It pairs with
        // "from_explore" in the overload below.
        intent.putExtra("from_replies", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Open Replies Screen
     * 
     * @param activity
     * @param id
     * @param name
     * @param postId
     * @param message
     * @param timeStamp
     * @param imageUrl
     */
    public static void openReplies(Activity activity, long id, String name, long postId, String message,
            final long timeStamp, String imageUrl) {
        final Intent intent = new Intent(activity, PublicMessageViewActivity.class);
        intent.putExtra("group_id", id);
        intent.putExtra("group_name", name);
        intent.putExtra("group_image_url", imageUrl);
        intent.putExtra("post_id", postId);
        intent.putExtra("post_message", message);
        intent.putExtra("post_time_stamp", timeStamp);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Marks the launch as coming from explore. Adding this extra after the flag has no effect
        // on ordering, because extras and flags are independent.
        intent.putExtra("from_explore", 1);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Opens Post Form to create new post to a group
     * 
     * @param context
     */
    public static void openPostForm(final Context context) {
        final Intent intent = new Intent(context, PublicPostFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens Post form to reply to a post from public group
     * 
     * @param context
     * @param publicDataItem
     */
    public static void openPostReply(final Context context, final PublicDataItem publicDataItem) {
        if (publicDataItem != null) {
            final Intent intent = new Intent(context, PublicPostReplyActivity.class);
            intent.putExtra("group_id", publicDataItem.getGrpId());
            intent.putExtra("group_name", publicDataItem.getGroup());
            intent.putExtra("group_image_url", publicDataItem.getImage());
            intent.putExtra("post_id", publicDataItem.getPostId());
            intent.putExtra("post_message", publicDataItem.getMessage());
            intent.putExtra("post_time_stamp", publicDataItem.getTimestamp());
            intent.putExtra("post_reply_count", publicDataItem.getReplyCount());
            intent.putExtra("post_favorite_count", publicDataItem.getFavoriteCount());
            intent.putExtra("post_repost_count", publicDataItem.getRepostCount());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Opens Post form to reply to a post from public group
     * 
     * @param activity
     * @param publicDataItem
     */
    public static void openPostReplyForResult(final Activity activity, final PublicDataItem publicDataItem) {
        // Same extras as openPostReply, but the result returns to the calling activity with
        // request code 0.
        if (publicDataItem != null) {
            final Intent intent = new Intent(activity, PublicPostReplyActivity.class);
            intent.putExtra("group_id", publicDataItem.getGrpId());
            intent.putExtra("group_name", publicDataItem.getGroup());
            intent.putExtra("group_image_url", publicDataItem.getImage());
            intent.putExtra("post_id", publicDataItem.getPostId());
            intent.putExtra("post_message", publicDataItem.getMessage());
            intent.putExtra("post_time_stamp", publicDataItem.getTimestamp());
            intent.putExtra("post_reply_count", publicDataItem.getReplyCount());
            intent.putExtra("post_favorite_count", publicDataItem.getFavoriteCount());
            intent.putExtra("post_repost_count", publicDataItem.getRepostCount());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * Opens Private Chat Screen
     * 
     * @param context
     * @param chatId
     * @param chatTitle
     */
    public static void openChatConversation(final Context context, final String chatId, final String chatTitle) {
        // The class is held in a variable only to build the explicit intent. The chat id reuses
        // the "group_id" key.
        final Class<?> clz = ChatActivity.class;
        final Intent intent = new Intent(context, clz);
        intent.putExtra("group_id", chatId);
        // A null title adds no extra at all, so the chat screen sees no "group_name" key rather
        // than a null value.
        if (chatTitle != null) {
            intent.putExtra("group_name", chatTitle);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens Private Chat Screen
     * 
     * @param activity
     * @param chatId
     */
    public static void openChatConversationForResult(final Activity activity, final String chatId) {
        // No title is passed, so the chat screen has to resolve its own name from the id.
        final Class<?> clz = ChatActivity.class;
        final Intent intent = new Intent(activity, clz);
        intent.putExtra("group_id", chatId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Opens Tell A Friend Screen
     * 
     * @param context
     */
    public static void openTellAFriend(final Context context) {
        final Intent intent = new Intent(context, TellAFriendActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens Discover Screen
     * 
     * @param context
     */
    public static void openDiscover(final Context context) {
        final Intent intent = new Intent(context, DiscoverActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens Settings Screen
     * 
     * @param context
     */
    public static void openSettings(final Context context) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
