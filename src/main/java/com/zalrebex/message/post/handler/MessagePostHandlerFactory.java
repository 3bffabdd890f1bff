/*
 * Maps a message context type to its post handler: ROOM yields the shared private-chat handler,
 * any other type yields null, and a null type throws NullPointerException at the switch.
 */
package com.zalrebex.message.post.handler;

import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.post.handler.privatechat.PrivateMessagePostHandler;

public final class MessagePostHandlerFactory {

    public static MessagePostHandler getPostHandler(
            MediaUtils.MessageContextType messageContextType) {
        MessagePostHandler handler = null;
        switch (messageContextType) {
            case ROOM:
                handler = PrivateMessagePostHandler.instance;
                break;

            default:
                break;
        }
        return handler;
    }
}
