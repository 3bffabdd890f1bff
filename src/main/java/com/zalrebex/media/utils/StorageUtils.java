/*
 * Path helpers and file operations for media kept on external storage. New media files get a path
 * under the type's base folder, which is created on demand. Each name is built from the type's
 * prefix, a millisecond timestamp and a process-wide counter. copyFile streams one file to another
 * and can hash the written bytes with MD5 into a caller's buffer. deleteFile logs errors instead
 * of throwing them.
 */
package com.zalrebex.media.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.zalrebex.media.message.MediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

@SuppressLint("SimpleDateFormat")
public final class StorageUtils {
    /**
     * Counter appended to every generated name, so two files created in the same millisecond still
     * get distinct names.
     */
    private static final AtomicLong fileIdGenerator = new AtomicLong();
    /**
     * Day, month, year, hour, minute, second and millisecond digits, run together into one
     * 17-character stamp; the single static instance is shared by all callers of getMediaFileName.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("ddMMyyyyHHmmssSSS");

    public static boolean isRWExternalStoragePresent() {
        // True only for the read-write mounted state; a read-only mount reports a different state
        // and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String extractFileExtension(String path) {
        String result = "";
        // The last dot is searched across the whole path, so "/a/b.mp4" gives "mp4", "/x.d/clip"
        // gives "d/clip", and a path with no dot gives "".
        int index = path.lastIndexOf(".");
        if (index >= 0) {
            result = path.substring(index + 1);
        }
        return result;
    }

    public static String extractFileName(String filePath) {
        String result = filePath;
        // Returns the text after the last "/", or the whole string when there is none; "dir/"
        // gives "".
        int index = filePath.lastIndexOf("/");
        if (index >= 0) {
            result = filePath.substring(index + 1);
        }
        return result;
    }

    public static String extractIdFromUrl(String url) {
        String result = url;
        int index = url.lastIndexOf("/");
        if (index >= 0) {
            result = url.substring(index + 1);
        }
        return result;
    }

    public static String getMediaBaseFolder(MediaInfo.MediaType mediaType, boolean create) {
        // The type's relative path is appended without adding a separator.
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + mediaType.getRelativeBasePath();
        if (create) {
            // Create the folder structure, if needed
            File file = new File(folder);
            // The mkdirs result is ignored; an already existing folder is fine.
            file.mkdirs();
        }
        return folder;
    }

    public static String createPhotoFilePath() {
        return createMediaFilePath(MediaInfo.MediaType.PHOTO, MediaInfo.MediaType.PHOTO.getDefaultFileExtension());
    }

    public static String createMediaFilePath(MediaInfo.MediaType mediaType, String extension) {
        String filePath = null;
        try {
            // Returns null when external storage is not mounted read-write or building the path
            // throws; callers treat null as failure.
            if (isRWExternalStoragePresent()) {
                String fileName = getMediaFileName(mediaType, extension);
                filePath = getMediaBaseFolder(mediaType, true) + "/" + fileName;
            }
        }
        catch (Exception e) {
            Log.e("MediaInfo", "Could not create media file path", e);
        }
        return filePath;
    }

    public static String getMediaFileName(MediaInfo.MediaType mediaType, String extension) {
        // The shape is prefix, 17-digit stamp, "_", counter, ".", extension; an empty extension
        // leaves a trailing dot.
        return mediaType.getFileNamePrefix() + df.format(new Date()) + "_" + fileIdGenerator.incrementAndGet() + "." + extension;
    }

    /**
     * Returns true only when every byte was read and written; failures while closing are ignored
     * and do not change the result.
     */
    public static boolean copyFile(String srcPath, String destPath, ByteArrayOutputStream md5Output) {
        boolean result = false;
        InputStream input = null;
        OutputStream output = null;
        MessageDigest digest = null;
        try {
            input = new FileInputStream(srcPath);
            output = new FileOutputStream(destPath);
            if (md5Output != null) {
                // Create a new digest and use it together with the dest file output stream,
                // so that md5 calculation is done as part of writing the file to the output stream
                // instead of being a separate step
                digest = MessageDigest.getInstance("MD5");
                // Wrapping the file stream means each written byte also updates the digest, so no
                // second read of the file is needed.
                output = new DigestOutputStream(output, digest);
            }
            // Copy file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            result = true;
        }
        catch (Exception e) {
            Log.e("MediaInfo", "Could not copy file src: " + srcPath + ", dest: " + destPath, e);
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
            }
            catch (Exception e) {

            }
            try {
                if (output != null) {
                    // Closing the DigestOutputStream also closes the file stream it wraps.
                    output.close();
                }
            }
            catch (Exception e) {

            }

            // The digest is written even after a failed copy, when it covers only partial data, so
            // callers check the return value before using the buffer.
            if (md5Output != null && digest != null) {
                try {
                    md5Output.write(digest.digest());
                }
                catch (Exception e) {
                    Log.e("MediaInfo", "Could not get md5. src: " + srcPath + ", dest: " + destPath, e);
                }
            }
        }
        return result;
    }

    public static boolean deleteFile(String path) {
        boolean deleted = false;
        try {
            File file = new File(path);
            // Returns false when nothing was deleted or an exception was thrown, for example for a
            // null path.
            deleted = file.delete();
        }
        catch (Exception e) {
            Log.e("MediaInfo", "Could not delete file: " + path, e);
        }
        return deleted;
    }
}
