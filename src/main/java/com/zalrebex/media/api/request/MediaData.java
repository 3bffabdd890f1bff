/*
 * Converts a list of client media infos into the JSON description the media API sends under data:
 * a totalFiles count, an optional linkToExisting flag and a fileInfo array with one object per
 * file in list order. The flag selects which per-file fields are written: the file name for an
 * existence check, or thumbnail and metadata details for an upload.
 */
package com.zalrebex.media.api.request;

import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaData {
    /**
     * Returns JSONObject Media data, or null if the list is null or empty.
     */
    public static JSONObject toJSON(ArrayList<MediaInfo> mediaInfoList,
                                    boolean linkToExisting) throws JSONException {
        JSONObject media = null;

        if (mediaInfoList != null && mediaInfoList.size() > 0) {
            media = new JSONObject();

            // totalFiles equals the list size, so it matches the number of fileInfo entries.
            media.put("totalFiles", mediaInfoList.size());

            if (linkToExisting) {
                media.put("linkToExisting", true);
            }

            JSONArray fileInfo = new JSONArray();

            JSONObject file;
            for (Iterator<MediaInfo> iterator = mediaInfoList.iterator(); iterator.hasNext(); ) {
                MediaInfo mi = iterator.next();
                // Every entry must be a ClientMediaFileInfo, or the cast throws and the caller's
                // catch turns it into a false result.
                ClientMediaFileInfo cmi = (ClientMediaFileInfo) mi;
                MediaFileInfoTuple mit = cmi.getMediaFileInfo();

                file = new JSONObject();

                file.put("type", mit.getType().name());
                // The md5 held by the info is sent Base64-encoded.
                file.put("md5", MediaUtils.base64Encode(cmi.getMd5()));
                file.put("size", cmi.getSize());

                if (linkToExisting) {
                    file.put("name", mit.getFileName()); // Single File Name
                } else {
                    // withTbnl is written only when true; its absence means no thumbnail part
                    // accompanies this file.
                    if (cmi.isThumbnailPresent()) { // Thumbnail present or not
                        file.put("withTbnl", true);
                    }

                    if (cmi.getMetadata() != null) {
                        file.put("metadata", cmi.getMetadata().toJSON());
                    }
                }

                fileInfo.put(file);
            }

            media.put("fileInfo", fileInfo);
        }

        return media;
    }

}
