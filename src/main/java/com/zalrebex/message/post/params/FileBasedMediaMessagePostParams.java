/*
 * Holds the settings for posting a message whose media comes from a file: the media source, the
 * source and destination paths, an MD5 digest and optional metadata, added to the shared fields of
 * MessagePostParams. The base class calls fillContentValues and initFromContentValues, so these
 * fields go into and come back from the same ContentValues as the base fields, under keys of their
 * own.
 */
package com.zalrebex.message.post.params;

import android.content.ContentValues;

import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.message.MediaMetadata;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.MediaUtils.MediaSource;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;

public final class FileBasedMediaMessagePostParams extends MessagePostParams
{
	private MediaSource source;
	private String srcPath;
	private byte[] md5;
	private MediaMetadata metadata;
	private String destPath;

	FileBasedMediaMessagePostParams(MediaType type)
	{
		super(type);
	}

	/**
	 * Call this after the factory has built the object; each argument is stored as given, and a
	 * null field means its key is left out when serializing.
	 */
	public final void setFileBasedMediaMessagePostParams(MediaSource source, String srcPath, String destPath, byte[] md5, MediaMetadata metadata, MessageContextType msgContextType,
		String... params)
	{
		setMessagePostParams(msgContextType, params);
		this.source = source;
		this.srcPath = srcPath;
		this.md5 = md5;
		this.metadata = metadata;
		this.destPath = destPath;
	}

	public final MediaSource getSource()
	{
		return source;
	}

	public final String getSrcPath()
	{
		return srcPath;
	}

	public final byte[] getMd5()
	{
		return md5;
	}

	public final MediaMetadata getMetadata()
	{
		return metadata;
	}

	public final String getDestPath()
	{
		return destPath;
	}

	@Override
	protected final void fillContentValues(ContentValues cv)
	{
		// The source is stored by its enum ordinal, so changing the order of MediaSource constants
		// changes what stored values decode to.
		if (source != null)
			cv.put("src", source.ordinal());
		if (srcPath != null)
			cv.put("srcPath", srcPath);
		// The raw digest bytes are written as a Base64 string and decoded back to bytes in
		// initFromContentValues.
		if (md5 != null)
			cv.put("md5", MediaUtils.base64Encode(md5));
		if (metadata != null)
		{
			// The flag is always written, true or false, so the reader knows whether to rebuild
			// metadata, which writes its own keys into the same ContentValues.
			cv.put("mdPresent", true);
			metadata.toContentValues(cv);
		}
		else
		{
			cv.put("mdPresent", false);
		}
		if (destPath != null)
			cv.put("destPath", destPath);
	}

	@Override
	protected final void initFromContentValues(ContentValues cv)
	{
		Integer src = cv.getAsInteger("src");
		if (src != null)
			source = MediaSource.values()[src];
		srcPath = cv.getAsString("srcPath");
		String md = cv.getAsString("md5");
		if (md != null)
			md5 = MediaUtils.base64Decode(md);
		Boolean isMetadataPresent = cv.getAsBoolean("mdPresent");
		// A missing or false flag leaves metadata unchanged, which is null on a freshly built
		// object.
		if (isMetadataPresent != null && isMetadataPresent)
		{
			metadata = new MediaMetadata();
			metadata.fromContentValues(cv);
		}
		destPath = cv.getAsString("destPath");
	}
}
