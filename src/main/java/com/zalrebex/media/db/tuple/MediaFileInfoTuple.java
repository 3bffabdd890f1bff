package com.zalrebex.media.db.tuple;

import android.content.ContentValues;

import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;
import com.zalrebex.media.utils.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models a MediaInfo tuple
 *
 */
public final class MediaFileInfoTuple {
    //Field names
    public static final String COL_TYPE = "type";
    public static final String COL_FILE_NAME = "file";
    public static final String COL_FILE_INFO = "fileInfo";
    public static final String COL_GRP_ID = "msgGrpId";
    public static final String COL_MSG_ID = "msgId";
    public static final String COL_MSG_CONTEXT_TYPE = "msgType";
    public static final String COL_STATUS = "status";
    public static final String COL_SERVER_ID = "serverId";

    /**
     * Media status values.
     *
     */
    public enum MediaStatus {
        TOBE_UPLOADED, UPLOAD_EXISTENCE_CHECK_STARTED, UPLOAD_STARTED, UPLOAD_IN_PROGRESS,
        UPLOAD_COMPLETE, UPLOAD_ERROR, TOBE_DOWNLOADED, DOWNLOAD_INITIATED, DOWNLOAD_URL_GEN, DOWNLOAD_STARTED,
        DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETE, DOWNLOAD_ERROR
    }

    private int clientId = -1;
    private MediaType type;
    private String fileName;
    private String fileInfo;
    private MessageContextType messageContextType;
    private String messageGroupId;
    private int messageId = -1;
    private MediaStatus status;
    private int progress;
    private String serverId;

    /**
     * Progress states are stored as ordinal*100+progress. With UPLOAD_IN_PROGRESS at ordinal 3,
     * this base is 300, so upload progress 45 is stored as 345.
     */
    private static final int UPLOAD_PROGRESS_BASE = MediaStatus.UPLOAD_IN_PROGRESS.ordinal() * 100;
    /**
     * DOWNLOAD_IN_PROGRESS has ordinal 10, so this base is 1000 and download progress 100 is
     * stored as 1100. Reordering or inserting enum constants changes every stored value.
     */
    private static final int DOWNLOAD_PROGRESS_BASE = MediaStatus.DOWNLOAD_IN_PROGRESS.ordinal() * 100;

    /**
     * Empty tuple.
     */
    public MediaFileInfoTuple() {
    }

    /**
     * New tuple from database columns.
     */
    public MediaFileInfoTuple(int clientId, MediaType type, String fileName, int statusValue, String serverId) {
        this.clientId = clientId;
        this.type = type;
        this.fileName = fileName;
        setFromStatusValue(statusValue);
        this.serverId = serverId;
    }

    /**
     * New local tuple.
     *
     * @param type     {@linkplain MediaType}
     * @param fileName file name
     * @param status   media status
     * @param serverId server id
     */
    public MediaFileInfoTuple(MediaType type, String fileName, MediaStatus status, String serverId) {
        clientId = -1;
        this.type = type;
        this.fileName = fileName;
        this.status = status;
        this.serverId = serverId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public MediaType getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAbsoluteFileName() {
        return getAbsoluteFileName(false);
    }

    public String getAbsoluteFileName(boolean createDir) {
        return StorageUtils.getMediaBaseFolder(type, createDir) + "/" + fileName;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public MessageContextType getMessageContextType() {
        return messageContextType;
    }

    public String getMessageGroupId() {
        return messageGroupId;
    }

    public int getMessageId() {
        return messageId;
    }

    public MediaStatus getStatus() {
        return status;
    }

    public void setStatus(MediaStatus status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Sets message related information.
     *
     * @param messageContextType message context {@linkplain MessageContextType}
     * @param messageGroupId     message group, where applicable
     * @param messageId          message id, where applicable
     */
    public void setMessageDetails(MessageContextType messageContextType, String messageGroupId, int messageId) {
        this.messageContextType = messageContextType;
        this.messageGroupId = messageGroupId;
        this.messageId = messageId;
    }

    /**
     * Populates message details into given ContentValues
     */
    public void populateMessageDetails(ContentValues values) {
        if (messageContextType != null) {
            values.put(COL_MSG_CONTEXT_TYPE, messageContextType.ordinal());
        }
        if (messageGroupId != null) {
            // Group id is stored with the context type name prefixed, so the same group id under
            // different context types maps to different stored values.
            values.put(COL_GRP_ID, formMessageGroupId(messageContextType, messageGroupId));
        }
        // A messageId of -1 means unset, so that column is left unchanged.
        if (messageId != -1) {
            values.put(COL_MSG_ID, messageId);
        }
    }

    /**
     * Gets content values for complete data
     *
     * @return ContentValues
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // A clientId of -1 means no row exists yet, so _id is left out and the provider assigns
        // one.
        if (clientId != -1) {
            values.put("_id", clientId);
        }
        if (type != null) {
            values.put(COL_TYPE, type.ordinal());
        }
        if (fileName != null) {
            values.put(COL_FILE_NAME, fileName);
        }
        if (fileInfo != null) {
            values.put(COL_FILE_INFO, fileInfo);
        }
        populateMessageDetails(values);

        if (status != null) {
            values.put(COL_STATUS, getStatusValue(status, progress));
        }
        if (serverId != null) {
            values.put(COL_SERVER_ID, serverId);
        }
        return values;
    }

    /**
     * Sets additional information from content values
     */
    public void setContent(ContentValues values) {
        Integer intVal;
        String strVal;

        intVal = values.getAsInteger("_id");
        if (intVal != null) {
            clientId = intVal.intValue();
        }

        intVal = values.getAsInteger(COL_TYPE);
        if (intVal != null) {
            // The stored type is an ordinal. A value outside MediaType throws
            // ArrayIndexOutOfBoundsException.
            this.type = MediaType.values()[intVal.intValue()];
        }

        strVal = values.getAsString(COL_FILE_NAME);
        if (strVal != null) {
            fileName = strVal;
        }

        strVal = values.getAsString(COL_FILE_INFO);
        if (strVal != null) {
            fileInfo = strVal;
        }

        intVal = values.getAsInteger(COL_MSG_CONTEXT_TYPE);
        if (intVal != null) {
            messageContextType = MessageContextType.values()[intVal.intValue()];
        }
        strVal = values.getAsString(COL_GRP_ID);
        if (strVal != null) {
            messageGroupId = extractMessageGroupId(strVal);
        }

        intVal = values.getAsInteger(COL_MSG_ID);
        if (intVal != null) {
            messageId = intVal.intValue();
        }

        intVal = values.getAsInteger(COL_STATUS);
        if (intVal != null) {
            setFromStatusValue(intVal.intValue());
        }

        strVal = values.getAsString(COL_SERVER_ID);
        if (strVal != null) {
            serverId = strVal;
        }
    }

    /**
     * Gets mutable data in content values
     *
     * @return ContentValues object
     */
    public ContentValues getMutableContent() {
        ContentValues values = new ContentValues();

        if (status != null) {
            values.put(COL_STATUS, getStatusValue(status, progress));
        }
        if (serverId != null) {
            values.put(COL_SERVER_ID, serverId);
        }

        return values;
    }

    /**
     * Sets mutable data from content values
     */
    public void setMutableContent(ContentValues values) {
        Integer intVal;

        intVal = values.getAsInteger(COL_STATUS);
        if (intVal != null) {
            setFromStatusValue(intVal.intValue());
        }

        String strVal = values.getAsString(COL_SERVER_ID);
        if (strVal != null) {
            serverId = strVal;
        }
    }

    /**
     * Updates mutable data from given MediaFileInfo object
     */
    public void setMutableContent(MediaFileInfoTuple mif) {
        // Only status, progress and server id are copied. A null source leaves this tuple
        // unchanged.
        if (mif != null) {
            this.status = mif.status;
            this.progress = mif.progress;
            this.serverId = mif.serverId;
        }
    }

    /**
     * Converts object to JSON
     *
     * @return JSONObject
     * @throws JSONException
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        if (clientId != -1) {
            object.put("_id", clientId);
        }
        if (type != null) {
            object.put(COL_TYPE, type.name());
        }
        if (fileName != null) {
            object.put(COL_FILE_NAME, fileName);
        }
        if (status != null) {
            object.put(COL_STATUS, getStatusValue(status, progress));
        }
        if (serverId != null) {
            object.put(COL_SERVER_ID, serverId);
        }

        return object;
    }

    /**
     * Form this object from given JSON
     *
     * @param object JSONObject
     * @throws JSONException
     */
    public void fromJSON(JSONObject object) throws JSONException {
        int intVal;
        String strVal;

        intVal = object.optInt("_id", -1);
        if (intVal != -1) {
            this.clientId = intVal;
        }

        strVal = object.optString(COL_TYPE, null);
        if (strVal != null) {
            // JSON stores the type by name, not by ordinal as the database does. An unknown name
            // throws IllegalArgumentException.
            this.type = MediaType.valueOf(strVal);
        }

        strVal = object.optString(COL_FILE_NAME, null);
        if (strVal != null) {
            fileName = strVal;
        }

        intVal = object.optInt(COL_STATUS, -1);
        // A missing status gives -1, which setFromStatusValue ignores, so the current status is
        // kept.
        setFromStatusValue(intVal);

        strVal = object.optString(COL_SERVER_ID, null);
        if (strVal != null) {
            serverId = strVal;
        }
    }

    /**
     * Sets status and progress from given value.
     *
     * @param status Status value previously retrieved from {@link #getStatusValue(MediaStatus, int)}
     */
    private void setFromStatusValue(int status) {
        // A negative value means no status (getStatusValue returns -1 for null), so status and
        // progress are left unchanged.
        if (status >= 0) {
            //Check if this is a download or upload in progress status
            if (status >= DOWNLOAD_PROGRESS_BASE) {
                this.status = MediaStatus.DOWNLOAD_IN_PROGRESS;
                this.progress = (status - DOWNLOAD_PROGRESS_BASE);
            } else if (status >= UPLOAD_PROGRESS_BASE) {
                this.status = MediaStatus.UPLOAD_IN_PROGRESS;
                this.progress = (status - UPLOAD_PROGRESS_BASE);
            } else {
                //other status do not have progress value
                this.status = MediaStatus.values()[status];
                this.progress = 0;
            }
        }
    }

    /**
     * Converts media status and progress to a single value
     *
     * @param status   MediaStatus value
     * @param progress Progress percentage
     * @return Status value
     */
    public static int getStatusValue(MediaStatus status, int progress) {
        int statusValue = -1;
        if (status != null) {
            //In progress states, where status and progress are combined
            if ((status == MediaStatus.UPLOAD_IN_PROGRESS) || (status == MediaStatus.DOWNLOAD_IN_PROGRESS)) {
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 100) {
                    progress = 100;
                }
                // Progress is clamped to 0..100 first, so the combined value can never reach the
                // next state's range. Download at 150 is stored as 1100.
                statusValue = status.ordinal() * 100 + progress;
            } else {
                //other status do not have progress value
                statusValue = status.ordinal();
            }
        }
        return statusValue;
    }

    /**
     * Forms message group id as combination of context type & group id
     *
     * @return String that fits the MIT db column
     */
    public static String formMessageGroupId(MessageContextType type, String groupId) {
        String contextTypeName = "";
        if (type != null) {
            contextTypeName = type.name();
        }
        // A null type gives a leading underscore with an empty prefix. A null group id becomes the
        // text "null", for example "_null".
        return contextTypeName + "_" + groupId;
    }

    /**
     * Extracts Message group id from complete column value
     *
     * @return Message group id
     */
    public static String extractMessageGroupId(String groupId) {
        if (groupId != null) {
            // Only the first underscore is split on, so the group id may contain underscores.
            // "SINGLE_a_b" would give "a_b" here if the context type name has no underscore. A
            // value with no underscore is returned whole.
            int splitAt = groupId.indexOf("_");
            if (splitAt >= 0) {
                groupId = groupId.substring(splitAt + 1);
            }
        }
        return groupId;
    }

    /**
     * Forms fileSize/MD5 combination string
     *
     * @return combined string, or null if size or MD5 is missing
     */
    public static String formFileInfo(int fileSize, String md5) {
        if (md5 != null) {
            md5 = md5.trim();
        }
        // A size of zero or less, or a blank MD5, gives null, and callers then skip writing or
        // querying fileInfo. A size of 2048 with MD5 "ab12" gives "2048_ab12".
        return (((fileSize <= 0) || (md5 == null) || ("".equals(md5))) ? (null) : (Integer.toString(fileSize) + "_" + md5));
    }
}
