/*
 * Stores and reads media file records through a content provider at a single URI, using the row id
 * as the tuple's client id. insert writes a tuple and stores the new id back into it. The update
 * methods target one row by client id and write only the columns they set. The three lookups
 * return the first matching row, mapped to a tuple by getTuple, which reads columns by fixed index
 * from GET_ALL_FIELDS_PROJECTION. Status and progress share one integer column, packed and
 * unpacked by MediaFileInfoTuple.
 */
package com.zalrebex.media.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple.MediaStatus;
import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;

/**
 * MediaFileInfo table manager
 *
 */
public final class MediaFileInfoTableManager {
    private final ContentResolver contentResolver;

    public MediaFileInfoTableManager(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Inserts MediaFileInfoTuple object
     * @return client id of the inserted row, or -1
     */
    public int insert(MediaFileInfoTuple mit) {
        // Stays -1 when mit is null, its type or file name is null, the returned URI has no last
        // segment, or that segment is not numeric.
        int clientId = -1;
        String insertedId = null;
        if (mit != null) {
            MediaType type = mit.getType();
            String fileName = mit.getFileName();
            if ((type != null) && (fileName != null)) {
                // The provider returns the new row's URI, and its last segment is the row id:
                // ".../42" gives 42. That id is set on the tuple so later client-id updates reach
                // this row.
                insertedId = contentResolver.insert(DataProvider.URI_MEDIA_INFO, mit.getContentValues()).getLastPathSegment();
                if (insertedId != null) {
                    try {
                        clientId = Integer.parseInt(insertedId);
                        mit.setClientId(clientId);
                    } catch (Exception e) {
                        // Id is not numeric; clientId stays -1
                    }
                }
            }
        }

        return clientId;
    }

    /**
     * Deletes MediaFileInfoTuple objects associated with given msgGrpId
     */
    public int deleteByMessageGroupId(String msgGrpId) {
        // Compares the stored text exactly. Rows written through populateMessageDetails hold the
        // context-type name, an underscore and the group id, so only a value in that combined form
        // matches them.
        return contentResolver.delete(DataProvider.URI_MEDIA_INFO, MediaFileInfoTuple.COL_GRP_ID + " = ? ", new String[]{msgGrpId});
    }

    public int updateStatus(int clientId, MediaStatus status) {
        // Progress 0 has no effect for any status except the two in-progress ones.
        return updateStatus(clientId, status, 0);
    }

    /**
     * Updates status for given client id
     */
    public int updateStatus(int clientId, MediaStatus status, int progress) {
        ContentValues mutable = new ContentValues();
        // In-progress states pack ordinal*100 plus progress clamped to 0..100, so
        // UPLOAD_IN_PROGRESS (ordinal 3) at 45% stores 345. Other states store their plain
        // ordinal, and a null status stores -1.
        mutable.put(MediaFileInfoTuple.COL_STATUS, MediaFileInfoTuple.getStatusValue(status, progress));
        // Returns the number of rows changed, which is 0 when no row has this id.
        return contentResolver.update(DataProvider.URI_MEDIA_INFO, mutable, "_id = ? ", new String[]{Integer.toString(clientId)});
    }

    /**
     * Updates server id and status for given client id
     */
    public int updateServerIdAndStatus(int clientId, String serverId, MediaStatus status) {
        ContentValues v = new ContentValues();
        // Progress is fixed at 0, so an in-progress status written here stores its base value,
        // such as 300 for an upload.
        v.put(MediaFileInfoTuple.COL_STATUS, MediaFileInfoTuple.getStatusValue(status, 0));
        v.put(MediaFileInfoTuple.COL_SERVER_ID, serverId);
        return contentResolver.update(DataProvider.URI_MEDIA_INFO, v, "_id = ? ", new String[]{Integer.toString(clientId)});
    }

    /**
     * Updates filesize and MD5 and status for a given client id
     */
    public int updateFileInfoAndStatus(int clientId, int fileSize, String md5, MediaStatus status) {
        ContentValues v = new ContentValues();
        String fileInfo = MediaFileInfoTuple.formFileInfo(fileSize, md5);
        // formFileInfo returns null for a size of 0 or less or a null or blank MD5. In that case
        // only the status changes. Size 2048 with MD5 " abc " stores "2048_abc".
        if (fileInfo != null) {
            v.put(MediaFileInfoTuple.COL_FILE_INFO, fileInfo);
        }
        v.put(MediaFileInfoTuple.COL_STATUS, MediaFileInfoTuple.getStatusValue(status, 0));
        return contentResolver.update(DataProvider.URI_MEDIA_INFO, v, "_id = ? ", new String[]{Integer.toString(clientId)});
    }

    /**
     * Updates message details
     */
    public int updateMessageDetails(MediaFileInfoTuple mit) {
        ContentValues values = new ContentValues();
        // Puts only a non-null context type, a non-null group id (in combined form) and a message
        // id other than -1.
        mit.populateMessageDetails(values);
        return contentResolver.update(DataProvider.URI_MEDIA_INFO, values, "_id = ? ",
                new String[]{Integer.toString(mit.getClientId())});
    }

    /**
     * getTuple reads these by position: 0 id, 1 type, 2 file name, 3 file info, 4 context type, 5
     * group id, 6 message id, 7 status, 8 server id. Reordering this array breaks getTuple.
     */
    private static final String[] GET_ALL_FIELDS_PROJECTION = {
            "_id", MediaFileInfoTuple.COL_TYPE,
            MediaFileInfoTuple.COL_FILE_NAME, MediaFileInfoTuple.COL_FILE_INFO,
            MediaFileInfoTuple.COL_MSG_CONTEXT_TYPE, MediaFileInfoTuple.COL_GRP_ID,
            MediaFileInfoTuple.COL_MSG_ID, MediaFileInfoTuple.COL_STATUS,
            MediaFileInfoTuple.COL_SERVER_ID
    };

    /**
     * Gets MediaFileInfoTuple for given client id
     */
    public MediaFileInfoTuple get(int clientId) {
        MediaFileInfoTuple mit = null;
        Cursor c = null;
        try {
            // Any exception, including a bad ordinal inside getTuple, is logged and the method
            // returns null.
            c = contentResolver.query(DataProvider.URI_MEDIA_INFO, GET_ALL_FIELDS_PROJECTION, "_id = ? ",
                    new String[]{Integer.toString(clientId)}, null);
            if ((c != null) && c.moveToFirst()) {
                mit = getTuple(c);
            }
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not get MIT for clientId: " + clientId, e);
        } finally {
            try {
                // c is null when the query threw or returned null. The resulting exception is
                // ignored, so null is still returned.
                c.close();
            } catch (Exception ignore) {
            }
        }
        return mit;
    }

    /**
     * Gets MediaFileInfoTuple for given server id
     */
    public MediaFileInfoTuple get(String serverId) {
        MediaFileInfoTuple mit = null;
        Cursor c = null;
        try {
            // Nothing here makes server ids unique, so only the first matching row is returned.
            c = contentResolver.query(DataProvider.URI_MEDIA_INFO, GET_ALL_FIELDS_PROJECTION, MediaFileInfoTuple.COL_SERVER_ID + " = ? ",
                    new String[]{serverId}, null);
            if ((c != null) && c.moveToFirst()) {
                mit = getTuple(c);
            }
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not get MIT for serverId: " + serverId, e);
        } finally {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
        return mit;
    }

    /**
     * Gets MediaFileInfoTuple for given fileSize & MD5 combination
     */
    public MediaFileInfoTuple getByFileInfo(int fileSize, String md5) {
        MediaFileInfoTuple mit = null;
        Cursor c = null;
        String fileInfo = null;
        try {
            // With no usable size or MD5, no query runs and the result is null.
            fileInfo = MediaFileInfoTuple.formFileInfo(fileSize, md5);
            if (fileInfo != null) {
                c = contentResolver.query(DataProvider.URI_MEDIA_INFO, GET_ALL_FIELDS_PROJECTION, MediaFileInfoTuple.COL_FILE_INFO + " = ? ",
                        new String[]{fileInfo}, null);
                if ((c != null) && c.moveToFirst()) {
                    mit = getTuple(c);
                }
            }
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not get MIT for fileInfo: " + fileInfo, e);
        } finally {
            try {
                c.close();
            } catch (Exception ignore) {
            }
        }
        return mit;
    }

    /**
     * Extracts tuple information from database cursor pointing to a row
     *
     * @param c Database cursor that should already be at the right position
     * @return MediaFileInfoTuple object
     */
    private static MediaFileInfoTuple getTuple(Cursor c) {
        int clientId = c.getInt(0);
        // The status column is unpacked by value: 345 becomes UPLOAD_IN_PROGRESS at 45, and 1000
        // or more becomes DOWNLOAD_IN_PROGRESS. An out-of-range type ordinal throws here and
        // propagates to the caller.
        MediaFileInfoTuple mit = new MediaFileInfoTuple(clientId, MediaType.values()[c.getInt(1)], c.getString(2), c.getInt(7),
                c.getString(8));

        //Set optional parameters
        MessageContextType type = null;
        try {
            // If the ordinal is out of range, the error is logged and the context type stays null.
            type = MessageContextType.values()[c.getInt(4)];
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not get mit msg context type for clientId: " + clientId, e);
        }

        // Drops everything up to and including the first underscore, so "NAME_123" gives "123".
        String msgGrpId = MediaFileInfoTuple.extractMessageGroupId(c.getString(5));

        int msgId = -1;
        try {
            // Stays -1 on failure, which populateMessageDetails treats as absent.
            msgId = c.getInt(6);
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not get mit msg id for clientId: " + clientId, e);
        }

        // File info stays in its combined size_MD5 form.
        mit.setFileInfo(c.getString(3));
        mit.setMessageDetails(type, msgGrpId, msgId);
        return mit;
    }
}
