/*
 * Holds a message's text, a second text field, a media type and an ordered list of media entries,
 * and converts them to and from JSON. The inServerFormat flag is fixed at construction and decides
 * whether file entries read from JSON become server or client file infos. toJSON writes only the
 * fields that are set. fromJSON overwrites only the fields present in the JSON and appends
 * entries, so reading into an existing message keeps any values the JSON lacks.
 */
package com.zalrebex.media.message;

import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.message.server.LocationInfo;
import com.zalrebex.media.message.server.ServerMediaFileInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaMessage {

    private String text;
    private String bcText;
    private MediaInfo.MediaType mediaType;

    private final boolean inServerFormat;
    private final ArrayList<MediaInfo> mediaInfoList;

    public MediaMessage(boolean inServerFormat) {
        this.inServerFormat = inServerFormat;
        // Starts with a capacity of one. getMediaInfoList returns this list itself, so callers can
        // change its contents.
        this.mediaInfoList = new ArrayList<>(1);
    }

    public final boolean inServerFormat() {
        return this.inServerFormat;
    }

    public final ArrayList<MediaInfo> getMediaInfoList() {
        return this.mediaInfoList;
    }

    public final void add(MediaInfo mediaInfo) {
        // Null entries are dropped silently.
        if (mediaInfo != null) {
            this.mediaInfoList.add(mediaInfo);
        }
    }

    public final MediaInfo get(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list, which includes any index
        // on an empty list.
        return this.mediaInfoList.get(index);
    }

    public final String getText() {
        return this.text;
    }

    public final void setBcText(String bcText) {
        this.bcText = bcText;
    }

    public final MediaInfo.MediaType getMediaType() {
        return this.mediaType;
    }

    public final void setMediaType(MediaInfo.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public final boolean isFileBasedMediaType() {
        // Throws NullPointerException while no media type has been set.
        return this.mediaType.isBasedOnFile();
    }

    public final JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        if (this.text != null) {
            json.put("text", this.text);
        }

        if (this.bcText != null) {
            json.put("bcText", this.bcText);
        }

        if (this.mediaType != null) {
            json.put("mediaType", this.mediaType.name());
        }

        // An empty list writes no info key at all, rather than an empty array.
        if (this.mediaInfoList.size() > 0) {
            JSONArray info = new JSONArray();
            for (MediaInfo mediaInfo : this.mediaInfoList) {
                info.put(mediaInfo.toJSON());
            }
            json.put("info", info);
        }

        return json;
    }

    public final void fromJSON(JSONObject json) throws JSONException {
        // Passing null as the fallback makes a missing key return null, so an absent field leaves
        // the current value unchanged.
        String text = json.optString("text", null);
        if (text != null) {
            this.text = text;
        }

        String bcText = json.optString("bcText", null);
        if (bcText != null) {
            this.bcText = bcText;
        }

        String medType = json.optString("mediaType", null);
        if (medType != null) {
            // valueOf throws IllegalArgumentException for a name that is not an enum constant,
            // which aborts the parse.
            this.mediaType = MediaInfo.MediaType.valueOf(medType);
        }

        JSONArray info = json.optJSONArray("info");
        if (info != null && info.length() > 0) {
            for (int i = 0; i < info.length(); i++) {
                JSONObject mediaJson = info.optJSONObject(i);

                if (mediaJson != null) {
                    // An entry without a type is read as PHOTO. An unknown type name throws, as
                    // above.
                    MediaInfo.MediaType type = MediaInfo.MediaType.valueOf(mediaJson.optString("type", MediaInfo.MediaType.PHOTO.name()));
                    final boolean inServerFormat = this.inServerFormat;

                    MediaInfo mediaInfo = null;

                    if (type != null) {
                        if (type.isBasedOnFile()) {
                            if (inServerFormat) {
                                mediaInfo = new ServerMediaFileInfo();
                            } else {
                                mediaInfo = new ClientMediaFileInfo();
                            }
                        } else {
                            // Among the non-file types only LOCATION has a class here. CONTACT and
                            // TEXT fall through to the default case and get no entry.
                            switch (type) {
                                case LOCATION:
                                    mediaInfo = new LocationInfo();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Types without a media info implementation are skipped
                    if (mediaInfo != null) {
                        mediaInfo.fromJSON(mediaJson);
                        // Entries are appended, so calling fromJSON twice on the same message
                        // duplicates them.
                        this.mediaInfoList.add(mediaInfo);
                    }
                }
            }
        }
    }

}
