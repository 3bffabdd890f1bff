package com.zalrebex.message;

import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.utils.MediaUtils;

/**
 * Read-only view of a posted message, used by the post handlers to inspect text, ids and any
 * embedded media. The id from getMessageId is the one preProcess returns and getMessage looks up.
 * Whether the clone flag on the media getters is honoured depends on each implementation.
 */
public interface MessageExtractor {

    /**
     * Get the messageText of the post text of a Message
     * @return messageText
     */
    String getMessageText();

    /**
     * Get the messageId of a Message
     * @return messageId
     */
    int getMessageId();

    /**
     * Get the messageGroupId of a Message
     * @return messageGroupId
     */
    String getMessageGroupId();

    /**
     * Get the MessageContextType of the Message.
     * @return {@link com.zalrebex.media.utils.MediaUtils.MessageContextType MessageContextType}
     */
    MediaUtils.MessageContextType getMessageContextType();

    /**
     * Is the Message a media message?
     * @return true if the Message is a media message. false, otherwise.
     */
    boolean isMediaMessage();

    /**
     * Is the embedded MediaMessage in client format?
     * @return true if yes. false, otherwise.
     */
    boolean isMediaMessageInClientFormat();

    /**
     * Get the {@link com.zalrebex.media.message.MediaMessage ClientMediaMessage} embedded in the Message.
     * @param cloneMediaMessage Clone the embedded MediaMessage if this is true. false, otherwise.
     * @return {@link com.zalrebex.media.message.MediaMessage ClientMediaMessage}
     */
    MediaMessage getClientMediaMessage(boolean cloneMediaMessage);

    /**
     * Get the {@link com.zalrebex.media.message.MediaMessage ServerMediaMessage} embedded in the Message.
     * @param cloneMediaMessage Clone the embedded MediaMessage if this is true. false, otherwise.
     * @return {@link com.zalrebex.media.message.MediaMessage ServerMediaMessage}
     */
    MediaMessage getServerMediaMessage(boolean cloneMediaMessage);

    /**
     * Was this original request successful?
     * @return true if yes. false, otherwise.
     */
    boolean isSuccessful();
}
