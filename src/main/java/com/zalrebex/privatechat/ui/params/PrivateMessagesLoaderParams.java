/*
 * Mutable result holder for one message load. The loader task fills it on a background thread and
 * hands the same instance to the listener when loading starts and when it ends. The two
 * no-argument setters only switch their flags on, so neither flag can be cleared once set.
 */
package com.zalrebex.privatechat.ui.params;

import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateMessage;

import java.util.List;

public final class PrivateMessagesLoaderParams {
  /**
   * Read and total counts as reported by the group manager for the room.
   */
  private int readMessages;
  private int totalMessages;
  private PrivateGroup privateGroup;
  private String groupName;
  private List<PrivateMessage> privateMessages;
  /**
   * Index of the first unread message in privateMessages, or -1 when there is no unread divider to
   * show.
   */
  private int demarcationPosition;
  private boolean isRegisterMediaEventReceiver;
  private boolean isCheckPrivateMsgList;
  /**
   * Set only after the message list is loaded; stays false when loading fails or the group manager
   * returns no list.
   */
  private boolean isValid;

  public final int getReadMessages() { return readMessages; }

  public final void setReadMessages(int readMessages) {
    this.readMessages = readMessages;
  }

  public final int getTotalMessages() { return totalMessages; }

  public final void setTotalMessages(int totalMessages) {
    this.totalMessages = totalMessages;
  }

  public final PrivateGroup getPrivateGroup() { return privateGroup; }

  public final void setPrivateGroup(PrivateGroup privateGroup) {
    this.privateGroup = privateGroup;
  }

  public final String getGroupName() { return groupName; }

  public final void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public final List<PrivateMessage> getPrivateMessages() {
    return privateMessages;
  }

  public final void setPrivateMessages(List<PrivateMessage> privateMessages) {
    this.privateMessages = privateMessages;
  }

  public final int getDemarcationPosition() { return demarcationPosition; }

  public final void setDemarcationPosition(int demarcationPosition) {
    this.demarcationPosition = demarcationPosition;
  }

  public final boolean isRegisterMediaEventReceiver() {
    return isRegisterMediaEventReceiver;
  }

  public final void setRegisterMediaEventReceiver(
      boolean isRegisterMediaEventReceiver) {
    this.isRegisterMediaEventReceiver = isRegisterMediaEventReceiver;
  }

  public final boolean isCheckPrivateMsgList() { return isCheckPrivateMsgList; }

  public final void setCheckPrivateMsgList() { this.isCheckPrivateMsgList = true; }

  public final boolean isValid() { return isValid; }

  public final void setValid() { this.isValid = true; }

}
