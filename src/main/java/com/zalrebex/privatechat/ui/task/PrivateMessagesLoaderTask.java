/*
 * Loads one room's messages and related view data in the background and reports them through a
 * MessageStateListener. onPreExecute tells the listener that loading has started. doInBackground
 * fills the shared PrivateMessagesLoaderParams with counts, group, title, messages and the unread
 * divider position, and it also prepares media info and starts any new downloads. onPostExecute
 * passes that same params object to the listener again. The task's own result is always null, so
 * everything travels in loaderParams, whose isValid flag shows whether the list was loaded.
 */
package com.zalrebex.privatechat.ui.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.message.state.MessageStateListener;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.ui.params.PrivateMessagesLoaderParams;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UtilsUI;

import java.util.ArrayList;
import java.util.List;

public final class PrivateMessagesLoaderTask extends AsyncTask {
  final PrivateMessagesLoaderParams loaderParams;
  private final String roomId;
  private final int imageWidth;
  private final String myPhone;
  private final Activity context;
  private final PrivateGroupManager groupManager;
  final MessageStateListener listener;

  @Override
  protected final Object doInBackground(Object[] params) {
    return loadPrivateMessages();
  }

  @Override
  protected final void onPostExecute(Object result) {
    try {
      // The listener reads fields that the background thread wrote, so it has to check isValid
      // before relying on the message list.
      context.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // xxx: call this even if loaderParams is invalid
          listener.onMessageLoadComplete(loaderParams);
        }
      });
    } catch (Exception e) {
      Log.e("MediaInfo",
          "Could not call onMediaMessageLoadComplete for roomId: " + roomId, e);
    }
  }

  public PrivateMessagesLoaderTask(PrivateGroupManager groupManager,
                                   String roomId,
                                   int imageWidth,
                                   Activity context,
                                   MessageStateListener listener,
                                   boolean isRegisterMediaEventReceiver) {
    this.groupManager = groupManager;
    this.roomId = roomId;
    this.imageWidth = imageWidth;
    // Read once at construction and used per message to decide whether it was sent by this account
    // when media info is set up.
    this.myPhone = SharedPrefrencesUtils.getStringSharedPreferences(
        context, "account_username");
    this.context = context;
    this.listener = listener;
    this.loaderParams = new PrivateMessagesLoaderParams();
    // The params exist from construction, so the listener already sees these flags in
    // onPreExecute.
    this.loaderParams.setRegisterMediaEventReceiver(isRegisterMediaEventReceiver);
    this.loaderParams.setCheckPrivateMsgList();

  }

  @Override
  protected final void onPreExecute() {
    try {
      listener.onMessageLoadStart(loaderParams);
    } catch (Exception e) {
      Log.e("MediaInfo",
          "Could not call onMediaMessageLoadStart for roomId: " + roomId, e);
    }
  }

  private Void loadPrivateMessages() {

    try {
      // Counts and group are set first because the title and the divider position below are
      // computed from them.
      loaderParams.setReadMessages(groupManager.getNoOfReadMessage(roomId));
      loaderParams.setTotalMessages(groupManager.getTotalNoOfMessage(roomId));
      loaderParams.setPrivateGroup(groupManager.getGroup(roomId));
      String debugInfo = "group id :" + roomId + "read msgs :" + loaderParams.getReadMessages()
                         + "and totalNoOfMessages :" + loaderParams.getTotalMessages();
      loaderParams.setGroupName(
          UtilsUI.calculateGroupNameForTitleBar2(loaderParams.getPrivateGroup(),
              groupManager, this.imageWidth,this.context));

      // A null list skips the rest: no divider, messages or downloads, and isValid stays false.
      List<PrivateMessage> privateMessages = groupManager.getMessagesForGroup(roomId);

      if (privateMessages != null) {

        loaderParams.setDemarcationPosition(
            getPositionForDemarcator(privateMessages, loaderParams.getTotalMessages(),
                loaderParams.getReadMessages()));

        // see if there are any media messages that need to be downloaded
        ArrayList<Integer> msgIdsToDownload = null;
        // One table manager is shared by every message in this pass.
        MediaFileInfoTableManager mitm =
            new MediaFileInfoTableManager(this.context);
        for (PrivateMessage message : privateMessages) {
          final Pair<Integer, MediaFileInfoTuple.MediaStatus> result =
              MediaUtils.setupMediaInfoInMessage(message,
                  message.isSentByMe(this.myPhone), mitm);
          // Only messages whose setup returned DOWNLOAD_INITIATED add their id, result.first, to
          // the download batch.
          if (result != null && result.second ==
                                    MediaFileInfoTuple.MediaStatus.DOWNLOAD_INITIATED) {
            // Created lazily so that no download request is made when nothing new needs fetching.
            if (msgIdsToDownload == null) {
              msgIdsToDownload = new ArrayList<>();
            }
            msgIdsToDownload.add(result.first);
          }
        }
        loaderParams.setPrivateMessages(privateMessages);

        // Set before downloads start, so a failure in initiateDownload is logged by the catch
        // below but leaves the params valid.
        loaderParams.setValid();

        // initiate download for any new media
        if (msgIdsToDownload != null) {
          MessageService.initiateDownload(
              MediaUtils.MessageContextType.ROOM, msgIdsToDownload, this.context);
        }
      }
    } catch (Exception e) {
      Log.e("MediaInfo", "Could not calculate private messages loader params", e);
    }
    return null;
  }

  /**
   * Finds where unread messages begin by walking the list and counting only successful, non-system
   * messages until readMsgs of them have been passed. Example: with readMsgs 2, totalMsgs 5 and
   * the list [A, system, B, C, failed D], it counts A then B and returns 3, the index of C. It
   * returns -1 when nothing is unread or the list ends first.
   */
  private static int getPositionForDemarcator(List<PrivateMessage> messages, int totalMsgs,
                                           int readMsgs) {
    int result = -1;
    if (totalMsgs <= readMsgs) {
      return result;
    }

    // dont count failed or system messages as read msgs
    int numActualRead = 0;
    for (int i = 0; i < messages.size(); i++) {

      PrivateMessage message = messages.get(i);
      if ("system".equals(message.getFromPhone()) || !message.isSuccessful()) {
        continue;
      }
      if (numActualRead == readMsgs) {
        result = i;
        break;
      }
      ++numActualRead;
    }
    return result;
  }
}
