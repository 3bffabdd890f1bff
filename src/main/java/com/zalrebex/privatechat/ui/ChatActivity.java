/*
 * Shows one chat room's messages, sends text and media into that room, and keeps the list in step
 * with message events. Loader tasks fill MessagesAdapter through onMessageLoadStart and
 * onMessageLoadComplete. Post, receive and download state broadcasts and stream messages then
 * update single rows by client id, and insert messages the adapter does not hold yet. The
 * attachment and emoticon popups, picker activities and viewer activities report back through
 * onClick and onActivityResult, which turn each result into post parameters for MessageService. On
 * API 11 and later the loader runs in onStart and the state receiver is dropped in onStop; on
 * earlier versions both happen in onResume and onPause. The emoticon-update receivers and the
 * unsent draft always follow onResume and onPause.
 */
package com.zalrebex.privatechat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple.MediaStatus;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.MediaMetadata;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.message.server.LocationInfo;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.ui.AudioPlayerActivity;
import com.zalrebex.media.ui.PhotoPreviewActivity;
import com.zalrebex.media.ui.VideoPlayerActivity;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.MediaUtils.MediaSource;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;
import com.zalrebex.media.utils.StorageUtils;
import com.zalrebex.message.post.params.FileBasedMediaMessagePostParams;
import com.zalrebex.message.post.params.LocationMessagePostParams;
import com.zalrebex.message.post.params.MessagePostParamsFactory;
import com.zalrebex.message.post.params.TextMessagePostParams;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.message.state.MessageStateEventReceiver;
import com.zalrebex.message.state.MessageStateEventReceiver.StateEventTypeParams;
import com.zalrebex.message.state.MessageStateListener;
import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.ui.params.PrivateMessagesLoaderParams;
import com.zalrebex.privatechat.ui.task.PrivateMessagesLoaderTask;
import com.zalrebex.replyall.GATracker.GAEvents;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.ContactPhotoLoader;
import com.zalrebex.replyall.controls.AttachmentPopUp;
import com.zalrebex.replyall.controls.EmoticonDialog;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;
import com.zalrebex.replyall.utils.UtilsEmoticons;
import com.zalrebex.replyall.utils.UtilsUI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChatActivity extends PrivateBaseActivity implements OnClickListener, MessageStateListener
{
    /**
     * Returned by getCurrentScreen as this screen's name for event tracking.
     */
    private final String GA_TAG = "PvtConversationView";
    /**
     * Adapter position of the first unread message, or -1 when there is none.
     * onMessageLoadComplete copies it from the loader params. getView sets it back to -1 as soon
     * as it draws the unread banner at that row, so the banner appears once per load.
     */
    int demarcationPos = -1;
    TextView titleBarTextView;
    PrivateGroup privateGroup;
    ContactPhotoLoader mPhotoLoader;
    PrivateGroupManager pgm;
    Activity mContext;
    Intent intent = null;
    boolean flagAlrdyDisplayedPendingView = false;
    ImageView mImageGrpInfo, mImageAttachment;
    EmoticonDialog ed = null;
    AttachmentPopUp attachmentPopUp = null;
    /**
     * Set by the global layout listener whenever the root view is more than 100 px shorter than
     * the window. The emoticon button hides the soft keyboard only while this is true.
     */
    boolean isKeyboardDisplayed = false;
    
    /**
     * Holds the text that checkSelectedEmoticons last wrote into the edit box; a send clears it.
     */
    String SendingMsg = "";
    EditText mEditTextMessage;
    Button btnSend, btnEmoticons;
    /**
     * Static and public, so code outside this instance can set it. It is passed as the emoticon
     * flag of the next text post and reset to false after each send.
     */
    public static boolean hasEmoticons = false;
    private String key_group_id;
    SpannableStringBuilder editTextSSB = null;

    RelativeLayout mRelativeLayoutBackground;
    ListView mListView;
    /**
     * Read together with emot_id by checkSelectedEmoticons when the emoticon dialog is dismissed;
     * an emoticon is inserted only while this is true, and the flag is cleared afterwards.
     */
    public static boolean isEmoteSelected = false;

    protected BroadcastReceiver brstart, brstop;

    /**
     * Key into UtilsEmoticons.getEmoticonsObjects for the emoticon to insert.
     * checkSelectedEmoticons always resets it to "", whether or not anything was inserted.
     */
    public static String emot_id = "";

    /**
     * Recomputed each time the attachment popup opens; the capture branch of onClick refuses to
     * launch the camera when it is false.
     */
    private boolean isTakePhotoEnabled;

    private boolean isRecordVideoEnabled;

    /**
     * Output URI placed in the camera intent before launch. Request 4 in onActivityResult reads
     * the photo from here, not from the result intent.
     */
    private Uri currentImageUri;

    /**
     * True only between registering brstart and brstop in onResume and unregistering them in
     * onPause, so onPause never unregisters receivers it did not register.
     */
    private boolean receiversRegistered = false;

    /**
     * Logged-in account name, read in onResume; getView compares each message's sender phone with
     * it to decide which rows are the user's own.
     */
    private String mLoggedUserName = null;

    private ImageLoader mImageLoader = null;

    /**
     * Copied from the loader params on each valid load; getView stores it as the room's read count
     * once the unread banner is drawn.
     */
    private int totalMessages;

    private int readMessages;

    /**
     * totalMessages minus readMessages, shown in the unread banner and zeroed by getView after the
     * banner is drawn.
     */
    private int unreadCount;

    /**
     * When false, the next onMessageLoadComplete leaves the list scroll untouched and then sets
     * this back to true. onActivityResult clears it on return from the photo preview, audio
     * player, video player and map viewer, so a reload does not jump away from the row the user
     * opened. It is volatile because onActivityResult writes it and the load callbacks read it.
     */
    private volatile boolean adjustMsgPositionOnLoad = true;

    /**
     * Guards the null check, registration and unregistration of mediaEventReceiver, so the
     * receiver is registered at most once until onPause or onStop drops it.
     */
    private final Object mediaEventRegistrationLock = new Object();

    private MessageStateEventReceiver mediaEventReceiver;

    /**
     * Single adapter behind mListView; every state-event handler finds rows through it by client
     * id.
     */
    private MessagesAdapter madp;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to run before any content is set, and Android throws if it
        // comes after setContentView, so it is the first call here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pvt_msg_act_lay);

        mContext = this;
        mPhotoLoader = new ContactPhotoLoader(mContext);
        mImageLoader  = new ImageLoader(mContext);
        pgm = new PrivateGroupManager(mContext);
        madp = new MessagesAdapter(mContext);
        mListView.setAdapter(madp);

        intent = getIntent();
        if (!intent.hasExtra("group_id"))
        {
            finish();
        }
        // The group id keys the message queries, the draft preference, every event-room filter and
        // each post parameter set below.
        key_group_id = intent.getStringExtra("group_id");
        privateGroup = pgm.getGroup(key_group_id);

        btnSend.setOnClickListener(this);
        mImageGrpInfo.setOnClickListener(this);
        mImageAttachment.setOnClickListener(this);
        btnSend.requestFocus();
        btnEmoticons.setOnClickListener(this);
        // The type is compared case-insensitively, and displayOverlay(7) runs only for groups that
        // were found, have a type, and whose type is not "g".
        if(privateGroup!=null && privateGroup.getType()!=null && !privateGroup.getType().equalsIgnoreCase("g")){
        	displayOverlay(7);
        }
        // The attachment icon is wired only for groups that were found and are not isGupshupRoom
        // rooms; in every other case, including a failed group lookup, the icon is hidden.
        if(privateGroup!=null && !privateGroup.isGupshupRoom()){
            mImageAttachment.setOnClickListener(this);
        }
        else{
            mImageAttachment.setVisibility(View.GONE);
        }
        final View activityRootView = findViewById(R.id.lay_root);
        // Runs on every layout pass of the root view. The height difference between the window
        // root and this view is used as a sign that the soft keyboard is showing.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // Example: window height 1920 and root view height 1100 give heightDiff 820, so
                // the keyboard counts as shown and both popups close. A difference of 60 from the
                // status bar alone stays under 100 and counts as hidden.
                if (heightDiff > 100)
                { // if more than 100 pixels, its probably a keyboard...
                    isKeyboardDisplayed = true;

                    if (ed != null && ed.isShowing())
                    {
                        ed.dismiss();
                    }
                    if (attachmentPopUp != null && attachmentPopUp.isShowing())
                    {
                        attachmentPopUp.dismiss();
                    }
                } else
                {
                    isKeyboardDisplayed = false;
                    if (ed != null)
                    {
                        if (ed.isShowing())
                        {
                            // While the keyboard is down, an open emoticon dialog is moved above
                            // the emoticon button. Example: button at (40, 1500), dialog height
                            // 800 and a 1080x1920 screen give position (35, 700), width 1060 and
                            // height 960.
                            int coords[] = new int[2];
                            btnEmoticons.getLocationOnScreen(coords);
                            if (Utils.populateDisplayMatrics(mContext) != null)
                                ed.update(coords[0] - 5, coords[1] - ed.getHeight(), Utils.metrics.widthPixels-20,
                                        Utils.metrics.heightPixels / 2);
                        }
                    }
                }
            }
        });

        PrivateAPI privateAPI = new PrivateAPI(this);
        // Receives the result of fetchRoomMessages. Only onSuccess and onError act; the start,
        // finish and connection-failure callbacks do nothing.
        privateAPI.addObservers(new APIResponseListener()
        {

            @Override
            public void onConnectionFailure()
            {

            }

            @Override
            public void onStart()
            {

            }

            @Override
            public void onFinish()
            {

            }

            @Override
            public void onSuccess(Map<String, Object> itemMap)
            {
                // After a successful fetch, the code checks the provider for this room's rows that
                // are newer than the newest message in the adapter. A reload runs only when such
                // rows exist.
                if (itemMap.containsKey("success"))
                {
                    Cursor cur = null;
                    try
                    {
                        // The cutoff comes from getLastClientTimestamp. With an empty adapter it
                        // is 0, so every row with a positive clientCreateDate matches.
                        cur = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_MESSAGES, null,
                                "roomId = ? AND clientCreateDate > ?",
                                new String[]
                                    {
                                        key_group_id, Long.toString(madp.getLastClientTimestamp())
                                    }, null);
                        if (cur != null && cur.getCount() > 0)
                        {
                            // The loader gets the combined width of the two header icons, the same
                            // sum handleStreamMessage gives to the title calculation. Here its
                            // last argument is false, while the lifecycle reloads pass true.
                            new PrivateMessagesLoaderTask(pgm, key_group_id, mImageGrpInfo.getWidth() + mImageAttachment.getWidth(), mContext,
                                    ChatActivity.this, false).execute();
                        }
                    }
                    finally
                    {
                        if (cur != null)
                        {
                            cur.close();
                        }
                    }
                }
                else if (itemMap.containsKey("error") && itemMap.containsKey("errorReason"))
                {
                    // A response without "success" shows a toast only when both "error" and
                    // "errorReason" are present; any other shape is ignored.
                    Utils.showToastLong(mContext, (String) itemMap.get("errorReason"), false);
                }
            }

            @Override
            public void onError(Map<String, Object> errorMap)
            {
                // A failure shows the generic connection dialog only when the map is non-null and
                // has an "error" key.
                if (errorMap != null)
                {
                    if (errorMap.containsKey("error"))
                    {
                        Utils.showDialog(mContext, getString(R.string.action_error), getString(R.string.connection_error));
                    }
                }
            }
        });

        if (privateGroup != null)
        {
            // The fetch is skipped when the group lookup returned null, so no network request is
            // made for an unknown room.
            privateAPI.fetchRoomMessages(privateGroup);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (ed != null && ed.isShowing())
        {
            ed.dismiss();
        }
        if (attachmentPopUp != null && attachmentPopUp.isShowing())
        {
            attachmentPopUp.dismiss();
        }
        // Leaving the screen marks the whole room as read by copying the total message count into
        // the read count, whether or not the list was scrolled.
        int i = pgm.getTotalNoOfMessage(key_group_id);
        pgm.setReadMessageCount(key_group_id, i);

        // Result code 1 is reported to the activity that started this screen before the default
        // back handling finishes it.
        setResult(1);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id. The attachment popup passes its camera and gallery
        // buttons back to this same method, so those ids are handled in the final branch.
        if (v.getId() == mImageGrpInfo.getId())
        {
            ReplyAll.getTracker().trackEvent(mContext, GAEvents.CHAT_INFO_CLICKED, key_group_id);

            if (attachmentPopUp != null)
            {
                if (attachmentPopUp.isShowing())
                    attachmentPopUp.dismiss();
            }

            if (ed != null && ed.isShowing())
            {
                ed.dismiss();
            }

            // Opens ChatInfoActivity with request code 0. If it returns result 1, onActivityResult
            // passes result 1 upward and closes this screen as well.
            Intent intent = new Intent(mContext, ChatInfoActivity.class);
            intent.putExtra("group_id", key_group_id);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivityForResult(intent, 0);

        } else if (v.getId() == mImageAttachment.getId())
        {
            if (privateGroup != null)
            {
                ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_ATTACHMENT, privateGroup.getType());
            }
            else
            {
                ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_ATTACHMENT, null);
            }
            if (ed != null && ed.isShowing())
            {
                ed.dismiss();
            }
            // The attachment icon toggles the popup: a tap while it is showing only dismisses it,
            // and its dismiss listener then nulls the field.
            if (attachmentPopUp != null && attachmentPopUp.isShowing())
            {
                attachmentPopUp.dismiss();
            } else
            {
                View view = ((LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(2130903040, null);

                // The popup is built only when display metrics are available; otherwise the tap
                // does nothing visible.
                if (Utils.populateDisplayMatrics(mContext) != null)
                {
                    attachmentPopUp = new AttachmentPopUp(mContext, view);
                    attachmentPopUp.setOnDismissListener(new PopupWindow.OnDismissListener()
                    {

                        @Override
                        public void onDismiss()
                        {
                            attachmentPopUp = null;
                        }
                    });
                    RelativeLayout llTh = (RelativeLayout) mContext.findViewById(R.id.title_bar_holder);

                    int titleHeight = llTh.getHeight();

                    int location[] = new int[2];
                    v.getLocationOnScreen(location);
                    // Both popup actions report to this activity's onClick, which matches them by
                    // attachment_capturePic and attachment_galleryPic.
                    attachmentPopUp.setCameraActionListener(this);
                    attachmentPopUp.setGalleryActionListener(this);

                    // Drops the popup below the icon, moved 130 px left and 5 px down.
                    attachmentPopUp.showAsDropDown(v, -130, 5);

                    // Camera and video capability is checked each time the popup opens and
                    // remembered for the capture branch below.
                    isTakePhotoEnabled = MediaUtils.isPhotoCapturePossible(mContext);
                    isRecordVideoEnabled = MediaUtils.isVideoRecordingPossible(this);
                }
            }
        } else
        {
            if (v.getId() == btnSend.getId())
            {
                // Text is trimmed before sending, so "  ok  " is sent as "ok" and a
                // whitespace-only entry sends nothing and keeps the box as is.
                String messageToPost = mEditTextMessage.getText().toString().trim();
                if (!"".equals(messageToPost))
                {
                    // The factory returns the parameter type that matches MediaType.TEXT. The post
                    // is scoped to this room through MessageContextType.ROOM and the group id.
                    TextMessagePostParams postParams = (TextMessagePostParams) MessagePostParamsFactory.getMessagePostParams(MediaType.TEXT);
                    postParams.setTextMessagePostParams(messageToPost, hasEmoticons, MessageContextType.ROOM, key_group_id);
                    MessageService.initiateMessagePost(postParams, mContext);
                    // After MessageService takes the post, the emoticon flag, the cached text and
                    // the edit box are cleared; the row itself appears later through the post
                    // state events.
                    hasEmoticons = false;
                    SendingMsg = "";
                    mEditTextMessage.setText("");
                }
            }
            // These are separate if statements rather than else-if, but each compares against a
            // different view id, so at most one matches a click.
            if (v.getId() == btnEmoticons.getId())
            {
                if (attachmentPopUp != null && attachmentPopUp.isShowing())
                {
                    attachmentPopUp.dismiss();
                }
                if (ed != null && ed.isShowing())
                {
                    ed.dismiss();
                }
                // The keyboard is hidden before the dialog opens. The layout listener then sees
                // the shorter height difference and keeps an open dialog placed above the button.
                if (isKeyboardDisplayed)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
                }
                View view = ((LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(2130903056, null);
                if (Utils.populateDisplayMatrics(mContext) != null)
                {
                    // A fresh dialog is built for each tap. Its dismiss listener inserts any
                    // chosen emoticon through checkSelectedEmoticons and then drops the reference.
                    ed = new EmoticonDialog(this, mContext, view, Utils.metrics.widthPixels, Utils.metrics.heightPixels);
                    ed.setOnDismissListener(new PopupWindow.OnDismissListener()
                    {

                        @Override
                        public void onDismiss()
                        {
                            checkSelectedEmoticons();
                            ed = null;
                        }
                    });
                    int coords[] = new int[2];
                    v.getLocationOnScreen(coords);
                    // The dialog's bottom edge sits at the button's top, 5 px to its left,
                    // matching the placement the layout listener uses later.
                    ed.showAtLocation(v, Gravity.NO_GRAVITY, coords[0] - 5, coords[1] - ed.getHeight());
                }
            }
            if (v.getId() == R.id.attachment_capturePic)
            {
                // The camera opens only when capture is possible and external storage can be read
                // and written; otherwise an error toast is shown and a tracker event records it.
                if (isTakePhotoEnabled && StorageUtils.isRWExternalStoragePresent())
                {
                    ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_CAMERA, "success");

                    Intent i = MediaUtils.getIntentToTakePhoto(mContext);
                    // The output URI is read back out of the intent's extras and kept, because
                    // request 4 later takes the photo from this URI.
                    currentImageUri = (Uri) i.getExtras().get(MediaStore.EXTRA_OUTPUT);

                    startActivityForResult(i, 4);
                    if (attachmentPopUp != null && attachmentPopUp.isShowing())
                    {
                        attachmentPopUp.dismiss();
                    }
                }
                else
                {
                    ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_CAMERA, "error");

                    // If capture is possible, the failure must be storage, so the storage message
                    // is shown; otherwise the device-not-supported message is shown.
                    int targetedResId = isTakePhotoEnabled ? R.string.storage_not_available_message : R.string.device_not_supported_message;
                    Utils.showToastLong(mContext, getResources().getString(targetedResId), false);
                }
            }
            if (v.getId() == R.id.attachment_galleryPic)
            {
                if (StorageUtils.isRWExternalStoragePresent())
                {
                    ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_GALLERY, "success");

                    // The photo picker is wrapped in a chooser and started with request code 3.
                    // onActivityResult sends the chosen photo on to the preview screen.
                    Intent intent = Intent.createChooser(MediaUtils.getIntentToSelectPhoto(), getResources().getString(R.string.select_photo));
                    startActivityForResult(intent, 3);
                    if (attachmentPopUp != null && attachmentPopUp.isShowing())
                    {
                        attachmentPopUp.dismiss();
                    }
                }
                else
                {
                    ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_GALLERY, "error");

                    Utils.showToastLong(mContext, getResources().getString(R.string.storage_not_available_message), false);
                }
            }
        }
    }

    @Override
    public final void onMessageLoadStart(Object... params)
    {
        // Input controls are disabled while a load runs; onMessageLoadComplete enables them again,
        // even when its params turn out invalid.
        btnEmoticons.setEnabled(false);
        if (privateGroup != null && !privateGroup.isGupshupRoom()){
            mImageAttachment.setEnabled(false);
        }
        mEditTextMessage.setEnabled(false);
        btnSend.setEnabled(false);

        // params[0] is cast to PrivateMessagesLoaderParams; the loader task is expected to pass
        // that type first.
        PrivateMessagesLoaderParams pmlp = (PrivateMessagesLoaderParams) params[0];
        // Only loads that ask for it refresh the list and register for message state events.
        if(pmlp.isRegisterMediaEventReceiver()) {
            madp.notifyDataSetChanged();

            synchronized(mediaEventRegistrationLock) {
                // The null check inside the lock makes repeated loads register only one receiver.
                // A later onPause or onStop sets the field back to null, so the next load
                // registers again.
                if(mediaEventReceiver == null) {
                    mediaEventReceiver = new MessageStateEventReceiver(this);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                    lbm.registerReceiver(mediaEventReceiver, MessageStateEventReceiver.getPrivateRoomIntentFilter());                    
                }
            }
        }
    }

    @Override
    public final void onMessageLoadComplete(Object... params)
    {
        PrivateMessagesLoaderParams pmlp = (PrivateMessagesLoaderParams) params[0];
        // Invalid params skip every data update, but the controls below are still enabled again.
        if (pmlp.isValid())
        {
            readMessages = pmlp.getReadMessages();
            totalMessages = pmlp.getTotalMessages();
            // Example: 50 total and 45 read give 5, which the banner shows as 5 unread messages.
            unreadCount = totalMessages - readMessages;

            privateGroup = pmlp.getPrivateGroup();
            titleBarTextView.setText(pmlp.getGroupName());

            List<PrivateMessage> privateMessages = pmlp.getPrivateMessages();
            if (privateMessages != null)
            {
                demarcationPos = pmlp.getDemarcationPosition();
                // setDataSet may keep the current list when asked to compare, so the scroll logic
                // below can run against unchanged rows.
                madp.setDataSet(privateMessages, pmlp.isCheckPrivateMsgList());
                
                // A positive demarcation position selects the row before it, so one read message
                // stays above the banner; for example, 12 selects row 11. Zero selects row 0, and
                // -1 selects getCount(), which goes to the last row.
                if (adjustMsgPositionOnLoad) {
                    if (demarcationPos > 0)
                    {
                        mListView.setSelection(demarcationPos - 1);
                    }
                    else if (demarcationPos == 0)
                    {
                        mListView.setSelection(demarcationPos);
                    }
                    else
                    {
                        mListView.setSelection(madp.getCount());
                    }
                }
                else {
                    // One-shot skip: this load keeps the scroll position and the next load scrolls
                    // again.
                    adjustMsgPositionOnLoad = true;
                }
            }            
        }

        btnEmoticons.setEnabled(true);
        if (privateGroup != null && !privateGroup.isGupshupRoom()){
            mImageAttachment.setEnabled(true);
        }
        mEditTextMessage.setEnabled(true);
        btnSend.setEnabled(true);
    }

    @Override
    public final void onMessagePostPreprocessStart(Intent eventData)
    {
        // Events name their room in the MainKeyId extra; events for other rooms are logged and
        // ignored, so Send stays as it is.
        String room = eventData.getStringExtra(StateEventTypeParams.MainKeyId.name());
        if(!room.equals(key_group_id)) {
            Log.e("MediaInfo", "Ignoring onMessagePostPreprocessStart. currentRoom: " + key_group_id + ", eventRoom: " + room);
            return;
        }
        // Send stays disabled while a post is preprocessed; the complete and error callbacks
        // enable it again.
        btnSend.setEnabled(false);
    }

    @Override
    public final void onMessagePostPreprocessComplete(Intent eventData)
    {
        // After preprocessing the media file info is replaced in full (false), not just its
        // mutable part. Send is enabled again even when the event belonged to another room and the
        // handler ignored it.
        handleMessagePostStateEvent(eventData, "onMessagePostPreprocessComplete", false);
        btnSend.setEnabled(true);
    }

    @Override
    public final void onMessagePostPreprocessError(Intent eventData)
    {
        String room = eventData.getStringExtra(StateEventTypeParams.MainKeyId.name());
        if(!room.equals(key_group_id)) {
            Log.e("MediaInfo", "Ignoring onMessagePostPreprocessError. currentRoom: " + key_group_id + ", eventRoom: " + room);
            return;
        }

        // The error text is a string resource id plus format arguments carried in the event; the
        // arguments array is passed to String.format as its varargs.
        int resId = eventData.getIntExtra(StateEventTypeParams.ErrMsgResourceId.name(), -1);
        String[] errMsgVars = eventData.getStringArrayExtra(StateEventTypeParams.ErrMsgVars.name());
        btnSend.setEnabled(true);
        // Send is enabled again before the toast, so the user can retry at once.
        Utils.showToastLong(mContext, String.format(getResources().getString(resId), (Object[]) errMsgVars), false);
    }

    @Override
    public final void onMessagePostUploadStarted(Intent eventData)
    {
        // Upload stages update only the mutable part of each media file info, such as status and
        // progress (true).
        handleMessagePostStateEvent(eventData, "onMessagePostUploadStarted", true);
    }

    @Override
    public final void onMessagePostUploadProgress(Intent eventData)
    {
        handleMessagePostStateEvent(eventData, "onMessagePostUploadProgress", true);
    }

    @Override
    public final void onMessagePostUploadComplete(Intent eventData)
    {
        handleMessagePostStateEvent(eventData, "onMessagePostUploadComplete", true);
    }

    @Override
    public final void onMessagePostStart(Intent eventData)
    {
        handleMessagePostStateEvent(eventData, "onMessagePostStart", true);
    }

    @Override
    public final void onMessagePostComplete(Intent eventData)
    {
        // When a post completes, the message switches from client media form to server media form.
        // Existing rows get the client file infos attached to the server infos, and absent rows
        // get new file infos.
        PrivateMessage privateMessage = getPrivateMessage(eventData, "onMessagePostComplete");
        if (privateMessage == null)
        {
            return;
        }

        PrivateMessage existingMessage = madp.getMessage(privateMessage.getClientId());
        if(existingMessage != null) {
            // The previous content is kept so it can be put back if the new content cannot be read
            // as a server media message.
            ContentValues oldContent = existingMessage.getContent();
            existingMessage.setContent(privateMessage.getContent());

            if(!existingMessage.isMediaMessage()) {
                madp.notifyDataSetChanged();
                return;
            }

            MediaMessage smm = existingMessage.getServerMediaMessage(false);
            // If no server media message can be built, the row keeps its old content and is left
            // unchanged, so it goes on rendering from the client form.
            if(smm == null) {
            	existingMessage.setContent(oldContent);
                return;
            }

            MediaMessage cmm = existingMessage.getClientMediaMessage(true);
            if(cmm.isFileBasedMediaType()) {
                // media info objects can be out of sync with the event; the count is checked below
                int i = 0;
                for(MediaInfo mi : cmm.getMediaInfoList()) {
                    // Extras are keyed "MediaInfo_0", "MediaInfo_1" and so on, from the enum
                    // constant name. i is raised inside the key expression, so smm.get(i - 1)
                    // below refers to the same index whose extra was just read.
                    ContentValues mutableMediaContent = eventData.getParcelableExtra(StateEventTypeParams.MediaInfo.name() + "_" + i++);
                    MediaFileInfoTuple mfit = ((ClientMediaFileInfo) mi).getMediaFileInfo();
                    mfit.setMutableContent(mutableMediaContent);
                    ((ServerMediaFileInfo) smm.get(i - 1)).setClientMediaFileInfo(mfit);
                }

                // Refreshing is skipped when the event's MediaInfoCount differs from the number of
                // infos walked. A missing count reads as -1 and never matches.
                if(eventData.getIntExtra(StateEventTypeParams.MediaInfoCount.name(), -1) != i) {
                    Log.e("MediaInfo", "Media info count for existing post did not match in PostComplete. currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                    return;
                }
            }

            madp.notifyDataSetChanged();
        }
        else {
            if(!privateMessage.isMediaMessage()) {
                // A non-media message that is not yet listed is inserted in clientDate order, and
                // the list scrolls smoothly to where it landed.
                int addedPos = madp.addMessage(privateMessage);
                mListView.smoothScrollToPosition(addedPos);
                return;
            }

            MediaMessage smm = privateMessage.getServerMediaMessage(false);
            if(smm == null) {
                Log.e("MediaInfo", "Could not get as server media message in PostComplete. currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                return;
            }

            if(smm.isFileBasedMediaType()) {
                // media info objects can be out of sync with the event; the count is checked below
                int i = 0;
                for(MediaInfo mi : smm.getMediaInfoList()) {
                    ContentValues content = eventData.getParcelableExtra(StateEventTypeParams.MediaInfo.name() + "_" + i++);
                    // A row that is not yet listed has no client tuples, so each server info gets
                    // a new tuple filled with the full content from the matching extra.
                    MediaFileInfoTuple mfit = new MediaFileInfoTuple();
                    mfit.setContent(content);
                    ((ServerMediaFileInfo) mi).setClientMediaFileInfo(mfit);
                }

                if(eventData.getIntExtra(StateEventTypeParams.MediaInfoCount.name(), -1) != i) {
                    Log.e("MediaInfo", "Media info count for absent post did not match in PostComplete. currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                    return;
                }
            }

            int addedPos = madp.addMessage(privateMessage);
            mListView.smoothScrollToPosition(addedPos);
        }
    }

    @Override
    public final void onMessagePostError(Intent eventData)
    {
        handleMessagePostStateEvent(eventData, "onMessagePostError", true);
    }

    @Override
    public final void onMessageArrival(Intent eventData) {
        handleMessageReceiveStateEvent(eventData, "onMessageArrival");
    }

    @Override
    public final void onMessageDownloadInitiated(Intent eventData) {
        handleMessageReceiveStateEvent(eventData, "onMessageDownloadInitiated");
    }

    @Override
    public final void onMessageDownloadStarted(Intent eventData) {
        handleMessageReceiveStateEvent(eventData, "onMessageDownloadStarted");
    }

    @Override
    public final void onMessageDownloadProgress(Intent eventData) {
        handleMessageReceiveStateEvent(eventData, "onMessageDownloadProgress");
    }

    @Override
    public final void onMessageDownloadComplete(Intent eventData) {
        handleMessageReceiveStateEvent(eventData, "onMessageDownloadComplete");
    }

    @Override
    public final void onMessageDownloadError(Intent eventData) {
        handleMessageReceiveStateEvent(eventData, "onMessageDownloadError");
    }

    /**
     * Shared by the post state events. A listed message takes the new content in place; a message
     * that is not listed is inserted in clientDate order. setOnlyMutableMediaInfo chooses between
     * a partial and a full update of each client file info.
     */
    private void handleMessagePostStateEvent(Intent eventData, String eventMethod, boolean setOnlyMutableMediaInfo) {
        PrivateMessage privateMessage = getPrivateMessage(eventData, eventMethod);
        if(privateMessage == null) {
            return;
        }

        PrivateMessage existingMessage = madp.getMessage(privateMessage.getClientId());
        if(existingMessage != null) {
            // The whole message content is replaced before the media handling, so text and status
            // changes show even if the media count check fails below.
            existingMessage.setContent(privateMessage.getContent());
            if(!existingMessage.isMediaMessage()) {
                madp.notifyDataSetChanged();
                return;
            }

            MediaMessage cmm = existingMessage.getClientMediaMessage(true);
            if(cmm.isFileBasedMediaType()) {
                // media info objects can be out of sync with the event; the count is checked below
                int i = 0;
                for(MediaInfo mi : cmm.getMediaInfoList()) {
                    ClientMediaFileInfo cmfi = (ClientMediaFileInfo) mi;
                    ContentValues content = eventData.getParcelableExtra(StateEventTypeParams.MediaInfo.name() + "_" + i++);
                    // True writes only the mutable fields, used for upload stages and errors;
                    // false writes full content, used once preprocessing completes.
                    if(setOnlyMutableMediaInfo) {
                        cmfi.getMediaFileInfo().setMutableContent(content);
                    }
                    else {
                        cmfi.getMediaFileInfo().setContent(content);
                    }
                }

                // On a count mismatch the media fields may already have changed, but
                // notifyDataSetChanged is skipped, so they show at the next refresh.
                if(eventData.getIntExtra(StateEventTypeParams.MediaInfoCount.name(), -1) != i) {
                    Log.e("MediaInfo", "Media info count for existing post did not match in " + eventMethod + ". currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                    return;
                }
            }

            madp.notifyDataSetChanged();
        }
        else {
            if(!privateMessage.isMediaMessage()) {
                int addedPos = madp.addMessage(privateMessage);
                mListView.smoothScrollToPosition(addedPos);
                return;
            }

            // Passing false here lets the call return null when the content cannot be read as
            // client media; that case is logged and the message is not added.
            MediaMessage cmm = privateMessage.getClientMediaMessage(false);
            if(cmm == null) {
                Log.e("MediaInfo", "Could not get as client media message in " + eventMethod + ". currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                return;
            }

            if(cmm.isFileBasedMediaType()) {
                // media info objects can be out of sync with the event; the count is checked below
                int i = 0;
                for(MediaInfo mi : cmm.getMediaInfoList()) {
                    ClientMediaFileInfo cmfi = (ClientMediaFileInfo) mi;
                    ContentValues content = eventData.getParcelableExtra(StateEventTypeParams.MediaInfo.name() + "_" + i++);
                    if(setOnlyMutableMediaInfo) {
                        cmfi.getMediaFileInfo().setMutableContent(content);
                    }
                    else {
                        cmfi.getMediaFileInfo().setContent(content);
                    }
                }

                if(eventData.getIntExtra(StateEventTypeParams.MediaInfoCount.name(), -1) != i) {
                    Log.e("MediaInfo", "Media info count for absent post did not match in " + eventMethod + ". currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                    return;
                }
            }

            int addedPos = madp.addMessage(privateMessage);
            mListView.smoothScrollToPosition(addedPos);
        }
    }

    /**
     * Same shape as the post handler, but for incoming messages and download stages, which are
     * read through the server media message and the client file info attached to each server info.
     */
    private void handleMessageReceiveStateEvent(Intent eventData, String eventMethod) {
        PrivateMessage privateMessage = getPrivateMessage(eventData, eventMethod);
        if(privateMessage == null) {
            return;
        }

        PrivateMessage existingMessage = madp.getMessage(privateMessage.getClientId());
        if(existingMessage != null) {
            existingMessage.setContent(privateMessage.getContent());
            if(!existingMessage.isMediaMessage()) {
                madp.notifyDataSetChanged();
                return;
            }

            // The full content of each attached client tuple is replaced, not only its mutable
            // part.
            MediaMessage smm = existingMessage.getServerMediaMessage(true);
            if(smm.isFileBasedMediaType()) {
                // media info objects can be out of sync with the event; the count is checked below
                int i = 0;
                for(MediaInfo mi : smm.getMediaInfoList()) {
                    MediaFileInfoTuple mfit = ((ServerMediaFileInfo) mi).getClientMediaFileInfo();
                    ContentValues content = eventData.getParcelableExtra(StateEventTypeParams.MediaInfo.name() + "_" + i++);
                    mfit.setContent(content);
                }

                if(eventData.getIntExtra(StateEventTypeParams.MediaInfoCount.name(), -1) != i) {
                    Log.e("MediaInfo", "Media info count for existing receive did not match in " + eventMethod + ". currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                    return;
                }
            }

            madp.notifyDataSetChanged();
        }
        else {
            if(!privateMessage.isMediaMessage()) {
                int addedPos = madp.addMessage(privateMessage);
                mListView.smoothScrollToPosition(addedPos);
                return;
            }

            MediaMessage smm = privateMessage.getServerMediaMessage(false);
            if(smm == null) {
                Log.e("MediaInfo", "Could not get as server media message in " + eventMethod + ". currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                return;
            }

            if(smm.isFileBasedMediaType()) {
                // media info objects can be out of sync with the event; the count is checked below
                int i = 0;
                for(MediaInfo mi : smm.getMediaInfoList()) {
                    ContentValues content = eventData.getParcelableExtra(StateEventTypeParams.MediaInfo.name() + "_" + i++);
                    // An incoming message that is not yet listed has no attached tuples, so new
                    // ones are created from each extra and attached before insertion.
                    MediaFileInfoTuple mfit = new MediaFileInfoTuple();
                    mfit.setContent(content);
                    ((ServerMediaFileInfo) mi).setClientMediaFileInfo(mfit);
                }

                if(eventData.getIntExtra(StateEventTypeParams.MediaInfoCount.name(), -1) != i) {
                    Log.e("MediaInfo", "Media info count for absent receive did not match in " + eventMethod + ". currentRoom: " + key_group_id + ", clientId: " + privateMessage.getClientId());
                    return;
                }
            }

            int addedPos = madp.addMessage(privateMessage);
            mListView.smoothScrollToPosition(addedPos);
        }
    }

    /**
     * Builds the message from the PrivateMsg extra and returns null for messages that belong to
     * another room, which every caller treats as "ignore this event".
     */
    private PrivateMessage getPrivateMessage(Intent eventData, String method) {
        ContentValues content = eventData.getParcelableExtra(StateEventTypeParams.PrivateMsg.name());
        PrivateMessage pm = new PrivateMessage(content);
        if(!pm.getGroupId().equals(key_group_id)) {
            Log.e("MediaInfo", "Ignoring " + method + ". currentRoom: " + key_group_id + ", eventRoom: " + pm.getGroupId());
            return null;
        }
        return pm;
    }

    @Override
    protected void onResume()
    {

        super.onResume();

        // The account name is refreshed on each resume, before any rows are drawn, because getView
        // uses it to tell the user's own messages apart.
        mLoggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "account_username");
        List<PrivateGroupMember> members = pgm.getMembersForGroup(key_group_id);
        // A room with no stored members closes the screen, skipping draft restore, receiver
        // registration and loading.
        if (members != null && members.size() != 0)
        {
            // Member phone numbers are normalised with the country-code data on a worker thread,
            // so resume is not blocked by the lookup.
            Runnable counterThread = new Runnable()
            {
                @Override
                public void run()
                {
                    CountryCodeDataManager ccManager = new CountryCodeDataManager(mContext);
                    for (PrivateGroupMember member : members)
                    {
                        Utils.correctPhone(member.getMemberPhone(), ccManager);
                        member.setMemberPhone(Utils.correctPhone(member.getMemberPhone(), ccManager));
                    }
                }
            };
            // shutdown only stops new tasks from being accepted. The queued correction still runs,
            // and the single thread ends once it finishes.
            ExecutorService es = Executors.newSingleThreadExecutor();
            es.execute(counterThread);
            es.shutdown();
            
            // Load the stored message
            if (SharedPrefrencesUtils.getStringSharedPreferences(mContext, key_group_id) != null)
            {
                // The stored draft is put back only into an empty box, so text still present from
                // this session is never overwritten.
                if (mEditTextMessage.getText().length() <= 0)
                {
                    String unSentMessage = SharedPrefrencesUtils.getStringSharedPreferences(mContext, key_group_id);
                    mEditTextMessage.setText(unSentMessage);
                }
            }
            
            // Emoticon-set update broadcasts show toasts. On completion an open emoticon dialog is
            // closed and reopened through performClick, so it is rebuilt with the updated set.
            brstart = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Toast.makeText(mContext, R.string.updating_emoticons, Toast.LENGTH_SHORT).show();
                }
            };
            brstop = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Toast.makeText(mContext, R.string.updating_emoticons_complete, Toast.LENGTH_SHORT).show();
                    if(ed!=null)
                    {
                        if(ed.isShowing())
                        {
                            ed.dismiss();
                            btnEmoticons.performClick();
                        }
                    }
                }
            };
            // These use the context's registerReceiver, not LocalBroadcastManager, so onPause must
            // unregister them through the same context.
            registerReceiver(brstart, new IntentFilter("com.zalrebex.emoticons.events.update_started"));
            registerReceiver(brstop, new IntentFilter("com.zalrebex.emoticons.events.update_complete"));
            
            receiversRegistered = true;
            
            // Before API 11 the initial load runs here, paired with the receiver unregistration in
            // onPause; later versions load in onStart.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new PrivateMessagesLoaderTask(pgm, key_group_id, mImageGrpInfo.getWidth() + mImageAttachment.getWidth(), mContext, ChatActivity.this, true).execute();
            }
        }
        else
        {
            finish();
        }

    }

    @Override
    protected void onPause()
    {
        // The trimmed draft is saved under the group id. Blank text is saved as "", so onResume
        // does not restore an older draft; for example, "  hi " is stored as "hi".
        if (mEditTextMessage.getText() != null)
        {
            String unSentMessage = mEditTextMessage.getText().toString().trim();
            if (unSentMessage.length() > 0)
            {
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, key_group_id, unSentMessage);
            } else
            {
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, key_group_id, "");
            }
        }

        try
        {
            // Both receivers are unregistered only if onResume registered them, and the fields are
            // nulled. The catch covers the IllegalArgumentException unregisterReceiver throws for
            // a receiver that is not registered.
            if (receiversRegistered)
            {
                if (brstart != null)
                {
                    unregisterReceiver(brstart);
                    brstart = null;
                }
                if (brstop != null)
                {
                    unregisterReceiver(brstop);
                    brstop = null;
                }

                receiversRegistered = false;
            }
        } catch (IllegalArgumentException ie)
        { //if receiver not registered, then it throws this EXCEPTION
            Log.e("ChatActivity", "Catched Exception - Broadcast Receiver may not be registered", ie);
        }

        // On versions before API 11 the state receiver is dropped here, matching the load in
        // onResume. The lock keeps this from racing a registration in onMessageLoadStart.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            synchronized(mediaEventRegistrationLock) {
                if(mediaEventReceiver != null) {
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                    lbm.unregisterReceiver(mediaEventReceiver);
                    mediaEventReceiver = null;
                }
            }
        }
        
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // On API 11 and later every start reloads the room with true as the last loader argument;
        // earlier versions do this in onResume instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        new PrivateMessagesLoaderTask(pgm, key_group_id, mImageGrpInfo.getWidth() + mImageAttachment.getWidth(), mContext, ChatActivity.this, true).execute();
    }

    @Override
    protected void onStop()
    {
        // Matches onStart: on API 11 and later the state receiver lives from the load after
        // onStart until onStop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            synchronized(mediaEventRegistrationLock) {
                if(mediaEventReceiver != null) {
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                    lbm.unregisterReceiver(mediaEventReceiver);
                    mediaEventReceiver = null;
                }
            }
        }

        super.onStop();
    }

    @Override
    public final void setupView()
    {
        // Looks up the widget fields from the inflated layout. Both header icons start visible;
        // onCreate and getView may hide them later.
        btnSend = (Button) findViewById(R.id.send);
        btnEmoticons = (Button) findViewById(R.id.emoticons);
        mImageGrpInfo = (ImageView) findViewById(R.id.grp_info);
        mImageGrpInfo.setVisibility(View.VISIBLE);
        mImageAttachment = (ImageView) findViewById(R.id.img_attachment);
        mImageAttachment.setVisibility(View.VISIBLE);
        mRelativeLayoutBackground = (RelativeLayout) findViewById(R.id.lay_root);
        mEditTextMessage = (EditText) findViewById(R.id.EditText_message);
        mListView = (ListView) findViewById(R.id.private_chat_list);
        titleBarTextView = (TextView) findViewById(R.id.tv_title_bar_text);
    }

    @Override
    protected final void handleStreamMessage(String msg) {
        try {
            JSONObject jsonMsg = new JSONObject(msg);
            // optString gives "" for a missing key, so a message without messageEvent returns here
            // without any work.
            String eventType = jsonMsg.optString("messageEvent");
            if(eventType == null || "".equals(eventType)) {
                return;
            }

            if(eventType.equals("add")) {
                String id = jsonMsg.getString("_id");
                final PrivateMessage privateMessage = pgm.getMessageById(id);
                // A stream "add" changes the list only if the stored message exists, belongs to
                // this room, and its server id is not already among the rows.
                if(privateMessage != null && privateMessage.getGroupId().equals(key_group_id) && !madp.isDuplicateServerMessage(id)) {
                    // When newMsgRcvFlow is true the row is not appended here; the read count and
                    // the title are still updated.
                    if(!jsonMsg.optBoolean("newMsgRcvFlow", false)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // addItem appends at the end without regard to date, and the list
                                // then jumps to the last row; this work is marshalled onto the UI
                                // thread.
                                madp.addItem(privateMessage);
                                mListView.setSelection(madp.getCount());
                            }
                        });
                    }

                    // Every stream-added message in this room is counted as read at once, because
                    // the user is looking at the room.
                    pgm.setReadMessageCount(key_group_id, pgm.getTotalNoOfMessage(key_group_id));
                    // The title is computed on the calling thread and only the setText call is
                    // posted to the UI thread.
                    final String title = UtilsUI.calculateGroupNameForTitleBar2(pgm.getGroup(key_group_id), pgm, mImageGrpInfo.getWidth()
                            + mImageAttachment.getWidth(), mContext);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            titleBarTextView.setText(title);
                        }
                    });
                }
            }
            else if(eventType.equals("update-delivery")) {
                // A delivery update for a message in this room sets the delivered flag on the
                // matching row by client id, which shows its delivered icon.
                if(jsonMsg.has("messageId")) {
                    final String messageId = jsonMsg.getString("messageId");
                    final PrivateMessage pm = pgm.getMessageById(messageId);
                    if(pm != null && pm.getGroupId().equals(key_group_id)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                updateViewItemOnDelivery(pm.getClientId());
                            }
                        });

                    }
                }
            }
        } catch(Exception je) {
            Log.e("ChatActivity", "Could not handle StreamMessage", je);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // If the chat info screen returns 1, the same result is passed upward and this screen
        // closes; the switch below has no case 0, so nothing else runs for that request.
        if (requestCode == 0 && resultCode == 1)
        {
            Intent in = new Intent();
            setResult(1, in);
            finish();
        }

        try {
            switch(requestCode) {
            // The camera result (4) falls into the gallery case (3); requestCode decides where the
            // photo URI comes from and what happens to the path.
            case 4:
                // no break
    
            case 3: {
                Uri photoUri = null;
                if(requestCode == 3) {
                    if(resultCode == RESULT_OK) {
                        photoUri = data.getData();
                    }
                }
                else {
                    // a captured photo is written to currentImageUri
                    if(resultCode == RESULT_OK) {
                        photoUri = currentImageUri;
                    }
                }
    
                // A cancelled pick or capture leaves the URI null and returns without a message.
                if(photoUri == null) {
                    return;
                }
    
                // The URI is resolved to a file path. A null path means the photo cannot be used,
                // and the invalid-photo toast is shown.
                String path = MediaUtils.getMediaPath(photoUri, mContext, MediaType.PHOTO, null);
                if(path != null) {
                    // A gallery photo first goes to the preview screen with request 5; a camera
                    // photo is posted at once with RECORDER as its source.
                    if(requestCode == 3) {
                        Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
                        intent.putExtra("com.zalrebex.media.SRC_PHOTO_PATH", path);
                        intent.putExtra("com.zalrebex.media.PHOTO_SOURCE", MediaSource.GALLERY.name());
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mContext.startActivityForResult(intent, 5);
                    }
                    else {
                        FileBasedMediaMessagePostParams mmpParams = (FileBasedMediaMessagePostParams) MessagePostParamsFactory.getMessagePostParams(MediaType.PHOTO);
                        mmpParams.setFileBasedMediaMessagePostParams(MediaSource.RECORDER, path, null, null, null, MessageContextType.ROOM, key_group_id);
                        MessageService.initiateMessagePost(mmpParams, mContext);
                    }
                }
                else {
                    Utils.showToastLong(mContext, getResources().getString(R.string.invalid_photo_message), false);
                }

                break;
            }
    
            // Result handling for the photo preview. OK posts the photo using the source path,
            // download path and thumbnail MD5 the preview returned. Result 3 only keeps the scroll
            // position, and result 1 shows the copy-error toast.
            case 5: {
                if(resultCode == RESULT_OK) {
                    String photoDownloadPath = data.getStringExtra("com.zalrebex.media.PHOTO_PATH");
                    String photoSourcePath = data.getStringExtra("com.zalrebex.media.SRC_PHOTO_PATH");
                    byte[] photoThumbnailMD5 = data.getByteArrayExtra("com.zalrebex.media.PHOTO_MD5");

                    FileBasedMediaMessagePostParams mmpParams = (FileBasedMediaMessagePostParams) MessagePostParamsFactory.getMessagePostParams(MediaType.PHOTO);
                    mmpParams.setFileBasedMediaMessagePostParams(MediaSource.GALLERY, photoSourcePath,
                            photoDownloadPath, photoThumbnailMD5, null, MessageContextType.ROOM, key_group_id);
                    MessageService.initiateMessagePost(mmpParams, mContext);
                }
                else if(resultCode == 3) {
                    adjustMsgPositionOnLoad = false;
                }
                else if(resultCode == 1) {
                    Utils.showToastLong(mContext, String.format(getResources().getString(R.string.photo_copy_error_message), MediaType.PHOTO.getDisplayName()), false);
                }

                break;
            }
    
            // An audio pick is resolved to a path and filled metadata, then posted as GALLERY
            // audio; an unresolvable URI shows the invalid-audio toast.
            case 6: {
                Uri audioUri = null;
                if(resultCode == RESULT_OK) {
                    audioUri = data.getData();
                }

                if(audioUri != null) {
                    MediaMetadata metadata = new MediaMetadata();
                    String path = MediaUtils.getMediaPath(audioUri, mContext, MediaType.AUDIO, metadata);
                    if(path != null) {
                        FileBasedMediaMessagePostParams mmpParams = (FileBasedMediaMessagePostParams) MessagePostParamsFactory.getMessagePostParams(MediaType.AUDIO);
                        mmpParams.setFileBasedMediaMessagePostParams(MediaSource.GALLERY, path, null, null, metadata, MessageContextType.ROOM, key_group_id);
                        MessageService.initiateMessagePost(mmpParams, mContext);
                    }
                    else {
                        Utils.showToastLong(mContext, getResources().getString(R.string.invalid_audio_message), false);
                    }
                }

                break;
            }

            // Returning from the audio player keeps the scroll position; result 1 also shows the
            // playback-error toast.
            case 7: {
                if(resultCode == 1) {
                    Utils.showToastLong(mContext, getResources().getString(R.string.audio_playback_error_message), false);
                }
                adjustMsgPositionOnLoad = false;

                break;
            }
    
            // Request 8 falls into 9. Both post the video with its metadata, and the source is
            // GALLERY for 8 and RECORDER for 9.
            case 8:
                // no break
            
            case 9: {
                Uri videoUri = null;
                if(resultCode == RESULT_OK) {
                    videoUri = data.getData();
                }

                if(videoUri != null) {
                    MediaMetadata metadata = new MediaMetadata();
                    String path = MediaUtils.getMediaPath(videoUri, mContext, MediaType.VIDEO, metadata);
                    if(path != null) {
                        FileBasedMediaMessagePostParams mmpParams = (FileBasedMediaMessagePostParams) MessagePostParamsFactory.getMessagePostParams(MediaType.VIDEO);
                        mmpParams.setFileBasedMediaMessagePostParams((requestCode == 8 ? MediaSource.GALLERY : MediaSource.RECORDER),
                                path, null, null, metadata, MessageContextType.ROOM, key_group_id);
                        MessageService.initiateMessagePost(mmpParams, mContext);
                    }
                    else {
                        Utils.showToastLong(mContext, getResources().getString(R.string.invalid_video_message), false);
                    }
                }

                break;
            }

            // Returning from the video player only keeps the scroll position.
            case 10: {
                adjustMsgPositionOnLoad = false;

                break;
            }

            // A file pick returns its path in the RESULT_PATH extra and is posted as a FILE
            // message; a cancel posts nothing.
            case 11: {
                String selectedFile = null;
                if(resultCode == RESULT_OK) {
                    selectedFile = data.getStringExtra("RESULT_PATH");
                }

                if(selectedFile != null) {
                    FileBasedMediaMessagePostParams mmpParams = (FileBasedMediaMessagePostParams) MessagePostParamsFactory.getMessagePostParams(MediaType.FILE);
                    mmpParams.setFileBasedMediaMessagePostParams(MediaSource.GALLERY, selectedFile, null, null, null, MessageContextType.ROOM, key_group_id);
                    MessageService.initiateMessagePost(mmpParams, mContext);
                }

                break;
            }

            // A location pick returns a Location parcel, whose latitude and longitude are posted
            // as a LOCATION message.
            case 12: {
                Location loc = null;
                if(resultCode == RESULT_OK) {
                    loc = data.getParcelableExtra("com.zalrebex.media.LOCATION");
                }

                if(loc != null) {
                    LocationMessagePostParams mmpParams = (LocationMessagePostParams) MessagePostParamsFactory.getMessagePostParams(MediaType.LOCATION);
                    mmpParams.setLocationMessagePostParams(loc.getLatitude(), loc.getLongitude(), MessageContextType.ROOM, key_group_id);
                    MessageService.initiateMessagePost(mmpParams, mContext);
                }

                break;
            }

            // Returning from the map view opened by MediaViewClickListener only keeps the scroll
            // position.
            case 13: {
                adjustMsgPositionOnLoad = false;
    
                break;
            }
            }
        } catch(Exception e) {
            Log.e("ChatActivity", "Could not handle RichMediaActivityResult", e);
        }
    }

    public final void checkSelectedEmoticons()
    {
        if (isEmoteSelected)
        {
            int coursorPos = mEditTextMessage.getSelectionStart();
            StringBuilder temp = new StringBuilder(mEditTextMessage.getText().toString());
            // The cursor is clamped to the text length so the insert stays inside the builder.
            if (coursorPos > temp.length())
            {
                coursorPos = temp.length();
            }
            if (emot_id != null && emot_id.length() > 0)
            {
                // The emoticon's SMS representation plus a space is inserted at the cursor.
                // Example: "hi there" with the cursor at 2 and representation ":)" becomes "hi:)
                // there", and the cursor then moves to the end.
                temp.insert(coursorPos, UtilsEmoticons.getEmoticonsObjects(mContext).get(emot_id).getSmsRep() + " ");
            }
            SendingMsg = temp.toString();
            mEditTextMessage.setText(SendingMsg);
            mEditTextMessage.setSelection(mEditTextMessage.getText().length());
            isEmoteSelected = false;
        }
        // The id is cleared on every dismiss, so a dismiss with nothing chosen cannot insert an
        // earlier choice.
        emot_id = "";
    }

    public final void updateViewItemOnDelivery(int cId)
    {
        String message = "updateViewItemOnDelivery: " + cId;
        // Rows not in the adapter are skipped; a matching row gets its delivered flag set and the
        // list is redrawn, which shows its delivered icon.
        PrivateMessage matchingMessage = madp.getMessage(cId);
        if(matchingMessage == null) {
            return;
        }

        matchingMessage.setDelivered(true);
        madp.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Adds a copy item and copies the message right away, while the menu is being built.
        // Emoticon sequences are first turned back into their text form.
        if (v != null)
        {
            menu.add(0, v.getId(), 0, R.string.copy_to_clipboard);
            TextView tv = (TextView) v;
            @SuppressWarnings("deprecation")
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String msg = UtilsEmoticons.convertEmotSeqToTextRep(tv.getText().toString(),mContext);
            clipboard.setText(msg);
        }
    }
    
    @Override
    public final String getCurrentScreen() {
        return GA_TAG;
    }
    
    /**
     * Keeps its own message list and a map from client id to position instead of ArrayAdapter's
     * storage; getItem and getCount read only this list. Every access holds the list's lock, and
     * notifyDataSetChanged is called outside it.
     */
    private final class MessagesAdapter extends ArrayAdapter<PrivateMessage> {
        private final int textViewResourceId;
        private final List<PrivateMessage> privateMessages;
        /**
         * Must match the list index for index. Each method that inserts in the middle of the list
         * rebuilds it, because positions after the insertion point shift.
         */
        private final SparseIntArray clientIdToPositionMap;

        public MessagesAdapter(Context context) {
            super(context, R.layout.pvt_msg_row_lay);
            textViewResourceId = R.layout.pvt_msg_row_lay;
            privateMessages = new ArrayList<PrivateMessage>();
            clientIdToPositionMap = new SparseIntArray();
            // The list is still empty at this point, so this call adds nothing to the map.
            populateMap();
        }

        private final void populateMap() {
            int pos = 0;
            for(PrivateMessage privateMessage : privateMessages) {
                clientIdToPositionMap.put(privateMessage.getClientId(), pos++);
            }
        }

        /**
         * With checkAgainstExistingMsgs, the list is replaced only when the new one is longer, or
         * has the same length with a different client id at some index. Example: existing [1,2,3]
         * with new [1,2,4] is replaced, with [1,2,3] it is kept and nothing is redrawn, and with
         * [1,2] it is kept.
         */
        public final void setDataSet(List<PrivateMessage> privateMessages, boolean checkAgainstExistingMsgs) {
            boolean setMsgs = true;
            synchronized(this.privateMessages) {
                if(checkAgainstExistingMsgs) {
                    setMsgs = false;
                    if (this.privateMessages.size() == privateMessages.size()) {
                        for(int i = 0; i < privateMessages.size(); i++) {
                            if(this.privateMessages.get(i).getClientId() != privateMessages.get(i).getClientId()) {
                                setMsgs = true;
                                break;
                            }
                        }
                    }
                    else if (this.privateMessages.size() < privateMessages.size()) {
                        setMsgs = true;
                    }
                }

                if(setMsgs) {
                    // Replacing clears both the list and the map, and the map is then rebuilt from
                    // the new order.
                    this.privateMessages.clear();
                    clientIdToPositionMap.clear();
                    if(privateMessages != null) {
                        this.privateMessages.addAll(privateMessages);
                        populateMap();
                    }
                }
            }

            // The redraw happens outside the lock and only when the contents actually changed.
            if(setMsgs) {
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the last row's client date, or 0 for an empty list; onCreate uses it as the
         * cutoff for new rows.
         */
        public final long getLastClientTimestamp() {
            synchronized(privateMessages) {
                if(privateMessages.size() > 0) {
                    return privateMessages.get(privateMessages.size() - 1).getClientDate();
                }
            }
            return 0;
        }

        /**
         * These overrides read only this adapter's list, so ArrayAdapter's own storage stays empty
         * and is never consulted.
         */
        @Override
        public final PrivateMessage getItem(int position) {
            synchronized(privateMessages) {
                return privateMessages.get(position);
            }
        }

        @Override
        public final int getCount() {
            synchronized(privateMessages) {
                return privateMessages.size();
            }
        }

        /**
         * Appends without looking at dates and records the new last index, for example 7 for a
         * list that held 7 rows.
         */
        public final int addItem(PrivateMessage privateMessage) {
            int newPos;
            synchronized(privateMessages) {
                newPos = privateMessages.size();
                privateMessages.add(privateMessage);
                clientIdToPositionMap.put(privateMessage.getClientId(), newPos);
            }
            notifyDataSetChanged();
            return newPos;
        }

        /**
         * Messages with a client date of 0 or less are appended. Others go before the first row
         * with a strictly later date, so rows with equal dates keep their arrival order.
         */
        public final int addMessage(PrivateMessage privateMessage) {
            if(privateMessage.getClientDate() <= 0) {
                return addItem(privateMessage);
            }

            int insertionPos = -1;
            synchronized(privateMessages) {
                int eachPos = 0;
                for(PrivateMessage pp : privateMessages) {
                    // Example: dates [10,20,20,30] with a new 20 gives position 3, just before 30;
                    // a new 40 finds no later row and goes at the end, position 4.
                    if(privateMessage.getClientDate() < pp.getClientDate()) {
                        insertionPos = eachPos;
                        break;
                    }
                    eachPos++;
                }

                boolean isLastElemInsertion = false;
                if(insertionPos == -1) {
                    insertionPos = privateMessages.size();
                    isLastElemInsertion = true;
                }

                privateMessages.add(insertionPos, privateMessage);
                // Appending only adds one map entry; an insertion in the middle shifts later rows,
                // so the whole map is rebuilt.
                if(isLastElemInsertion) {
                    clientIdToPositionMap.put(privateMessage.getClientId(), insertionPos);
                }
                else {
                    clientIdToPositionMap.clear();
                    populateMap();
                }
            }
            notifyDataSetChanged();
            return insertionPos;
        }

        @Override
        public final int getViewTypeCount() {
            // Reports one more view type than the base adapter; getItemViewType is not overridden,
            // so every row uses type 0.
            int superViewTypeCount = super.getViewTypeCount();
            return superViewTypeCount + 1;
        }

        public final boolean isDuplicateServerMessage(String messageId) {
            synchronized(privateMessages) {
                // Scans from the newest end; a match on server id anywhere in the list counts as a
                // duplicate.
                for(int i = privateMessages.size() - 1; i >= 0; i--) {
                    if(messageId.equals(privateMessages.get(i).getServerId())) {
                        return true;
                    }
                }
            }
            return false;
        }

        public final PrivateMessage getMessage(int clientId) {
            synchronized(privateMessages) {
                // SparseIntArray returns -1 for an unknown client id, and the bounds check also
                // rejects positions the list no longer has.
                int pos = clientIdToPositionMap.get(clientId, -1);
                if(pos >= 0 && pos < privateMessages.size()) {
                    return privateMessages.get(pos);
                }
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each branch below sets the visibility of every part it uses; a
            // reused row must not keep the state of an earlier message.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(textViewResourceId, null);
            }

            final PrivateMessage privateMessage = getItem(position);
            if (privateMessage == null) {
                Log.e("MediaInfo", "Could not get view for private msg at position: " + position);
                return convertView;
            }

            final String memberPhone = privateMessage.getFromPhone();

            final RelativeLayout rlLeft = (RelativeLayout) convertView.findViewById(R.id.lay_left);
            final RelativeLayout rlRight = (RelativeLayout) convertView.findViewById(R.id.lay_right);
            final RelativeLayout notification = (RelativeLayout) convertView.findViewById(R.id.lay_notification_info);
            
            ContactDataItem memberContact = Utils.findContact(mContext, memberPhone);
            final boolean isMediaMessage = privateMessage.isMediaMessage();
            // Sender "system" marks an event row: both chat bubbles are hidden, and only the
            // notification text is shown on the card background.
            if (memberPhone.equals("system")) {
                rlLeft.setVisibility(View.GONE);
                rlRight.setVisibility(View.GONE);
                notification.setVisibility(View.VISIBLE);

                // system messages are shown on the card background
                TextView tvNotificationMsg = (TextView) convertView.findViewById(R.id.tv_notification_message);
                tvNotificationMsg.
                setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.all_card_bg));
                tvNotificationMsg.setText(privateMessage.getMessageText());
            }
            // Own messages
            else if (privateMessage.getFromPhone().equals(mLoggedUserName)) {
                // Own messages use the left layout, labelled with the "you" string and the user's
                // profile picture.
                rlLeft.setVisibility(View.VISIBLE);
                rlRight.setVisibility(View.GONE);
                
                ((TextView) convertView.findViewById(R.id.sender)).setText(R.string.you);

                final Button RetryButton = (Button) convertView.findViewById(R.id.button_retry);
                final TextView tvRowTime = (TextView) convertView.findViewById(R.id.tv_am_pm_time);
                final TextView sendingView = (TextView) convertView.findViewById(R.id.tv_sending);
                ImageView imgDelivered = (ImageView) convertView.findViewById(R.id.iv_msg_delivered);

                // The delivered icon follows the message flag that updateViewItemOnDelivery sets.
                if (privateMessage.isDelivered()) {
                    imgDelivered.setVisibility(View.VISIBLE);                       
                } else {
                    imgDelivered.setVisibility(View.GONE);
                }
                
                // The first time the demarcation row is drawn, it shows the unread banner. The
                // count is then reset, and the stored read count is brought up to the total, so
                // the banner does not come back on later redraws.
                if(position == demarcationPos){
                    notification.setVisibility(View.VISIBLE);
                    TextView tvNotificationMsg = (TextView) convertView.findViewById(R.id.tv_notification_message);
                    tvNotificationMsg.setBackgroundDrawable(null);
                    // Plural only above 1, so 1 gives " YOU HAVE 1 UNREAD MESSAGE" and 5 gives "
                    // YOU HAVE 5 UNREAD MESSAGES".
                    tvNotificationMsg.setText(" YOU HAVE " + unreadCount + " UNREAD MESSAGE" + (unreadCount > 1 ? "S" : ""));
                    tvNotificationMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvNotificationMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.white_balloon_line, 0, 0, 0);
                    
                    unreadCount = 0;
                    demarcationPos = -1;

                    pgm.setReadMessageCount(key_group_id, totalMessages);
                }
                else{
                    notification.setVisibility(View.GONE);
                }

                ImageView senderImage = (ImageView) convertView.findViewById(R.id.sender_image);
                UtilsUI.setProfilePic(mContext, senderImage);

                final TextView tvRowMessage = (TextView) convertView.findViewById(R.id.row_message);
                final RelativeLayout rlLeftMedia = (RelativeLayout) convertView.findViewById(R.id.lay_media_left);
                
                if(isMediaMessage) {
                    tvRowMessage.setVisibility(View.GONE);
                    rlLeftMedia.setVisibility(View.VISIBLE);
                }
                else {
                    tvRowMessage.setVisibility(View.VISIBLE);
                    rlLeftMedia.setVisibility(View.GONE);
    
                    // Text rows are registered for the context menu, whose creation copies their
                    // text to the clipboard.
                    registerForContextMenu(tvRowMessage);
                    SpannableStringBuilder ssb1 = UtilsEmoticons.getSpannableText(privateMessage.getMessageText(), mContext);
                    tvRowMessage.setText(ssb1, TextView.BufferType.SPANNABLE);
                }
                
                final ImageView mediaThumbnail = (ImageView) convertView.findViewById(R.id.iv_media_thumbnail);
                final ProgressBar mediaProgress = (ProgressBar) convertView.findViewById(R.id.pb_upload_progress_bar);
                // The progress bar's drawable is tinted on every bind.
                mediaProgress.getProgressDrawable().setColorFilter(Color.parseColor("#AA382C"), PorterDuff.Mode.SRC_IN);
                
                final Button mediaAction = (Button) convertView.findViewById(R.id.bt_media_action);
                
                // Status decides the footer: "FAILED" shows a failed label with retry, "SUCCESS"
                // shows the time and view actions, and every other status is treated as pending.
                if(privateMessage.getStatus().equals("FAILED")) {
                    tvRowTime.setVisibility(View.VISIBLE);
                    tvRowTime.setText(R.string.failed);
                    tvRowTime.setTextColor(Color.parseColor("#F15C27"));
                    tvRowTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    sendingView.setVisibility(View.GONE);
                    if(isMediaMessage) {
                        RetryButton.setVisibility(View.GONE);

                        // Failed media are retried through the media action button and the
                        // thumbnail; failed text uses the separate retry button.
                        View.OnClickListener mediaFailedListener = new RetryClickListener(privateMessage);

                        mediaThumbnail.setVisibility(View.GONE);
                        MediaUtils.setupThumbnail(mContext, mediaThumbnail, privateMessage.getClientMediaMessage(true), mediaFailedListener);

                        mediaProgress.setVisibility(View.GONE);
                        mediaAction.setVisibility(View.VISIBLE);
                        mediaAction.setText(R.string.retry_upload);
                        mediaAction.setOnClickListener(mediaFailedListener);
                    }
                    else {
                        RetryButton.setVisibility(View.VISIBLE);
                        RetryButton.setOnClickListener(new RetryClickListener(privateMessage));
                    }
                } else if (privateMessage.getStatus().equals("SUCCESS")) {
                    // Sent rows show the client time in green with the clock icon, and media rows
                    // get a view action wired to MediaViewClickListener.
                    tvRowTime.setVisibility(View.VISIBLE);
                    tvRowTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.clock_icon_enabled, 0, 0, 0);

                    tvRowTime.setText(Utils.formatTimeForChatScreen(privateMessage.getClientDate()));
                    tvRowTime.setTextColor(ChatActivity.this.getResources().getColor(R.color.crouton_green));
                    sendingView.setVisibility(View.GONE);
                    RetryButton.setVisibility(View.GONE);
                    
                    if(isMediaMessage) {
                        View.OnClickListener mediaViewClickListener = new MediaViewClickListener(privateMessage);
                        MediaMessage smm = privateMessage.getServerMediaMessage(true);
                        
                        mediaThumbnail.setVisibility(View.GONE);
                        MediaUtils.setupThumbnail(mContext, mediaThumbnail, smm, mediaViewClickListener);

                        mediaProgress.setVisibility(View.GONE);
                        
                        try {
                            mediaAction.setVisibility(View.VISIBLE);
                            mediaAction.setOnClickListener(mediaViewClickListener);

                            // The first file info decides the button label: view photo, view file
                            // with its size, or play with the formatted duration when metadata
                            // exists. Media that are not file based fall back to the view-photo
                            // label.
                            if(smm.isFileBasedMediaType()) {
                                ServerMediaFileInfo smfi = (ServerMediaFileInfo) smm.get(0);
                                switch(smfi.getMediaType()) {
                                case PHOTO: {
                                    mediaAction.setText(R.string.view_photo);
                                    break;
                                }
    
                                case FILE: {
                                    mediaAction.setText(getString(R.string.view_file) + " " + smfi.getFormattedSize());
                                    break;
                                }
    
                                case AUDIO:
                                    // no break
    
                                case VIDEO: {
                                    String duration = "";
                                    MediaMetadata metadata = smfi.getMetadata();
                                    if(metadata != null) {
                                        duration = " " + metadata.getFormattedDuration();
                                    }
                                    mediaAction.setText(getString(R.string.play) + duration);
                                    break;
                                }
                                }
                            }
                            else {
                                mediaAction.setText(R.string.view_photo);
                            }
                        } catch(Exception e) {
                            mediaAction.setVisibility(View.GONE);
                            Log.e("MediaInfo", "Could not parse as smm. clientId: " + privateMessage.getClientId(), e);
                        }
                    }
                } else {
                    // Pending rows hide the time and show a sending label; pending media never get
                    // an action button.
                    tvRowTime.setVisibility(View.GONE);
                    tvRowTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    sendingView.setVisibility(View.VISIBLE);
                    RetryButton.setVisibility(View.GONE);
                    
                    if(isMediaMessage) {
                        MediaMessage cmm = privateMessage.getClientMediaMessage(true);

                        mediaThumbnail.setVisibility(View.GONE);
                        MediaUtils.setupThumbnail(mContext, mediaThumbnail, cmm, null);

                        try {
                            if(cmm.isFileBasedMediaType()) {
                                MediaFileInfoTuple mfit = ((ClientMediaFileInfo) cmm.get(0)).getMediaFileInfo();
                                // Upload status maps to the label: TOBE_UPLOADED and UPLOAD_ERROR
                                // show "waiting" without progress, and every started, in-progress
                                // or complete stage shows "sending" with a progress bar.
                                switch(mfit.getStatus()) {
                                case TOBE_UPLOADED:
                                    // no break
        
                                case UPLOAD_ERROR: {
                                    sendingView.setText(R.string.waiting);
                                    mediaProgress.setVisibility(View.GONE);
                                    break;
                                }
    
                                case UPLOAD_EXISTENCE_CHECK_STARTED:
                                    // no break

                                case UPLOAD_STARTED:
                                    // no break
        
                                case UPLOAD_IN_PROGRESS:
                                    // no break
    
                                case UPLOAD_COMPLETE: {
                                    sendingView.setText(R.string.sending_progress);
    
                                    int progress = mfit.getProgress();
                                    // Progress is clamped to 0..100 and then overridden: -5
                                    // becomes 0 and 130 becomes 100, the existence-check and
                                    // started stages always show 0, and UPLOAD_COMPLETE always
                                    // shows 100.
                                    progress = progress < 0 ? 0 : (progress > 100 ? 100 : progress);
                                    if(mfit.getStatus() == MediaStatus.UPLOAD_EXISTENCE_CHECK_STARTED ||
                                            mfit.getStatus() == MediaStatus.UPLOAD_STARTED) {
                                        progress = 0;
                                    }
                                    else if(mfit.getStatus() == MediaStatus.UPLOAD_COMPLETE) {
                                        progress = 100;
                                    }
    
                                    mediaProgress.setVisibility(View.VISIBLE);
                                    mediaProgress.setProgress(progress);
                                    break;
                                }
                                }
                            }
                            else {
                                // Pending rows that are not file based show "waiting" for
                                // IN_PROGRESS and "sending" for any other status.
                                sendingView.setText(privateMessage.getStatus().equals("IN_PROGRESS") ? R.string.waiting : R.string.sending_progress);
                                mediaProgress.setVisibility(View.GONE);
                            }
                        } catch(Exception e) {
                            mediaProgress.setVisibility(View.GONE);
                            Log.e("MediaInfo", "Could not parse as cmm. clientId: " + privateMessage.getClientId(), e);
                        }

                        mediaAction.setVisibility(View.GONE);
                    }
                    else {
                        sendingView.setText(privateMessage.getStatus().equals("IN_PROGRESS") ? R.string.waiting : R.string.sending_progress);
                    }
                }

                // Other members messages
            } else {
                // Other members' messages use the right layout, with the same one-time unread
                // banner logic as the user's own rows.
                rlRight.setVisibility(View.VISIBLE);
                rlLeft.setVisibility(View.GONE);
                if(position == demarcationPos){
                    notification.setVisibility(View.VISIBLE);
                    TextView tvNotificationMsg = (TextView) convertView.findViewById(R.id.tv_notification_message);
                    tvNotificationMsg.setBackgroundDrawable(null);
                    tvNotificationMsg.setText("YOU HAVE " + unreadCount + " UNREAD MESSAGE" + (unreadCount > 1 ? "S" : ""));
                    tvNotificationMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                    
                    unreadCount = 0;
                    demarcationPos = -1;

                    pgm.setReadMessageCount(key_group_id, totalMessages);
                }
                else{
                    notification.setVisibility(View.GONE);
                }

                TextView tvOtherMessages = (TextView) convertView.findViewById(R.id.other_row_message);
                RelativeLayout rlOtherMedia = (RelativeLayout) convertView.findViewById(R.id.lay_media_right);
                
                // Set when a download is queued but not started, so the time slot below shows
                // "waiting" instead of the time.
                boolean mediaDownloadInQ = false; 
                if(isMediaMessage) {
                    tvOtherMessages.setVisibility(View.GONE);
                    rlOtherMedia.setVisibility(View.VISIBLE);

                    ImageView mediaThumbnail = (ImageView) convertView.findViewById(R.id.iv_media_thumbnail_right);
                    ProgressBar mediaProgress = (ProgressBar) convertView.findViewById(R.id.pb_download_progress_bar);
                    mediaProgress.getProgressDrawable().setColorFilter(Color.parseColor("#AA382C"), PorterDuff.Mode.SRC_IN);
                    Button mediaAction = (Button) convertView.findViewById(R.id.bt_media_action_right);

                    OnClickListener mediaClickListener = null;
                    MediaMessage smm = privateMessage.getServerMediaMessage(true);
                    try {
                        if(smm.isFileBasedMediaType()) {
                            ServerMediaFileInfo smfi = (ServerMediaFileInfo) smm.get(0);
                            MediaType mediaType = smfi.getMediaType();
        
                            MediaFileInfoTuple mfit = smfi.getClientMediaFileInfo();
                            // Download status chooses the controls: not yet downloaded or failed
                            // shows a download button with the size, initiated hides everything,
                            // active stages show clamped progress, and complete shows the view or
                            // play action.
                            switch(mfit.getStatus()) {
                            case TOBE_DOWNLOADED:
                                // no break
                                
                            case DOWNLOAD_ERROR: {
                                mediaProgress.setVisibility(View.GONE);
                                
                                mediaClickListener = new MediaDownloadClickListener(privateMessage);
                                mediaAction.setVisibility(View.VISIBLE);
                                mediaAction.setOnClickListener(mediaClickListener);
                                mediaAction.setText(getString(R.string.download) + " " + smfi.getFormattedSize());
                                
                                break;
                            }
    
                            case DOWNLOAD_INITIATED: {
                                mediaProgress.setVisibility(View.GONE);
                                mediaAction.setVisibility(View.GONE);

                                mediaDownloadInQ = true;
                                break;
                            }
        
                            case DOWNLOAD_URL_GEN:
                                // no break

                            case DOWNLOAD_STARTED:
                                // no break
        
                            case DOWNLOAD_IN_PROGRESS: {
                                int progress = mfit.getProgress();
                                progress = progress < 0 ? 0 : (progress > 100 ? 100 : progress);
                                // The URL-generation and started stages always show 0, whatever
                                // progress value is stored.
                                if(mfit.getStatus() == MediaStatus.DOWNLOAD_URL_GEN || mfit.getStatus() == MediaStatus.DOWNLOAD_STARTED) {
                                    progress = 0;
                                }

                                mediaProgress.setVisibility(View.VISIBLE);
                                mediaProgress.setProgress(progress);
                                
                                mediaAction.setVisibility(View.GONE);

                                break;
                            }
                            
                            case DOWNLOAD_COMPLETE: {
                                mediaProgress.setVisibility(View.GONE);

                                mediaClickListener = new MediaViewClickListener(privateMessage);
                                mediaAction.setVisibility(View.VISIBLE);
                                mediaAction.setOnClickListener(mediaClickListener);

                                switch(mediaType) {
                                case PHOTO: {
                                    mediaAction.setText(R.string.view_photo);
                                    break;
                                }
    
                                case FILE: {
                                    mediaAction.setText(getString(R.string.view_file) + " " + smfi.getFormattedSize());
                                    break;
                                }
    
                                case AUDIO:
                                    // no break
    
                                case VIDEO: {
                                    String duration = "";
                                    MediaMetadata metadata = smfi.getMetadata();
                                    if(metadata != null) {
                                        duration = " " + metadata.getFormattedDuration();
                                    }
                                    mediaAction.setText(getString(R.string.play) + duration);
                                    break;
                                }
                                }
                            }
                            }
                        }
                        else {
                            // Media that are not file based, such as a location, need no download
                            // and always get the view action.
                            mediaProgress.setVisibility(View.GONE);

                            mediaClickListener = new MediaViewClickListener(privateMessage);
                            mediaAction.setVisibility(View.VISIBLE);
                            mediaAction.setOnClickListener(mediaClickListener);

                            mediaAction.setText(R.string.view_photo);
                        }
                    } catch(Exception e) {
                        // If reading the media fails, the row shows no progress or action, and the
                        // thumbnail gets a null listener.
                        mediaProgress.setVisibility(View.GONE);
                        mediaAction.setVisibility(View.GONE);
                        mediaClickListener = null;
                        Log.e("MediaInfo", "Could not parse as smm. clientId: " + privateMessage.getClientId(), e);
                    }

                    // Whatever listener the status branch chose is also given to the thumbnail, so
                    // tapping it does the same thing as the button.
                    mediaThumbnail.setVisibility(View.GONE);
                    MediaUtils.setupThumbnail(mContext, mediaThumbnail, smm, mediaClickListener);
                }
                else {
                    tvOtherMessages.setVisibility(View.VISIBLE);
                    rlOtherMedia.setVisibility(View.GONE);

                    registerForContextMenu(tvOtherMessages);
                    SpannableStringBuilder ssb2 = UtilsEmoticons.getSpannableText(privateMessage.getMessageText(), mContext);
                    tvOtherMessages.setText(ssb2, TextView.BufferType.SPANNABLE);
                }
                
                ImageView senderImage = (ImageView) convertView.findViewById(R.id.other_sender_image);
                final TextView tvOtherSenderName = (TextView) convertView.findViewById(R.id.other_sender);
                // For type "g" the sender label shows the group's own name, and this bind also
                // hides the activity's header icons; other types make them visible again on each
                // bind.
                if(privateGroup.getType().equals("g")){
                    mImageGrpInfo.setVisibility(View.INVISIBLE);
                    mImageAttachment.setVisibility(View.INVISIBLE);
                    tvOtherSenderName.setText(privateGroup.getName());
                }
                else if (memberContact != null) {
                    mImageGrpInfo.setVisibility(View.VISIBLE);
                    mImageAttachment.setVisibility(View.VISIBLE);
                    mPhotoLoader.loadPhoto(senderImage, memberContact.getImageResource());
                    tvOtherSenderName.setText(memberContact.getDisplayName());
                } else {
                    mImageGrpInfo.setVisibility(View.VISIBLE);
                    mImageAttachment.setVisibility(View.VISIBLE);
                    // With no matching contact, the synced profile's real name is used if it is
                    // longer than one character; otherwise the raw phone number is shown.
                    SyncedPhone syncedPhone = SyncedPhone.buildFromPhone(mContext, privateMessage.getFromPhone());
                    if (syncedPhone != null) {
                    	 String name = syncedPhone.getUserRealName();
                        if(name!=null && name.length()>1){
                        	tvOtherSenderName.setText(syncedPhone.getUserRealName());
                        }
                        else{
                        	tvOtherSenderName.setText(privateMessage.getFromPhone());
                        }

                        String imageUrl = syncedPhone.getGroupImageUrl();
                        // The synced profile's image URL is loaded into the sender picture; a
                        // contact match uses the contact photo loader instead.
                        mImageLoader.DisplayImage(imageUrl,senderImage);
                        
                    } else {
                        tvOtherSenderName.setText(privateMessage.getFromPhone());
                    }
                }

                final TextView tvOtherRowTime = (TextView) convertView.findViewById(R.id.other_tv_am_pm_time);
                // Queued downloads show "waiting" in the time slot, and every other state shows
                // the formatted client time in green.
                if(mediaDownloadInQ) {
                    tvOtherRowTime.setText(R.string.waiting);
                }
                else {
                    tvOtherRowTime.setText(Utils.formatTimeForChatScreen(privateMessage.getClientDate()));
                    tvOtherRowTime.setTextColor(ChatActivity.this.getResources().getColor(R.color.crouton_green));
                }
            }
            
            return convertView;
        }
    }

    /**
     * Starts downloading every media file of one incoming message, off the UI thread.
     */
    final class MediaDownloadClickListener implements OnClickListener {
        private final PrivateMessage message;

        public MediaDownloadClickListener(PrivateMessage message) {
            this.message = message;
        }

        @Override
        public final void onClick(final View v) {
            // With no connection, the activity's no-connection error is shown and nothing is
            // marked or downloaded.
            if (!Connectivity.isConnected(mContext))
            {
                ChatActivity.this.showNoConnError();
            } else {
                Thread downloadThread = new Thread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        try {
                            ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_DOWNLOADED, "" + message.getClientId());

                            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(mContext);

                            MediaMessage smm = message.getServerMediaMessage(true);
                            for(MediaInfo mi : smm.getMediaInfoList()) {
                                MediaFileInfoTuple mfit = ((ServerMediaFileInfo) mi).getClientMediaFileInfo();
                                // Each attached file info is marked DOWNLOAD_INITIATED with
                                // progress 0, and the status is stored in the media table before
                                // the download starts. The row therefore redraws as "waiting"
                                // straight away.
                                mfit.setStatus(MediaStatus.DOWNLOAD_INITIATED);
                                mfit.setProgress(0);
                                mitm.updateStatus(mfit.getClientId(), mfit.getStatus());
                            }
                            
                            // The redraw is posted to the clicked view's thread, since this code
                            // runs on the worker thread.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    madp.notifyDataSetChanged();
                                }
                            });
                            
                            // MessageService gets the download request after the status is saved;
                            // later progress arrives through the receive state events.
                            MessageService.initiateDownload(message.getMessageContextType(), message.getMessageId(), mContext);
                        } catch(Exception e) {
                            Log.e("ChatActivity", "Could not perform media download action for private msg clientId: " + message.getClientId(), e);
                        }
                    }
                });
                downloadThread.start();
            }
        }
    }

    /**
     * Opens a downloaded or sent media item in the viewer for its type, or opens a location in a
     * map view.
     */
    final class MediaViewClickListener implements OnClickListener {
        private final PrivateMessage message;

        public MediaViewClickListener(PrivateMessage message) {
            this.message = message;
        }

        @Override
        public final void onClick(final View v) {
            try {
                ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_VIEWED, "" + message.getClientId());

                MediaMessage smm = message.getServerMediaMessage(true);
                if(smm.isFileBasedMediaType()) {
                    ServerMediaFileInfo smfi = (ServerMediaFileInfo) smm.get(0);
                    MediaType mediaType = smfi.getMediaType();

                    MediaFileInfoTuple mfit = smfi.getClientMediaFileInfo();
                    // The viewer opens only if the local file exists; otherwise a toast names the
                    // media type as not saved.
                    if(new File(mfit.getAbsoluteFileName()).exists()) {
                        switch(mediaType) {
                        case PHOTO: {
                            // Photos open in the preview screen with request 5 and the VIEWER
                            // source, which passes the stored file info.
                            Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
                            intent.putExtra("com.zalrebex.media.MEDIA_INFO", mfit.getContentValues());
                            intent.putExtra("com.zalrebex.media.PHOTO_SOURCE", MediaSource.VIEWER.name());
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            mContext.startActivityForResult(intent, 5);
                            break;
                        }

                        case FILE: {
                            // Files have no viewer here; a toast shows the absolute path of the
                            // saved file instead.
                            Utils.showToastLong(mContext, String.format(getResources().getString(R.string.file_view_msg), mfit.getAbsoluteFileName()), true);
                            break;
                        }

                        case AUDIO: {
                            Intent intent = new Intent(mContext, AudioPlayerActivity.class);
                            intent.putExtra("com.zalrebex.media.MEDIA_SOURCE_PATH", mfit.getAbsoluteFileName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Audio opens with request 7, so its return keeps the list position
                            // and can report a playback error.
                            mContext.startActivityForResult(intent, 7);
                            break;
                        }

                        case VIDEO: {
                            Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                            intent.putExtra("com.zalrebex.media.MEDIA_SOURCE_PATH", mfit.getAbsoluteFileName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Video opens with request 10, so returning keeps the list position.
                            mContext.startActivityForResult(intent, 10);
                            break;
                        }

                        default: {
                            Log.e("ChatActivity", "Media action not implemented for: " + mediaType);
                        }
                        }
                    }
                    else {
                        Utils.showToastLong(mContext, String.format(getResources().getString(R.string.media_not_saved_message), mediaType.getDisplayName()), false);
                    }
                }
                else {
                    switch(smm.getMediaType()) {
                    case LOCATION: {
                        LocationInfo locInfo = (LocationInfo) smm.get(0);
                        String label = "Test";
                        // Builds a geo URI with a labelled query. Example: latitude 12.5 and
                        // longitude 77.25 give "geo:12.5,77.25?q=12.5%2C77.25(Test)", because
                        // Uri.encode escapes the comma but leaves the parentheses.
                        String uriBegin = "geo:" + locInfo.getLatitude() + "," + locInfo.getLongitude();
                        String encodedQuery = Uri.encode(locInfo.getLatitude() + "," + locInfo.getLongitude() + "(" + label + ")");
                        String uriString = uriBegin + "?q=" + encodedQuery;
                        Uri uri = Uri.parse(uriString);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        // The map view starts with request 13, so returning from it keeps the list
                        // position.
                        mContext.startActivityForResult(intent, 13);
                        break;
                    }

                    default:
                        break;
                    }
                }
            }
            catch(Exception e) {
                Log.e("ChatActivity", "Could not perform media view action for private msg clientId: " + message.getClientId(), e);
            }
        }
    }

    /**
     * Resends one failed message. The message is set back to IN_PROGRESS in memory and in storage
     * before the resend runs on a worker thread.
     */
    final class RetryClickListener implements OnClickListener {
        private final PrivateMessage message;

        public RetryClickListener(PrivateMessage message) {
            this.message = message;
        }

        @Override
        public final void onClick(final View v) {
            Thread retryThread = new Thread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    try {
                        ReplyAll.getTracker().trackEvent(mContext, GAEvents.PHOTO_RETRY, "" + message.getClientId());

                        // The status changes first, so the redraw below shows the row as pending
                        // ("waiting") instead of failed.
                        message.setStatus("IN_PROGRESS");

                        // The worker thread uses its own manager instance to store the new status
                        // by client id.
                        PrivateGroupManager pgm = new PrivateGroupManager(mContext);
                        pgm.setStatusForMessage(message.getClientId(), message.getStatus());
                        
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                madp.notifyDataSetChanged();
                            }
                        });

                        // File-based media are uploaded again; all other messages, including
                        // non-file media, are posted again.
                        if(message.isMediaMessage() && message.getClientMediaMessage(true).isFileBasedMediaType()) {
                            MessageService.initiateUpload(message.getMessageContextType(), message.getMessageId(), mContext);
                        }
                        else {
                            MessageService.postMessage(message.getMessageContextType(), message.getMessageId(), mContext);
                        }
                    } catch(Exception e) {
                        Log.e("ChatActivity", "Could not set private msg to IN_PROGRESS in retry listener. clientId: " + message.getClientId(), e);
                    }
                }
            });
            retryThread.start();
        }
    }
}
