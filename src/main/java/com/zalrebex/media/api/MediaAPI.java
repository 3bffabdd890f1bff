/*
 * Builds and posts three kinds of media requests to the media base URL read once from
 * Configuration: an existence check that sends only file descriptions, a multipart upload carrying
 * the files and thumbnails, and an info lookup for media already on the server. Each method
 * assembles the method name, the inherited VERSION and, where needed, the stored auth token and
 * context ids, turns the media list into JSON, and hands the request with its own response handler
 * to RestClient.post. A returned true only means the post was issued without an exception; any
 * exception, including a bad cast or a short params array, is logged and yields false.
 */
package com.zalrebex.media.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.api.ObservableAPI;
import com.zalrebex.gupshup.api.RestClient;
import com.zalrebex.media.api.entity.CustomMultipartEntity;
import com.zalrebex.media.api.request.MediaData;
import com.zalrebex.media.api.response.MediaCheckIfExistsAPIResponseHandler;
import com.zalrebex.media.api.response.MediaInfoAPIResponseHandler;
import com.zalrebex.media.api.response.MediaUploadAPIResponseHandler;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.download.params.MediaDownloadParams;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.upload.params.MediaUploadParams;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.StorageUtils;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaAPI extends ObservableAPI {

    private final String apiBaseUrl;

    public MediaAPI(Context context) {
        super(context);
        // Read once at construction, so this instance keeps the URL it started with.
        apiBaseUrl = Configuration.getMediaBaseUrl();
    }


    /**
     * Check if Media exists on server.
     */
    public final boolean checkIfMediaExistsOnServer(MediaUploadParams mediaUploadParams) {

        boolean status = false;

        try {

            // Uses the same media.upload method as uploadMedia, but with linkToExisting data and
            // no file parts, so only names, md5 hashes and sizes are sent.
            MediaMessage cmm = mediaUploadParams.getClientMediaMessage();

            MediaUtils.MessageContextType msgContextType = mediaUploadParams.getMessageContextType();
            // The layout depends on the context: params[0] is a room URL for ROOM and a group id
            // for GROUP and REPLY, and params[1] is the message id for REPLY.
            Object[] params = mediaUploadParams.getParams();

            RequestParams requestParams = new RequestParams();

            // Method
            requestParams.put("method", "media.upload");
            // API Version
            requestParams.put("v", VERSION);
            // Auth token
            requestParams.put("token",
                    SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
            // Message Context Type
            requestParams.put("msgType", msgContextType.name());

            // Text
            if (cmm.getText() != null) {
                requestParams.put("text", cmm.getText());
            }

            // Message Context types
            switch (msgContextType) {
                case ROOM:
                    // Room Id from Room Url
                    requestParams.put("roomId",
                            StorageUtils.extractIdFromUrl((String) params[0]));
                    break;

                // No break here: REPLY falls through to GROUP, so a reply request carries msgId
                // from params[1] and groupId from params[0].
                case REPLY:
                    // Message Id
                    requestParams.put("msgId", (String) params[1]);

                case GROUP:
                    // Group Id
                    requestParams.put("groupId", (String) params[0]);
                    break;

                default:
                    break;
            }

            // true adds linkToExisting and file names; a null or empty list gives null, in which
            // case nothing is posted and false is returned.
            JSONObject data = MediaData.toJSON(cmm.getMediaInfoList(), true);

            if (data != null) {
                requestParams.put("data", data.toString());
                RestClient.post(mContext, apiBaseUrl, requestParams,
                        new MediaCheckIfExistsAPIResponseHandler(mediaUploadParams));
                status = true;
            }

        } catch (Exception e) {
            Log.e("MediaInfo", "Could not check media if media exists on server", e);
        }

        return status;
    }


    /**
     * Upload Media.
     */
    public final boolean uploadMedia(MediaUploadParams mediaUploadParams) {

        boolean status = false;

        try {

            MediaMessage cmm = mediaUploadParams.getClientMediaMessage();

            MediaUtils.MessageContextType msgContextType = mediaUploadParams.getMessageContextType();
            Object[] params = mediaUploadParams.getParams();

            // The same handler is given to the entity and to the post, and later receives the
            // total upload size.
            MediaUploadAPIResponseHandler responseHandler =
                    new MediaUploadAPIResponseHandler(mediaUploadParams);
            CustomMultipartEntity mediaUploadEntity =
                    new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                            responseHandler);

            // Method
            mediaUploadEntity.addPart("method",
                    new StringBody("media.upload"));
            // API Version
            mediaUploadEntity.addPart("v",
                    new StringBody(VERSION));
            // Auth token
            mediaUploadEntity.addPart("token",
                    new StringBody(SharedPrefrencesUtils.getStringSharedPreferences
                            (mContext, "token")));
            // Message Context Type
            mediaUploadEntity.addPart("msgType",
                    new StringBody(msgContextType.name()));

            // Text
            if (cmm.getText() != null) {
                mediaUploadEntity.addPart("text", new StringBody(cmm.getText()));
            }

            // Message Context types
            switch (msgContextType) {
                case ROOM:
                    // Room Id from Room Url
                    mediaUploadEntity.addPart("roomId",
                            new StringBody(StorageUtils.extractIdFromUrl((String) params[0])));
                    break;

                // As in the existence check, REPLY falls through to GROUP and adds both msgId and
                // groupId.
                case REPLY:
                    // Message Id
                    mediaUploadEntity.addPart("msgId",
                            new StringBody((String) params[1]));

                case GROUP:
                    // Group Id
                    mediaUploadEntity.addPart("groupId",
                            new StringBody((String) params[0]));
                    break;

                default:
                    break;
            }

            // false puts thumbnail flags and metadata in the description; its fileInfo order is
            // the list order, which the fileN part names below follow.
            JSONObject data = MediaData.toJSON(cmm.getMediaInfoList(), false);

            // Nothing is posted when StorageUtils reports no read-write external storage.
            if (data != null && StorageUtils.isRWExternalStoragePresent()) {
                mediaUploadEntity.addPart("data", new StringBody(data.toString()));

                // Starts from the length of the text parts added so far, then each file's recorded
                // size and thumbnail bytes are added; for example, 500 bytes of fields, files of
                // 1000 and 2000 bytes and a 100-byte thumbnail on the first give 3600.
                long totalUploadSize = mediaUploadEntity.getContentLength();
                MediaInfo mi;
                ClientMediaFileInfo cmi;
                MediaFileInfoTuple mit;
                // i numbers the parts file0, file1 and so on, with a thumbnail as file0_tb,
                // matching each entry's position in the data JSON.
                int i = 0;
                File mediaFile;
                boolean filesExist = false;
                for (Iterator<MediaInfo> iterator = cmm.getMediaInfoList().iterator();
                     iterator.hasNext(); i++) {
                    mi = iterator.next();
                    cmi = (ClientMediaFileInfo) mi;
                    mit = cmi.getMediaFileInfo();
                    mediaFile = new File(mit.getAbsoluteFileName());

                    filesExist = mediaFile.exists();

                    if (filesExist) {
                        mediaUploadEntity.addPart("file" + i,
                                new FileBody(mediaFile));
                        // Adds the size stored in the media info, not the file's length on disk.
                        totalUploadSize += cmi.getSize();

                        if (cmi.isThumbnailPresent()) {
                            byte[] thumbnail = cmi.getThumbnail();
                            mediaUploadEntity.addPart(
                                    "file" + i + "_tb",
                                    new ByteArrayBody(thumbnail, mit.getFileName() +
                                            ".thumb"));
                            totalUploadSize += thumbnail.length;
                        }

                    } else {
                        Log.e("MediaInfo", "Media file to upload does not exist: " +
                                mediaFile.getAbsolutePath());
                        // One missing file stops the loop with filesExist false, so the whole
                        // upload is dropped rather than sent in part.
                        break;
                    }
                }

                // Since data is non-null only for a non-empty list, this is true only when every
                // file in the list was found.
                if (filesExist) {
                    // Set before posting so the handler holds the total before the request goes
                    // out.
                    responseHandler.setTotalUploadSize(totalUploadSize);
                    RestClient.post(mContext, apiBaseUrl, mediaUploadEntity, responseHandler);
                    status = true;
                }

            }

        } catch (Exception e) {
            Log.e("MediaInfo", "Could not upload media", e);
        }

        return status;
    }


    /**
     * Get Media Info from server.
     */
    public final boolean getMediaInfo(MediaDownloadParams mediaDownloadParams) {

        boolean status = false;

        try {
            // Stays null outside ROOM, in which case no token is sent and entries carry no
            // contextId.
            String contextId = null;
            RequestParams requestParams = new RequestParams();

            // Method
            requestParams.put("method", "media.getInfo");
            // API Version
            requestParams.put("v", VERSION);

            if (mediaDownloadParams.getMessageContextType() == MediaUtils.MessageContextType.ROOM) {
                // Auth token
                requestParams.put("token",
                        SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));

                contextId = StorageUtils.extractIdFromUrl((String)
                        mediaDownloadParams.getParams()[0]); // Room Id
            }

            JSONObject data;
            // Entries are cast to ServerMediaFileInfo below, so the list must hold server-side
            // infos; only their server ids are sent.
            ArrayList<MediaInfo> mediaInfoList =
                    mediaDownloadParams.getServerMediaMessage().getMediaInfoList();

            if (mediaInfoList != null && mediaInfoList.size() > 0) {
                data = new JSONObject();

                JSONArray medias = new JSONArray();
                JSONObject media;

                ServerMediaFileInfo smi;
                for (Iterator<MediaInfo> iterator = mediaInfoList.iterator();
                     iterator.hasNext(); ) {
                    MediaInfo mi = iterator.next();
                    smi = (ServerMediaFileInfo) mi;
                    media = new JSONObject();
                    media.put("id", smi.getServerId());

                    if (contextId != null) {
                        // Every entry gets the same room id, extracted from the room URL in
                        // params[0].
                        media.put("contextId", contextId);
                    }

                    medias.put(media);
                }

                data.put("media", medias);

            } else {
                // A null or empty list leaves data null, so nothing is posted and false is
                // returned.
                data = null;
            }

            if (data != null) {
                requestParams.put("data", data.toString());
                RestClient.post(mContext, apiBaseUrl, requestParams,
                        new MediaInfoAPIResponseHandler(mediaDownloadParams));
                status = true;
            }

        } catch (Exception e) {
            Log.e("MediaInfo", "Could not get media info", e);
        }

        return status;
    }

}
