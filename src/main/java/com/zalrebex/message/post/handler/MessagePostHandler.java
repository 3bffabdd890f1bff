/*
 * Declares the stages of posting a message: storing it and returning its id, reloading it,
 * starting an upload with progress callbacks, posting its text, and reporting completion, failure
 * or a lost connection. Arguments travel as untyped varargs, so each implementation fixes their
 * order and types.
 */
package com.zalrebex.message.post.handler;

import android.content.Context;

import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.MessageExtractor;

public interface MessagePostHandler {

    /**
     * The private-chat implementation returns the stored message's id, or -1 when preprocessing
     * fails.
     */
    int preProcess(String message,
                   MediaUtils.MessageType msgType,
                   long time,
                   Context context,
                   String ... params);

    MessageExtractor getMessage(Context context, Object ... params);

    boolean initiateUpload(Context context, Object ... params);

    void onUploadStarted(Context context, Object ... params);

    void onUploadProgress(Context context, Object ... params);

    void onUploadComplete(Context context, Object ... params);

    boolean postMessage(final String postText,
                        final boolean standaloneMessagePost,
                        Context context,
                        Object ... params);

    void onPostComplete(Context context, Object ... params);

    void onFailure(Context context, Object ... params);

    void onConnectionFailure(Context context, Object ... params);
}
