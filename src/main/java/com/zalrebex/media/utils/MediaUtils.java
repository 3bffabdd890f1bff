/*
 * Gathers static helpers for the media attachments of a messaging client. A fixed extension table
 * drives content-type lookup, and the JDK's name-based guess is the fallback. Intent builders and
 * capability checks start photo picking and camera capture, and cursor queries turn a content URI
 * into a file path while filling in metadata. Bitmap routines downscale, compress, hash and
 * thumbnail photos and videos. After an upload, postMediaMessage stamps each local file record
 * with its server id and posts the message. On receipt, setupMediaInfoInMessage creates or reuses
 * records, calling checkForDuplicateMediaFile so an identical file already on disk is reused, with
 * the database manager as the state these flows share.
 */
package com.zalrebex.media.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple.MediaStatus;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.MediaMetadata;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.message.server.ServerMediaThumbnailInfo;
import com.zalrebex.media.upload.params.MediaUploadParams;
import com.zalrebex.message.MessageExtractor;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.replyall.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; every member is static, and the only shared data is the extension table
 * below, which is built once when the class is initialised.
 */
public final class MediaUtils {

	public static enum MediaSource {
		GALLERY,
		RECORDER,
		VIEWER;
	}

	/**
	 * Pairs each constant with a lowercase string returned by getType, which differs from name():
	 * MEDIA.getType() is "media" while MEDIA.name() is "MEDIA". Code that needs the string form
	 * must call getType rather than name() or toString().
	 */
	public static enum MessageType {
		TEXT("message"),
		MEDIA("media");

		/**
		 * Set once by the private constructor and never reassigned, so each constant's string is
		 * fixed for the life of the program.
		 */
		private final String type;

		private MessageType(String type) {
			this.type = type;
		}

		public final String getType() { return type; }
	}

	public static enum MessageContextType {
		ROOM,
		GROUP,
		REPLY;
	}

	/**
	 * Maps a lowercase extension, without its dot, to a MIME type. Every key is lowercase, which
	 * is why getContentType lowercases the extension before the lookup. Only the static block
	 * below writes to the map, so after class initialisation this class only reads it. A later put
	 * with an existing key would silently replace the earlier value.
	 */
	private static final Map<String, String> extnToMimeTypeMap =  new HashMap<String, String>();
	static {
        // Entries here are consulted before URLConnection's guess, so a value in this table wins
        // even when the JDK's own name table would answer differently for the same file name.
        extnToMimeTypeMap.put("123", "application/vnd.lotus-1-2-3");
        extnToMimeTypeMap.put("3dm", "x-world/x-3dmf");
        extnToMimeTypeMap.put("3dmf", "x-world/x-3dmf");
        extnToMimeTypeMap.put("3dml", "text/vnd.in3d.3dml");
        extnToMimeTypeMap.put("3g2", "video/3gpp2");
        extnToMimeTypeMap.put("3gp", "video/3gpp");
        // Mapping an extension explicitly to application/octet-stream means the URLConnection
        // fallback is never consulted for it. The result is the same string getContentType would
        // use as its final default anyway.
        extnToMimeTypeMap.put("a", "application/octet-stream");
        extnToMimeTypeMap.put("aab", "application/x-authorware-bin");
        extnToMimeTypeMap.put("aac", "audio/x-aac");
        extnToMimeTypeMap.put("aam", "application/x-authorware-map");
        extnToMimeTypeMap.put("aas", "application/x-authorware-seg");
        extnToMimeTypeMap.put("abc", "text/vnd.abc");
        extnToMimeTypeMap.put("abw", "application/x-abiword");
        extnToMimeTypeMap.put("acc", "application/vnd.americandynamics.acc");
        extnToMimeTypeMap.put("ace", "application/x-ace-compressed");
        extnToMimeTypeMap.put("acgi", "text/html");
        extnToMimeTypeMap.put("acu", "application/vnd.acucobol");
        extnToMimeTypeMap.put("acutc", "application/vnd.acucorp");
        extnToMimeTypeMap.put("adp", "audio/adpcm");
        extnToMimeTypeMap.put("aep", "application/vnd.audiograph");
        extnToMimeTypeMap.put("afl", "video/animaflex");
        extnToMimeTypeMap.put("afm", "application/x-font-type1");
        extnToMimeTypeMap.put("afp", "application/vnd.ibm.modcap");
        extnToMimeTypeMap.put("ai", "application/postscript");
        extnToMimeTypeMap.put("aif", "audio/x-aiff");
        extnToMimeTypeMap.put("aifc", "audio/x-aiff");
        extnToMimeTypeMap.put("aiff", "audio/x-aiff");
        extnToMimeTypeMap.put("aim", "application/x-aim");
        extnToMimeTypeMap.put("aip", "text/x-audiosoft-intra");
        extnToMimeTypeMap.put("air", "application/vnd.adobe.air-application-installer-package+zip");
        extnToMimeTypeMap.put("ami", "application/vnd.amiga.ami");
        extnToMimeTypeMap.put("amr", "audio/amr");
        extnToMimeTypeMap.put("ani", "application/x-navi-animation");
        extnToMimeTypeMap.put("aos", "application/x-nokia-9000-communicator-add-on-software");
        extnToMimeTypeMap.put("apk", "application/vnd.android.package-archive");
        extnToMimeTypeMap.put("application", "application/x-ms-application");
        extnToMimeTypeMap.put("apr", "application/vnd.lotus-approach");
        extnToMimeTypeMap.put("aps", "application/mime");
        extnToMimeTypeMap.put("arc", "application/octet-stream");
        extnToMimeTypeMap.put("arj", "application/arj");
        extnToMimeTypeMap.put("art", "image/x-jg");
        extnToMimeTypeMap.put("asc", "application/pgp-signature");
        extnToMimeTypeMap.put("asf", "video/x-ms-asf");
        extnToMimeTypeMap.put("asm", "text/x-asm");
        extnToMimeTypeMap.put("aso", "application/vnd.accpac.simply.aso");
        extnToMimeTypeMap.put("asp", "text/asp");
        extnToMimeTypeMap.put("asx", "video/x-ms-asf");
        extnToMimeTypeMap.put("atc", "application/vnd.acucorp");
        extnToMimeTypeMap.put("atom", "application/atom+xml");
        extnToMimeTypeMap.put("atomcat", "application/atomcat+xml");
        extnToMimeTypeMap.put("atomsvc", "application/atomsvc+xml");
        extnToMimeTypeMap.put("atx", "application/vnd.antix.game-component");
        extnToMimeTypeMap.put("au", "audio/basic");
        extnToMimeTypeMap.put("avi", "video/x-msvideo");
        extnToMimeTypeMap.put("avs", "video/avs-video");
        extnToMimeTypeMap.put("aw", "application/applixware");
        extnToMimeTypeMap.put("azf", "application/vnd.airzip.filesecure.azf");
        extnToMimeTypeMap.put("azs", "application/vnd.airzip.filesecure.azs");
        extnToMimeTypeMap.put("azw", "application/vnd.amazon.ebook");
        extnToMimeTypeMap.put("bat", "application/x-msdownload");
        extnToMimeTypeMap.put("bcpio", "application/x-bcpio");
        extnToMimeTypeMap.put("bdf", "application/x-font-bdf");
        extnToMimeTypeMap.put("bdm", "application/vnd.syncml.dm+wbxml");
        extnToMimeTypeMap.put("bh2", "application/vnd.fujitsu.oasysprs");
        extnToMimeTypeMap.put("bin", "application/octet-stream");
        extnToMimeTypeMap.put("bm", "image/bmp");
        extnToMimeTypeMap.put("bmi", "application/vnd.bmi");
        extnToMimeTypeMap.put("bmp", "image/bmp");
        extnToMimeTypeMap.put("boo", "application/book");
        extnToMimeTypeMap.put("book", "application/vnd.framemaker");
        extnToMimeTypeMap.put("box", "application/vnd.previewsystems.box");
        extnToMimeTypeMap.put("boz", "application/x-bzip2");
        extnToMimeTypeMap.put("bpk", "application/octet-stream");
        extnToMimeTypeMap.put("bsh", "application/x-bsh");
        extnToMimeTypeMap.put("btif", "image/prs.btif");
        extnToMimeTypeMap.put("bz", "application/x-bzip");
        extnToMimeTypeMap.put("bz2", "application/x-bzip2");
        extnToMimeTypeMap.put("c", "text/x-c");
        // Keys may hold characters other than letters and digits, such as "c++" here or "mc$",
        // "fe_launch", "n-gage" and "sfd-hdstx" further down. They match only if the extracted
        // extension keeps those characters exactly.
        extnToMimeTypeMap.put("c++", "text/plain");
        extnToMimeTypeMap.put("c4d", "application/vnd.clonk.c4group");
        extnToMimeTypeMap.put("c4f", "application/vnd.clonk.c4group");
        extnToMimeTypeMap.put("c4g", "application/vnd.clonk.c4group");
        extnToMimeTypeMap.put("c4p", "application/vnd.clonk.c4group");
        extnToMimeTypeMap.put("c4u", "application/vnd.clonk.c4group");
        extnToMimeTypeMap.put("cab", "application/vnd.ms-cab-compressed");
        extnToMimeTypeMap.put("car", "application/vnd.curl.car");
        extnToMimeTypeMap.put("cat", "application/vnd.ms-pki.seccat");
        extnToMimeTypeMap.put("cc", "text/x-c");
        extnToMimeTypeMap.put("ccad", "application/clariscad");
        extnToMimeTypeMap.put("cco", "application/x-cocoa");
        extnToMimeTypeMap.put("cct", "application/x-director");
        extnToMimeTypeMap.put("ccxml", "application/ccxml+xml");
        extnToMimeTypeMap.put("cdbcmsg", "application/vnd.contact.cmsg");
        extnToMimeTypeMap.put("cdf", "application/x-netcdf");
        extnToMimeTypeMap.put("cdkey", "application/vnd.mediastation.cdkey");
        extnToMimeTypeMap.put("cdx", "chemical/x-cdx");
        extnToMimeTypeMap.put("cdxml", "application/vnd.chemdraw+xml");
        extnToMimeTypeMap.put("cdy", "application/vnd.cinderella");
        extnToMimeTypeMap.put("cer", "application/pkix-cert");
        extnToMimeTypeMap.put("cgm", "image/cgm");
        extnToMimeTypeMap.put("cha", "application/x-chat");
        extnToMimeTypeMap.put("chat", "application/x-chat");
        extnToMimeTypeMap.put("chm", "application/vnd.ms-htmlhelp");
        extnToMimeTypeMap.put("chrt", "application/vnd.kde.kchart");
        extnToMimeTypeMap.put("cif", "chemical/x-cif");
        extnToMimeTypeMap.put("cii", "application/vnd.anser-web-certificate-issue-initiation");
        extnToMimeTypeMap.put("cil", "application/vnd.ms-artgalry");
        extnToMimeTypeMap.put("cla", "application/vnd.claymore");
        extnToMimeTypeMap.put("class", "application/java-vm");
        extnToMimeTypeMap.put("clkk", "application/vnd.crick.clicker.keyboard");
        extnToMimeTypeMap.put("clkp", "application/vnd.crick.clicker.palette");
        extnToMimeTypeMap.put("clkt", "application/vnd.crick.clicker.template");
        extnToMimeTypeMap.put("clkw", "application/vnd.crick.clicker.wordbank");
        extnToMimeTypeMap.put("clkx", "application/vnd.crick.clicker");
        extnToMimeTypeMap.put("clp", "application/x-msclip");
        extnToMimeTypeMap.put("cmc", "application/vnd.cosmocaller");
        extnToMimeTypeMap.put("cmdf", "chemical/x-cmdf");
        extnToMimeTypeMap.put("cml", "chemical/x-cml");
        extnToMimeTypeMap.put("cmp", "application/vnd.yellowriver-custom-menu");
        extnToMimeTypeMap.put("cmx", "image/x-cmx");
        extnToMimeTypeMap.put("cod", "application/vnd.rim.cod");
        extnToMimeTypeMap.put("com", "application/x-msdownload");
        extnToMimeTypeMap.put("conf", "text/plain");
        extnToMimeTypeMap.put("cpio", "application/x-cpio");
        extnToMimeTypeMap.put("cpp", "text/x-c");
        extnToMimeTypeMap.put("cpt", "application/mac-compactpro");
        extnToMimeTypeMap.put("crd", "application/x-mscardfile");
        extnToMimeTypeMap.put("crl", "application/pkix-crl");
        extnToMimeTypeMap.put("crt", "application/x-x509-ca-cert");
        extnToMimeTypeMap.put("csh", "application/x-csh");
        extnToMimeTypeMap.put("csml", "chemical/x-csml");
        extnToMimeTypeMap.put("csp", "application/vnd.commonspace");
        extnToMimeTypeMap.put("css", "text/css");
        extnToMimeTypeMap.put("cst", "application/x-director");
        extnToMimeTypeMap.put("csv", "text/csv");
        extnToMimeTypeMap.put("cu", "application/cu-seeme");
        extnToMimeTypeMap.put("curl", "text/vnd.curl");
        extnToMimeTypeMap.put("cww", "application/prs.cww");
        extnToMimeTypeMap.put("cxt", "application/x-director");
        extnToMimeTypeMap.put("cxx", "text/x-c");
        extnToMimeTypeMap.put("daf", "application/vnd.mobius.daf");
        extnToMimeTypeMap.put("dataless", "application/vnd.fdsn.seed");
        extnToMimeTypeMap.put("davmount", "application/davmount+xml");
        extnToMimeTypeMap.put("dcr", "application/x-director");
        extnToMimeTypeMap.put("dcurl", "text/vnd.curl.dcurl");
        extnToMimeTypeMap.put("dd2", "application/vnd.oma.dd2+xml");
        extnToMimeTypeMap.put("ddd", "application/vnd.fujixerox.ddd");
        extnToMimeTypeMap.put("deb", "application/x-debian-package");
        extnToMimeTypeMap.put("deepv", "application/x-deepv");
        extnToMimeTypeMap.put("def", "text/plain");
        extnToMimeTypeMap.put("deploy", "application/octet-stream");
        extnToMimeTypeMap.put("der", "application/x-x509-ca-cert");
        extnToMimeTypeMap.put("dfac", "application/vnd.dreamfactory");
        extnToMimeTypeMap.put("dic", "text/x-c");
        extnToMimeTypeMap.put("dif", "video/x-dv");
        extnToMimeTypeMap.put("diff", "text/plain");
        extnToMimeTypeMap.put("dir", "application/x-director");
        extnToMimeTypeMap.put("dis", "application/vnd.mobius.dis");
        extnToMimeTypeMap.put("dist", "application/octet-stream");
        extnToMimeTypeMap.put("distz", "application/octet-stream");
        extnToMimeTypeMap.put("djv", "image/vnd.djvu");
        extnToMimeTypeMap.put("djvu", "image/vnd.djvu");
        extnToMimeTypeMap.put("dl", "video/dl");
        extnToMimeTypeMap.put("dll", "application/x-msdownload");
        extnToMimeTypeMap.put("dmg", "application/octet-stream");
        extnToMimeTypeMap.put("dms", "application/octet-stream");
        extnToMimeTypeMap.put("dna", "application/vnd.dna");
        extnToMimeTypeMap.put("doc", "application/msword");
        extnToMimeTypeMap.put("docm", "application/vnd.ms-word.document.macroenabled.12");
        extnToMimeTypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        extnToMimeTypeMap.put("dot", "application/msword");
        extnToMimeTypeMap.put("dotm", "application/vnd.ms-word.template.macroenabled.12");
        extnToMimeTypeMap.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        extnToMimeTypeMap.put("dp", "application/vnd.osgi.dp");
        extnToMimeTypeMap.put("dpg", "application/vnd.dpgraph");
        extnToMimeTypeMap.put("drw", "application/drafting");
        extnToMimeTypeMap.put("dsc", "text/prs.lines.tag");
        extnToMimeTypeMap.put("dtb", "application/x-dtbook+xml");
        extnToMimeTypeMap.put("dtd", "application/xml-dtd");
        extnToMimeTypeMap.put("dts", "audio/vnd.dts");
        extnToMimeTypeMap.put("dtshd", "audio/vnd.dts.hd");
        extnToMimeTypeMap.put("dump", "application/octet-stream");
        extnToMimeTypeMap.put("dv", "video/x-dv");
        extnToMimeTypeMap.put("dvi", "application/x-dvi");
        extnToMimeTypeMap.put("dwf", "model/vnd.dwf");
        extnToMimeTypeMap.put("dwg", "image/vnd.dwg");
        extnToMimeTypeMap.put("dxf", "image/vnd.dxf");
        extnToMimeTypeMap.put("dxp", "application/vnd.spotfire.dxp");
        extnToMimeTypeMap.put("dxr", "application/x-director");
        extnToMimeTypeMap.put("ecelp4800", "audio/vnd.nuera.ecelp4800");
        extnToMimeTypeMap.put("ecelp7470", "audio/vnd.nuera.ecelp7470");
        extnToMimeTypeMap.put("ecelp9600", "audio/vnd.nuera.ecelp9600");
        extnToMimeTypeMap.put("ecma", "application/ecmascript");
        extnToMimeTypeMap.put("edm", "application/vnd.novadigm.edm");
        extnToMimeTypeMap.put("edx", "application/vnd.novadigm.edx");
        extnToMimeTypeMap.put("efif", "application/vnd.picsel");
        extnToMimeTypeMap.put("ei6", "application/vnd.pg.osasli");
        extnToMimeTypeMap.put("el", "text/x-script.elisp");
        extnToMimeTypeMap.put("elc", "application/octet-stream");
        extnToMimeTypeMap.put("eml", "message/rfc822");
        extnToMimeTypeMap.put("emma", "application/emma+xml");
        extnToMimeTypeMap.put("env", "application/x-envoy");
        extnToMimeTypeMap.put("eol", "audio/vnd.digital-winds");
        extnToMimeTypeMap.put("eot", "application/vnd.ms-fontobject");
        extnToMimeTypeMap.put("eps", "application/postscript");
        extnToMimeTypeMap.put("epub", "application/epub+zip");
        extnToMimeTypeMap.put("es", "application/x-esrehber");
        extnToMimeTypeMap.put("es3", "application/vnd.eszigno3+xml");
        extnToMimeTypeMap.put("esf", "application/vnd.epson.esf");
        extnToMimeTypeMap.put("et3", "application/vnd.eszigno3+xml");
        extnToMimeTypeMap.put("etx", "text/x-setext");
        extnToMimeTypeMap.put("evy", "application/envoy");
        extnToMimeTypeMap.put("exe", "application/x-msdownload");
        extnToMimeTypeMap.put("ext", "application/vnd.novadigm.ext");
        extnToMimeTypeMap.put("ez", "application/andrew-inset");
        extnToMimeTypeMap.put("ez2", "application/vnd.ezpix-album");
        extnToMimeTypeMap.put("ez3", "application/vnd.ezpix-package");
        extnToMimeTypeMap.put("f", "text/x-fortran");
        extnToMimeTypeMap.put("f4v", "video/x-f4v");
        extnToMimeTypeMap.put("f77", "text/x-fortran");
        extnToMimeTypeMap.put("f90", "text/x-fortran");
        extnToMimeTypeMap.put("fbs", "image/vnd.fastbidsheet");
        extnToMimeTypeMap.put("fdf", "application/vnd.fdf");
        extnToMimeTypeMap.put("fe_launch", "application/vnd.denovo.fcselayout-link");
        extnToMimeTypeMap.put("fg5", "application/vnd.fujitsu.oasysgp");
        extnToMimeTypeMap.put("fgd", "application/x-director");
        extnToMimeTypeMap.put("fh", "image/x-freehand");
        extnToMimeTypeMap.put("fh4", "image/x-freehand");
        extnToMimeTypeMap.put("fh5", "image/x-freehand");
        extnToMimeTypeMap.put("fh7", "image/x-freehand");
        extnToMimeTypeMap.put("fhc", "image/x-freehand");
        extnToMimeTypeMap.put("fif", "application/fractals");
        extnToMimeTypeMap.put("fig", "application/x-xfig");
        extnToMimeTypeMap.put("fli", "video/x-fli");
        extnToMimeTypeMap.put("flo", "application/vnd.micrografx.flo");
        extnToMimeTypeMap.put("flv", "video/x-flv");
        extnToMimeTypeMap.put("flw", "application/vnd.kde.kivio");
        extnToMimeTypeMap.put("flx", "text/vnd.fmi.flexstor");
        extnToMimeTypeMap.put("fly", "text/vnd.fly");
        extnToMimeTypeMap.put("fm", "application/vnd.framemaker");
        extnToMimeTypeMap.put("fmf", "video/x-atomic3d-feature");
        extnToMimeTypeMap.put("fnc", "application/vnd.frogans.fnc");
        extnToMimeTypeMap.put("for", "text/x-fortran");
        extnToMimeTypeMap.put("fpx", "image/vnd.fpx");
        extnToMimeTypeMap.put("frame", "application/vnd.framemaker");
        extnToMimeTypeMap.put("frl", "application/freeloader");
        extnToMimeTypeMap.put("fsc", "application/vnd.fsc.weblaunch");
        extnToMimeTypeMap.put("fst", "image/vnd.fst");
        extnToMimeTypeMap.put("ftc", "application/vnd.fluxtime.clip");
        extnToMimeTypeMap.put("fti", "application/vnd.anser-web-funds-transfer-initiation");
        extnToMimeTypeMap.put("funk", "audio/make");
        extnToMimeTypeMap.put("fvt", "video/vnd.fvt");
        extnToMimeTypeMap.put("fzs", "application/vnd.fuzzysheet");
        extnToMimeTypeMap.put("g", "text/plain");
        extnToMimeTypeMap.put("g3", "image/g3fax");
        extnToMimeTypeMap.put("gac", "application/vnd.groove-account");
        extnToMimeTypeMap.put("gdl", "model/vnd.gdl");
        extnToMimeTypeMap.put("geo", "application/vnd.dynageo");
        extnToMimeTypeMap.put("gex", "application/vnd.geometry-explorer");
        extnToMimeTypeMap.put("ggb", "application/vnd.geogebra.file");
        extnToMimeTypeMap.put("ggt", "application/vnd.geogebra.tool");
        extnToMimeTypeMap.put("ghf", "application/vnd.groove-help");
        extnToMimeTypeMap.put("gif", "image/gif");
        extnToMimeTypeMap.put("gim", "application/vnd.groove-identity-message");
        extnToMimeTypeMap.put("gl", "video/gl");
        extnToMimeTypeMap.put("gmx", "application/vnd.gmx");
        extnToMimeTypeMap.put("gnumeric", "application/x-gnumeric");
        extnToMimeTypeMap.put("gph", "application/vnd.flographit");
        extnToMimeTypeMap.put("gqf", "application/vnd.grafeq");
        extnToMimeTypeMap.put("gqs", "application/vnd.grafeq");
        extnToMimeTypeMap.put("gram", "application/srgs");
        extnToMimeTypeMap.put("gre", "application/vnd.geometry-explorer");
        extnToMimeTypeMap.put("grv", "application/vnd.groove-injector");
        extnToMimeTypeMap.put("grxml", "application/srgs+xml");
        extnToMimeTypeMap.put("gsd", "audio/x-gsm");
        extnToMimeTypeMap.put("gsf", "application/x-font-ghostscript");
        extnToMimeTypeMap.put("gsm", "audio/x-gsm");
        extnToMimeTypeMap.put("gsp", "application/x-gsp");
        extnToMimeTypeMap.put("gss", "application/x-gss");
        extnToMimeTypeMap.put("gtar", "application/x-gtar");
        extnToMimeTypeMap.put("gtm", "application/vnd.groove-tool-message");
        extnToMimeTypeMap.put("gtw", "model/vnd.gtw");
        extnToMimeTypeMap.put("gv", "text/vnd.graphviz");
        extnToMimeTypeMap.put("gz", "application/x-gzip");
        extnToMimeTypeMap.put("gzip", "application/x-gzip");
        extnToMimeTypeMap.put("h", "text/x-c");
        extnToMimeTypeMap.put("h261", "video/h261");
        extnToMimeTypeMap.put("h263", "video/h263");
        extnToMimeTypeMap.put("h264", "video/h264");
        extnToMimeTypeMap.put("hbci", "application/vnd.hbci");
        extnToMimeTypeMap.put("hdf", "application/x-hdf");
        extnToMimeTypeMap.put("help", "application/x-helpfile");
        extnToMimeTypeMap.put("hgl", "application/vnd.hp-hpgl");
        extnToMimeTypeMap.put("hh", "text/x-c");
        extnToMimeTypeMap.put("hlb", "text/x-script");
        extnToMimeTypeMap.put("hlp", "application/winhlp");
        extnToMimeTypeMap.put("hpg", "application/vnd.hp-hpgl");
        extnToMimeTypeMap.put("hpgl", "application/vnd.hp-hpgl");
        extnToMimeTypeMap.put("hpid", "application/vnd.hp-hpid");
        extnToMimeTypeMap.put("hps", "application/vnd.hp-hps");
        extnToMimeTypeMap.put("hqx", "application/mac-binhex40");
        extnToMimeTypeMap.put("hta", "application/hta");
        extnToMimeTypeMap.put("htc", "text/x-component");
        extnToMimeTypeMap.put("htke", "application/vnd.kenameaapp");
        extnToMimeTypeMap.put("htm", "text/html");
        extnToMimeTypeMap.put("html", "text/html");
        extnToMimeTypeMap.put("htmls", "text/html");
        extnToMimeTypeMap.put("htt", "text/webviewhtml");
        extnToMimeTypeMap.put("htx", "text/html");
        extnToMimeTypeMap.put("hvd", "application/vnd.yamaha.hv-dic");
        extnToMimeTypeMap.put("hvp", "application/vnd.yamaha.hv-voice");
        extnToMimeTypeMap.put("hvs", "application/vnd.yamaha.hv-script");
        extnToMimeTypeMap.put("icc", "application/vnd.iccprofile");
        extnToMimeTypeMap.put("ice", "x-conference/x-cooltalk");
        extnToMimeTypeMap.put("icm", "application/vnd.iccprofile");
        extnToMimeTypeMap.put("ico", "image/x-icon");
        extnToMimeTypeMap.put("ics", "text/calendar");
        extnToMimeTypeMap.put("idc", "text/plain");
        extnToMimeTypeMap.put("ief", "image/ief");
        extnToMimeTypeMap.put("iefs", "image/ief");
        extnToMimeTypeMap.put("ifb", "text/calendar");
        extnToMimeTypeMap.put("ifm", "application/vnd.shana.informed.formdata");
        extnToMimeTypeMap.put("iges", "model/iges");
        extnToMimeTypeMap.put("igl", "application/vnd.igloader");
        extnToMimeTypeMap.put("igs", "model/iges");
        extnToMimeTypeMap.put("igx", "application/vnd.micrografx.igx");
        extnToMimeTypeMap.put("iif", "application/vnd.shana.informed.interchange");
        extnToMimeTypeMap.put("ima", "application/x-ima");
        extnToMimeTypeMap.put("imap", "application/x-httpd-imap");
        extnToMimeTypeMap.put("imp", "application/vnd.accpac.simply.imp");
        extnToMimeTypeMap.put("ims", "application/vnd.ms-ims");
        extnToMimeTypeMap.put("in", "text/plain");
        extnToMimeTypeMap.put("inf", "application/inf");
        extnToMimeTypeMap.put("ins", "application/x-internett-signup");
        extnToMimeTypeMap.put("ip", "application/x-ip2");
        extnToMimeTypeMap.put("ipk", "application/vnd.shana.informed.package");
        extnToMimeTypeMap.put("irm", "application/vnd.ibm.rights-management");
        extnToMimeTypeMap.put("irp", "application/vnd.irepository.package+xml");
        extnToMimeTypeMap.put("iso", "application/octet-stream");
        extnToMimeTypeMap.put("isu", "video/x-isvideo");
        extnToMimeTypeMap.put("it", "audio/it");
        extnToMimeTypeMap.put("itp", "application/vnd.shana.informed.formtemplate");
        extnToMimeTypeMap.put("iv", "application/x-inventor");
        extnToMimeTypeMap.put("ivp", "application/vnd.immervision-ivp");
        extnToMimeTypeMap.put("ivr", "i-world/i-vrml");
        extnToMimeTypeMap.put("ivu", "application/vnd.immervision-ivu");
        extnToMimeTypeMap.put("ivy", "application/x-livescreen");
        extnToMimeTypeMap.put("jad", "text/vnd.sun.j2me.app-descriptor");
        extnToMimeTypeMap.put("jam", "application/vnd.jam");
        extnToMimeTypeMap.put("jar", "application/java-archive");
        extnToMimeTypeMap.put("jav", "text/plain");
        extnToMimeTypeMap.put("java", "text/x-java-source");
        extnToMimeTypeMap.put("jcm", "application/x-java-commerce");
        extnToMimeTypeMap.put("jfif", "image/jpeg");
        extnToMimeTypeMap.put("jfif-tbnl", "image/jpeg");
        extnToMimeTypeMap.put("jisp", "application/vnd.jisp");
        extnToMimeTypeMap.put("jlt", "application/vnd.hp-jlyt");
        extnToMimeTypeMap.put("jnlp", "application/x-java-jnlp-file");
        extnToMimeTypeMap.put("joda", "application/vnd.joost.joda-archive");
        extnToMimeTypeMap.put("jpe", "image/jpeg");
        extnToMimeTypeMap.put("jpeg", "image/jpeg");
        // Several spellings share one value: jpe, jpeg, jpg, jfif and jfif-tbnl all map to
        // image/jpeg. The map is therefore many-to-one and cannot be inverted to recover a single
        // extension from a type.
        extnToMimeTypeMap.put("jpg", "image/jpeg");
        extnToMimeTypeMap.put("jpgm", "video/jpm");
        extnToMimeTypeMap.put("jpgv", "video/jpeg");
        extnToMimeTypeMap.put("jpm", "video/jpm");
        extnToMimeTypeMap.put("jps", "image/x-jps");
        extnToMimeTypeMap.put("js", "application/javascript");
        extnToMimeTypeMap.put("json", "application/json");
        extnToMimeTypeMap.put("jut", "image/jutvision");
        extnToMimeTypeMap.put("kar", "audio/midi");
        extnToMimeTypeMap.put("karbon", "application/vnd.kde.karbon");
        extnToMimeTypeMap.put("kfo", "application/vnd.kde.kformula");
        extnToMimeTypeMap.put("kia", "application/vnd.kidspiration");
        extnToMimeTypeMap.put("kil", "application/x-killustrator");
        extnToMimeTypeMap.put("kml", "application/vnd.google-earth.kml+xml");
        extnToMimeTypeMap.put("kmz", "application/vnd.google-earth.kmz");
        extnToMimeTypeMap.put("kne", "application/vnd.kinar");
        extnToMimeTypeMap.put("knp", "application/vnd.kinar");
        extnToMimeTypeMap.put("kon", "application/vnd.kde.kontour");
        extnToMimeTypeMap.put("kpr", "application/vnd.kde.kpresenter");
        extnToMimeTypeMap.put("kpt", "application/vnd.kde.kpresenter");
        extnToMimeTypeMap.put("ksh", "text/plain");
        extnToMimeTypeMap.put("ksp", "application/vnd.kde.kspread");
        extnToMimeTypeMap.put("ktr", "application/vnd.kahootz");
        extnToMimeTypeMap.put("ktz", "application/vnd.kahootz");
        extnToMimeTypeMap.put("kwd", "application/vnd.kde.kword");
        extnToMimeTypeMap.put("kwt", "application/vnd.kde.kword");
        extnToMimeTypeMap.put("la", "audio/nspaudio");
        extnToMimeTypeMap.put("lam", "audio/x-liveaudio");
        extnToMimeTypeMap.put("latex", "application/x-latex");
        extnToMimeTypeMap.put("lbd", "application/vnd.llamagraphics.life-balance.desktop");
        extnToMimeTypeMap.put("lbe", "application/vnd.llamagraphics.life-balance.exchange+xml");
        extnToMimeTypeMap.put("les", "application/vnd.hhe.lesson-player");
        extnToMimeTypeMap.put("lha", "application/octet-stream");
        extnToMimeTypeMap.put("lhx", "application/octet-stream");
        extnToMimeTypeMap.put("link66", "application/vnd.route66.link66+xml");
        extnToMimeTypeMap.put("list", "text/plain");
        extnToMimeTypeMap.put("list3820", "application/vnd.ibm.modcap");
        extnToMimeTypeMap.put("listafp", "application/vnd.ibm.modcap");
        extnToMimeTypeMap.put("lma", "audio/nspaudio");
        extnToMimeTypeMap.put("log", "text/plain");
        extnToMimeTypeMap.put("lostxml", "application/lost+xml");
        extnToMimeTypeMap.put("lrf", "application/octet-stream");
        extnToMimeTypeMap.put("lrm", "application/vnd.ms-lrm");
        extnToMimeTypeMap.put("lsp", "application/x-lisp");
        extnToMimeTypeMap.put("lst", "text/plain");
        extnToMimeTypeMap.put("lsx", "text/x-la-asf");
        extnToMimeTypeMap.put("ltf", "application/vnd.frogans.ltf");
        extnToMimeTypeMap.put("ltx", "application/x-latex");
        extnToMimeTypeMap.put("lvp", "audio/vnd.lucent.voice");
        extnToMimeTypeMap.put("lwp", "application/vnd.lotus-wordpro");
        extnToMimeTypeMap.put("lzh", "application/octet-stream");
        extnToMimeTypeMap.put("lzx", "application/lzx");
        extnToMimeTypeMap.put("m", "text/plain");
        extnToMimeTypeMap.put("m13", "application/x-msmediaview");
        extnToMimeTypeMap.put("m14", "application/x-msmediaview");
        extnToMimeTypeMap.put("m1v", "video/mpeg");
        extnToMimeTypeMap.put("m2a", "audio/mpeg");
        extnToMimeTypeMap.put("m2v", "video/mpeg");
        extnToMimeTypeMap.put("m3a", "audio/mpeg");
        extnToMimeTypeMap.put("m3u", "audio/x-mpegurl");
        extnToMimeTypeMap.put("m4a", "audio/mp4");
        extnToMimeTypeMap.put("m4u", "video/vnd.mpegurl");
        extnToMimeTypeMap.put("m4v", "video/x-m4v");
        extnToMimeTypeMap.put("ma", "application/mathematica");
        extnToMimeTypeMap.put("mag", "application/vnd.ecowin.chart");
        extnToMimeTypeMap.put("maker", "application/vnd.framemaker");
        extnToMimeTypeMap.put("man", "text/troff");
        extnToMimeTypeMap.put("map", "application/x-navimap");
        extnToMimeTypeMap.put("mar", "text/plain");
        extnToMimeTypeMap.put("mathml", "application/mathml+xml");
        extnToMimeTypeMap.put("mb", "application/mathematica");
        extnToMimeTypeMap.put("mbd", "application/mbedlet");
        extnToMimeTypeMap.put("mbk", "application/vnd.mobius.mbk");
        extnToMimeTypeMap.put("mbox", "application/mbox");
        extnToMimeTypeMap.put("mc$", "application/x-magic-cap-package-1.0");
        extnToMimeTypeMap.put("mc1", "application/vnd.medcalcdata");
        extnToMimeTypeMap.put("mcd", "application/vnd.mcd");
        extnToMimeTypeMap.put("mcf", "image/vasa");
        extnToMimeTypeMap.put("mcp", "application/netmc");
        extnToMimeTypeMap.put("mcurl", "text/vnd.curl.mcurl");
        extnToMimeTypeMap.put("mdb", "application/x-msaccess");
        extnToMimeTypeMap.put("mdi", "image/vnd.ms-modi");
        extnToMimeTypeMap.put("me", "text/troff");
        extnToMimeTypeMap.put("mesh", "model/mesh");
        extnToMimeTypeMap.put("mfm", "application/vnd.mfmp");
        extnToMimeTypeMap.put("mgz", "application/vnd.proteus.magazine");
        extnToMimeTypeMap.put("mht", "message/rfc822");
        extnToMimeTypeMap.put("mhtml", "message/rfc822");
        extnToMimeTypeMap.put("mid", "audio/midi");
        extnToMimeTypeMap.put("midi", "audio/midi");
        extnToMimeTypeMap.put("mif", "application/vnd.mif");
        extnToMimeTypeMap.put("mime", "message/rfc822");
        extnToMimeTypeMap.put("mj2", "video/mj2");
        extnToMimeTypeMap.put("mjf", "audio/x-vnd.audioexplosion.mjuicemediafile");
        extnToMimeTypeMap.put("mjp2", "video/mj2");
        extnToMimeTypeMap.put("mjpg", "video/x-motion-jpeg");
        extnToMimeTypeMap.put("mlp", "application/vnd.dolby.mlp");
        extnToMimeTypeMap.put("mm", "application/base64");
        extnToMimeTypeMap.put("mmd", "application/vnd.chipnuts.karaoke-mmd");
        extnToMimeTypeMap.put("mme", "application/base64");
        extnToMimeTypeMap.put("mmf", "application/vnd.smaf");
        extnToMimeTypeMap.put("mmr", "image/vnd.fujixerox.edmics-mmr");
        extnToMimeTypeMap.put("mny", "application/x-msmoney");
        extnToMimeTypeMap.put("mobi", "application/x-mobipocket-ebook");
        extnToMimeTypeMap.put("mod", "audio/mod");
        extnToMimeTypeMap.put("moov", "video/quicktime");
        extnToMimeTypeMap.put("mov", "video/quicktime");
        extnToMimeTypeMap.put("movie", "video/x-sgi-movie");
        extnToMimeTypeMap.put("mp2", "audio/mpeg");
        extnToMimeTypeMap.put("mp2a", "audio/mpeg");
        extnToMimeTypeMap.put("mp3", "audio/mpeg");
        // Lookups go by extension alone, so "mp4" gives video/mp4 while "m4a" and "mp4a" give
        // audio/mp4. The major type a caller sees follows the extension string, not what the file
        // actually contains.
        extnToMimeTypeMap.put("mp4", "video/mp4");
        extnToMimeTypeMap.put("mp4a", "audio/mp4");
        extnToMimeTypeMap.put("mp4s", "application/mp4");
        extnToMimeTypeMap.put("mp4v", "video/mp4");
        extnToMimeTypeMap.put("mpa", "video/mpeg");
        extnToMimeTypeMap.put("mpc", "application/vnd.mophun.certificate");
        extnToMimeTypeMap.put("mpe", "video/mpeg");
        extnToMimeTypeMap.put("mpeg", "video/mpeg");
        extnToMimeTypeMap.put("mpg", "video/mpeg");
        extnToMimeTypeMap.put("mpg4", "video/mp4");
        extnToMimeTypeMap.put("mpga", "audio/mpeg");
        extnToMimeTypeMap.put("mpkg", "application/vnd.apple.installer+xml");
        extnToMimeTypeMap.put("mpm", "application/vnd.blueice.multipass");
        extnToMimeTypeMap.put("mpn", "application/vnd.mophun.application");
        extnToMimeTypeMap.put("mpp", "application/vnd.ms-project");
        extnToMimeTypeMap.put("mpt", "application/vnd.ms-project");
        extnToMimeTypeMap.put("mpv", "application/x-project");
        extnToMimeTypeMap.put("mpx", "application/x-project");
        extnToMimeTypeMap.put("mpy", "application/vnd.ibm.minipay");
        extnToMimeTypeMap.put("mqy", "application/vnd.mobius.mqy");
        extnToMimeTypeMap.put("mrc", "application/marc");
        extnToMimeTypeMap.put("ms", "text/troff");
        extnToMimeTypeMap.put("mscml", "application/mediaservercontrol+xml");
        extnToMimeTypeMap.put("mseed", "application/vnd.fdsn.mseed");
        extnToMimeTypeMap.put("mseq", "application/vnd.mseq");
        extnToMimeTypeMap.put("msf", "application/vnd.epson.msf");
        extnToMimeTypeMap.put("msh", "model/mesh");
        extnToMimeTypeMap.put("msi", "application/x-msdownload");
        extnToMimeTypeMap.put("msl", "application/vnd.mobius.msl");
        extnToMimeTypeMap.put("msty", "application/vnd.muvee.style");
        extnToMimeTypeMap.put("mts", "model/vnd.mts");
        extnToMimeTypeMap.put("mus", "application/vnd.musician");
        extnToMimeTypeMap.put("musicxml", "application/vnd.recordare.musicxml+xml");
        extnToMimeTypeMap.put("mv", "video/x-sgi-movie");
        extnToMimeTypeMap.put("mvb", "application/x-msmediaview");
        extnToMimeTypeMap.put("mwf", "application/vnd.mfer");
        extnToMimeTypeMap.put("mxf", "application/mxf");
        extnToMimeTypeMap.put("mxl", "application/vnd.recordare.musicxml");
        extnToMimeTypeMap.put("mxml", "application/xv+xml");
        extnToMimeTypeMap.put("mxs", "application/vnd.triscape.mxs");
        extnToMimeTypeMap.put("mxu", "video/vnd.mpegurl");
        extnToMimeTypeMap.put("my", "audio/make");
        extnToMimeTypeMap.put("mzz", "application/x-vnd.audioexplosion.mzz");
        extnToMimeTypeMap.put("n-gage", "application/vnd.nokia.n-gage.symbian.install");
        extnToMimeTypeMap.put("nap", "image/naplps");
        extnToMimeTypeMap.put("naplps", "image/naplps");
        extnToMimeTypeMap.put("nb", "application/mathematica");
        extnToMimeTypeMap.put("nc", "application/x-netcdf");
        extnToMimeTypeMap.put("ncm", "application/vnd.nokia.configuration-message");
        extnToMimeTypeMap.put("ncx", "application/x-dtbncx+xml");
        extnToMimeTypeMap.put("ngdat", "application/vnd.nokia.n-gage.data");
        extnToMimeTypeMap.put("nif", "image/x-niff");
        extnToMimeTypeMap.put("niff", "image/x-niff");
        extnToMimeTypeMap.put("nix", "application/x-mix-transfer");
        extnToMimeTypeMap.put("nlu", "application/vnd.neurolanguage.nlu");
        extnToMimeTypeMap.put("nml", "application/vnd.enliven");
        extnToMimeTypeMap.put("nnd", "application/vnd.noblenet-directory");
        extnToMimeTypeMap.put("nns", "application/vnd.noblenet-sealer");
        extnToMimeTypeMap.put("nnw", "application/vnd.noblenet-web");
        extnToMimeTypeMap.put("npx", "image/vnd.net-fpx");
        extnToMimeTypeMap.put("nsc", "application/x-conference");
        extnToMimeTypeMap.put("nsf", "application/vnd.lotus-notes");
        extnToMimeTypeMap.put("nvd", "application/x-navidoc");
        extnToMimeTypeMap.put("nws", "message/rfc822");
        extnToMimeTypeMap.put("o", "application/octet-stream");
        extnToMimeTypeMap.put("oa2", "application/vnd.fujitsu.oasys2");
        extnToMimeTypeMap.put("oa3", "application/vnd.fujitsu.oasys3");
        extnToMimeTypeMap.put("oas", "application/vnd.fujitsu.oasys");
        extnToMimeTypeMap.put("obd", "application/x-msbinder");
        extnToMimeTypeMap.put("obj", "application/octet-stream");
        extnToMimeTypeMap.put("oda", "application/oda");
        extnToMimeTypeMap.put("odb", "application/vnd.oasis.opendocument.database");
        extnToMimeTypeMap.put("odc", "application/vnd.oasis.opendocument.chart");
        extnToMimeTypeMap.put("odf", "application/vnd.oasis.opendocument.formula");
        extnToMimeTypeMap.put("odft", "application/vnd.oasis.opendocument.formula-template");
        extnToMimeTypeMap.put("odg", "application/vnd.oasis.opendocument.graphics");
        extnToMimeTypeMap.put("odi", "application/vnd.oasis.opendocument.image");
        extnToMimeTypeMap.put("odp", "application/vnd.oasis.opendocument.presentation");
        extnToMimeTypeMap.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
        extnToMimeTypeMap.put("odt", "application/vnd.oasis.opendocument.text");
        extnToMimeTypeMap.put("oga", "audio/ogg");
        extnToMimeTypeMap.put("ogg", "audio/ogg");
        extnToMimeTypeMap.put("ogv", "video/ogg");
        extnToMimeTypeMap.put("ogx", "application/ogg");
        extnToMimeTypeMap.put("omc", "application/x-omc");
        extnToMimeTypeMap.put("omcd", "application/x-omcdatamaker");
        extnToMimeTypeMap.put("omcr", "application/x-omcregerator");
        extnToMimeTypeMap.put("onepkg", "application/onenote");
        extnToMimeTypeMap.put("onetmp", "application/onenote");
        extnToMimeTypeMap.put("onetoc", "application/onenote");
        extnToMimeTypeMap.put("onetoc2", "application/onenote");
        extnToMimeTypeMap.put("opf", "application/oebps-package+xml");
        extnToMimeTypeMap.put("oprc", "application/vnd.palm");
        extnToMimeTypeMap.put("org", "application/vnd.lotus-organizer");
        extnToMimeTypeMap.put("osf", "application/vnd.yamaha.openscoreformat");
        extnToMimeTypeMap.put("osfpvg", "application/vnd.yamaha.openscoreformat.osfpvg+xml");
        extnToMimeTypeMap.put("otc", "application/vnd.oasis.opendocument.chart-template");
        extnToMimeTypeMap.put("otf", "application/x-font-otf");
        extnToMimeTypeMap.put("otg", "application/vnd.oasis.opendocument.graphics-template");
        extnToMimeTypeMap.put("oth", "application/vnd.oasis.opendocument.text-web");
        extnToMimeTypeMap.put("oti", "application/vnd.oasis.opendocument.image-template");
        extnToMimeTypeMap.put("otm", "application/vnd.oasis.opendocument.text-master");
        extnToMimeTypeMap.put("otp", "application/vnd.oasis.opendocument.presentation-template");
        extnToMimeTypeMap.put("ots", "application/vnd.oasis.opendocument.spreadsheet-template");
        extnToMimeTypeMap.put("ott", "application/vnd.oasis.opendocument.text-template");
        extnToMimeTypeMap.put("oxt", "application/vnd.openofficeorg.extension");
        extnToMimeTypeMap.put("p", "text/x-pascal");
        extnToMimeTypeMap.put("p10", "application/pkcs10");
        extnToMimeTypeMap.put("p12", "application/x-pkcs12");
        extnToMimeTypeMap.put("p7a", "application/x-pkcs7-signature");
        extnToMimeTypeMap.put("p7b", "application/x-pkcs7-certificates");
        extnToMimeTypeMap.put("p7c", "application/pkcs7-mime");
        extnToMimeTypeMap.put("p7m", "application/pkcs7-mime");
        extnToMimeTypeMap.put("p7r", "application/x-pkcs7-certreqresp");
        extnToMimeTypeMap.put("p7s", "application/pkcs7-signature");
        extnToMimeTypeMap.put("part", "application/pro_eng");
        extnToMimeTypeMap.put("pas", "text/x-pascal");
        extnToMimeTypeMap.put("pbd", "application/vnd.powerbuilder6");
        extnToMimeTypeMap.put("pbm", "image/x-portable-bitmap");
        extnToMimeTypeMap.put("pcf", "application/x-font-pcf");
        extnToMimeTypeMap.put("pcl", "application/vnd.hp-pcl");
        extnToMimeTypeMap.put("pclxl", "application/vnd.hp-pclxl");
        extnToMimeTypeMap.put("pct", "image/x-pict");
        extnToMimeTypeMap.put("pcurl", "application/vnd.curl.pcurl");
        extnToMimeTypeMap.put("pcx", "image/x-pcx");
        extnToMimeTypeMap.put("pdb", "application/vnd.palm");
        extnToMimeTypeMap.put("pdf", "application/pdf");
        extnToMimeTypeMap.put("pfa", "application/x-font-type1");
        extnToMimeTypeMap.put("pfb", "application/x-font-type1");
        extnToMimeTypeMap.put("pfm", "application/x-font-type1");
        extnToMimeTypeMap.put("pfr", "application/font-tdpfr");
        extnToMimeTypeMap.put("pfunk", "audio/make");
        extnToMimeTypeMap.put("pfx", "application/x-pkcs12");
        extnToMimeTypeMap.put("pgm", "image/x-portable-graymap");
        extnToMimeTypeMap.put("pgn", "application/x-chess-pgn");
        extnToMimeTypeMap.put("pgp", "application/pgp-encrypted");
        extnToMimeTypeMap.put("pic", "image/x-pict");
        extnToMimeTypeMap.put("pict", "image/pict");
        extnToMimeTypeMap.put("pkg", "application/octet-stream");
        extnToMimeTypeMap.put("pki", "application/pkixcmp");
        extnToMimeTypeMap.put("pkipath", "application/pkix-pkipath");
        extnToMimeTypeMap.put("pko", "application/vnd.ms-pki.pko");
        extnToMimeTypeMap.put("pl", "text/plain");
        extnToMimeTypeMap.put("plb", "application/vnd.3gpp.pic-bw-large");
        extnToMimeTypeMap.put("plc", "application/vnd.mobius.plc");
        extnToMimeTypeMap.put("plf", "application/vnd.pocketlearn");
        extnToMimeTypeMap.put("pls", "application/pls+xml");
        extnToMimeTypeMap.put("plx", "application/x-pixclscript");
        extnToMimeTypeMap.put("pm", "image/x-xpixmap");
        extnToMimeTypeMap.put("pm4", "application/x-pagemaker");
        extnToMimeTypeMap.put("pm5", "application/x-pagemaker");
        extnToMimeTypeMap.put("pml", "application/vnd.ctc-posml");
        extnToMimeTypeMap.put("png", "image/png");
        extnToMimeTypeMap.put("pnm", "image/x-portable-anymap");
        extnToMimeTypeMap.put("portpkg", "application/vnd.macports.portpkg");
        extnToMimeTypeMap.put("pot", "application/vnd.ms-powerpoint");
        extnToMimeTypeMap.put("potm", "application/vnd.ms-powerpoint.template.macroenabled.12");
        extnToMimeTypeMap.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        extnToMimeTypeMap.put("pov", "model/x-pov");
        extnToMimeTypeMap.put("ppa", "application/vnd.ms-powerpoint");
        extnToMimeTypeMap.put("ppam", "application/vnd.ms-powerpoint.addin.macroenabled.12");
        extnToMimeTypeMap.put("ppd", "application/vnd.cups-ppd");
        extnToMimeTypeMap.put("ppm", "image/x-portable-pixmap");
        extnToMimeTypeMap.put("pps", "application/vnd.ms-powerpoint");
        extnToMimeTypeMap.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroenabled.12");
        extnToMimeTypeMap.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        extnToMimeTypeMap.put("ppt", "application/vnd.ms-powerpoint");
        extnToMimeTypeMap.put("pptm", "application/vnd.ms-powerpoint.presentation.macroenabled.12");
        extnToMimeTypeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        extnToMimeTypeMap.put("ppz", "application/mspowerpoint");
        extnToMimeTypeMap.put("pqa", "application/vnd.palm");
        extnToMimeTypeMap.put("prc", "application/x-mobipocket-ebook");
        extnToMimeTypeMap.put("pre", "application/vnd.lotus-freelance");
        extnToMimeTypeMap.put("prf", "application/pics-rules");
        extnToMimeTypeMap.put("prt", "application/pro_eng");
        extnToMimeTypeMap.put("ps", "application/postscript");
        extnToMimeTypeMap.put("psb", "application/vnd.3gpp.pic-bw-small");
        extnToMimeTypeMap.put("psd", "image/vnd.adobe.photoshop");
        extnToMimeTypeMap.put("psf", "application/x-font-linux-psf");
        extnToMimeTypeMap.put("ptid", "application/vnd.pvi.ptid1");
        extnToMimeTypeMap.put("pub", "application/x-mspublisher");
        extnToMimeTypeMap.put("pvb", "application/vnd.3gpp.pic-bw-var");
        extnToMimeTypeMap.put("pvu", "paleovu/x-pv");
        extnToMimeTypeMap.put("pwn", "application/vnd.3m.post-it-notes");
        extnToMimeTypeMap.put("pwz", "application/vnd.ms-powerpoint");
        extnToMimeTypeMap.put("py", "text/x-python");
        extnToMimeTypeMap.put("pya", "audio/vnd.ms-playready.media.pya");
        extnToMimeTypeMap.put("pyc", "application/x-python-code");
        extnToMimeTypeMap.put("pyo", "application/x-python-code");
        extnToMimeTypeMap.put("pyv", "video/vnd.ms-playready.media.pyv");
        extnToMimeTypeMap.put("qam", "application/vnd.epson.quickanime");
        extnToMimeTypeMap.put("qbo", "application/vnd.intu.qbo");
        extnToMimeTypeMap.put("qcp", "audio/vnd.qcelp");
        extnToMimeTypeMap.put("qd3", "x-world/x-3dmf");
        extnToMimeTypeMap.put("qd3d", "x-world/x-3dmf");
        extnToMimeTypeMap.put("qfx", "application/vnd.intu.qfx");
        extnToMimeTypeMap.put("qif", "image/x-quicktime");
        extnToMimeTypeMap.put("qps", "application/vnd.publishare-delta-tree");
        extnToMimeTypeMap.put("qt", "video/quicktime");
        extnToMimeTypeMap.put("qtc", "video/x-qtc");
        extnToMimeTypeMap.put("qti", "image/x-quicktime");
        extnToMimeTypeMap.put("qtif", "image/x-quicktime");
        extnToMimeTypeMap.put("qwd", "application/vnd.quark.quarkxpress");
        extnToMimeTypeMap.put("qwt", "application/vnd.quark.quarkxpress");
        extnToMimeTypeMap.put("qxb", "application/vnd.quark.quarkxpress");
        extnToMimeTypeMap.put("qxd", "application/vnd.quark.quarkxpress");
        extnToMimeTypeMap.put("qxl", "application/vnd.quark.quarkxpress");
        extnToMimeTypeMap.put("qxt", "application/vnd.quark.quarkxpress");
        extnToMimeTypeMap.put("ra", "audio/x-pn-realaudio");
        extnToMimeTypeMap.put("ram", "audio/x-pn-realaudio");
        extnToMimeTypeMap.put("rar", "application/x-rar-compressed");
        extnToMimeTypeMap.put("ras", "image/x-cmu-raster");
        extnToMimeTypeMap.put("rast", "image/cmu-raster");
        extnToMimeTypeMap.put("rcprofile", "application/vnd.ipunplugged.rcprofile");
        extnToMimeTypeMap.put("rdf", "application/rdf+xml");
        extnToMimeTypeMap.put("rdz", "application/vnd.data-vision.rdz");
        extnToMimeTypeMap.put("rep", "application/vnd.businessobjects");
        extnToMimeTypeMap.put("res", "application/x-dtbresource+xml");
        extnToMimeTypeMap.put("rexx", "text/x-script.rexx");
        extnToMimeTypeMap.put("rf", "image/vnd.rn-realflash");
        extnToMimeTypeMap.put("rgb", "image/x-rgb");
        extnToMimeTypeMap.put("rif", "application/reginfo+xml");
        extnToMimeTypeMap.put("rl", "application/resource-lists+xml");
        extnToMimeTypeMap.put("rlc", "image/vnd.fujixerox.edmics-rlc");
        extnToMimeTypeMap.put("rld", "application/resource-lists-diff+xml");
        extnToMimeTypeMap.put("rm", "application/vnd.rn-realmedia");
        extnToMimeTypeMap.put("rmi", "audio/midi");
        extnToMimeTypeMap.put("rmm", "audio/x-pn-realaudio");
        extnToMimeTypeMap.put("rmp", "audio/x-pn-realaudio-plugin");
        extnToMimeTypeMap.put("rms", "application/vnd.jcp.javame.midlet-rms");
        extnToMimeTypeMap.put("rnc", "application/relax-ng-compact-syntax");
        extnToMimeTypeMap.put("rng", "application/ringing-tones");
        extnToMimeTypeMap.put("rnx", "application/vnd.rn-realplayer");
        extnToMimeTypeMap.put("roff", "text/troff");
        extnToMimeTypeMap.put("rp", "image/vnd.rn-realpix");
        extnToMimeTypeMap.put("rpm", "application/x-rpm");
        extnToMimeTypeMap.put("rpss", "application/vnd.nokia.radio-presets");
        extnToMimeTypeMap.put("rpst", "application/vnd.nokia.radio-preset");
        extnToMimeTypeMap.put("rq", "application/sparql-query");
        extnToMimeTypeMap.put("rs", "application/rls-services+xml");
        extnToMimeTypeMap.put("rsd", "application/rsd+xml");
        extnToMimeTypeMap.put("rss", "application/rss+xml");
        extnToMimeTypeMap.put("rt", "text/richtext");
        extnToMimeTypeMap.put("rtf", "application/rtf");
        extnToMimeTypeMap.put("rtx", "text/richtext");
        extnToMimeTypeMap.put("rv", "video/vnd.rn-realvideo");
        extnToMimeTypeMap.put("s", "text/x-asm");
        extnToMimeTypeMap.put("s3m", "audio/s3m");
        extnToMimeTypeMap.put("saf", "application/vnd.yamaha.smaf-audio");
        extnToMimeTypeMap.put("saveme", "application/octet-stream");
        extnToMimeTypeMap.put("sbk", "application/x-tbook");
        extnToMimeTypeMap.put("sbml", "application/sbml+xml");
        extnToMimeTypeMap.put("sc", "application/vnd.ibm.secure-container");
        extnToMimeTypeMap.put("scd", "application/x-msschedule");
        extnToMimeTypeMap.put("scm", "application/vnd.lotus-screencam");
        extnToMimeTypeMap.put("scq", "application/scvp-cv-request");
        extnToMimeTypeMap.put("scs", "application/scvp-cv-response");
        extnToMimeTypeMap.put("scurl", "text/vnd.curl.scurl");
        extnToMimeTypeMap.put("sda", "application/vnd.stardivision.draw");
        extnToMimeTypeMap.put("sdc", "application/vnd.stardivision.calc");
        extnToMimeTypeMap.put("sdd", "application/vnd.stardivision.impress");
        extnToMimeTypeMap.put("sdkd", "application/vnd.solent.sdkm+xml");
        extnToMimeTypeMap.put("sdkm", "application/vnd.solent.sdkm+xml");
        extnToMimeTypeMap.put("sdml", "text/plain");
        extnToMimeTypeMap.put("sdp", "application/sdp");
        extnToMimeTypeMap.put("sdr", "application/sounder");
        extnToMimeTypeMap.put("sdw", "application/vnd.stardivision.writer");
        extnToMimeTypeMap.put("sea", "application/sea");
        extnToMimeTypeMap.put("see", "application/vnd.seemail");
        extnToMimeTypeMap.put("seed", "application/vnd.fdsn.seed");
        extnToMimeTypeMap.put("sema", "application/vnd.sema");
        extnToMimeTypeMap.put("semd", "application/vnd.semd");
        extnToMimeTypeMap.put("semf", "application/vnd.semf");
        extnToMimeTypeMap.put("ser", "application/java-serialized-object");
        extnToMimeTypeMap.put("set", "application/set");
        extnToMimeTypeMap.put("setpay", "application/set-payment-initiation");
        extnToMimeTypeMap.put("setreg", "application/set-registration-initiation");
        extnToMimeTypeMap.put("sfd-hdstx", "application/vnd.hydrostatix.sof-data");
        extnToMimeTypeMap.put("sfs", "application/vnd.spotfire.sfs");
        extnToMimeTypeMap.put("sgl", "application/vnd.stardivision.writer-global");
        extnToMimeTypeMap.put("sgm", "text/sgml");
        extnToMimeTypeMap.put("sgml", "text/sgml");
        extnToMimeTypeMap.put("sh", "application/x-sh");
        extnToMimeTypeMap.put("shar", "application/x-shar");
        extnToMimeTypeMap.put("shf", "application/shf+xml");
        extnToMimeTypeMap.put("shtml", "text/html");
        extnToMimeTypeMap.put("si", "text/vnd.wap.si");
        extnToMimeTypeMap.put("sic", "application/vnd.wap.sic");
        extnToMimeTypeMap.put("sid", "audio/x-psid");
        extnToMimeTypeMap.put("sig", "application/pgp-signature");
        extnToMimeTypeMap.put("silo", "model/mesh");
        extnToMimeTypeMap.put("sis", "application/vnd.symbian.install");
        extnToMimeTypeMap.put("sisx", "application/vnd.symbian.install");
        extnToMimeTypeMap.put("sit", "application/x-stuffit");
        extnToMimeTypeMap.put("sitx", "application/x-stuffitx");
        extnToMimeTypeMap.put("skd", "application/vnd.koan");
        extnToMimeTypeMap.put("skm", "application/vnd.koan");
        extnToMimeTypeMap.put("skp", "application/vnd.koan");
        extnToMimeTypeMap.put("skt", "application/vnd.koan");
        extnToMimeTypeMap.put("sl", "text/vnd.wap.sl");
        extnToMimeTypeMap.put("slc", "application/vnd.wap.slc");
        extnToMimeTypeMap.put("sldm", "application/vnd.ms-powerpoint.slide.macroenabled.12");
        extnToMimeTypeMap.put("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide");
        extnToMimeTypeMap.put("slt", "application/vnd.epson.salt");
        extnToMimeTypeMap.put("smf", "application/vnd.stardivision.math");
        extnToMimeTypeMap.put("smi", "application/smil+xml");
        extnToMimeTypeMap.put("smil", "application/smil+xml");
        extnToMimeTypeMap.put("snd", "audio/basic");
        extnToMimeTypeMap.put("snf", "application/x-font-snf");
        extnToMimeTypeMap.put("so", "application/octet-stream");
        extnToMimeTypeMap.put("sol", "application/solids");
        extnToMimeTypeMap.put("spc", "application/x-pkcs7-certificates");
        extnToMimeTypeMap.put("spf", "application/vnd.yamaha.smaf-phrase");
        extnToMimeTypeMap.put("spl", "application/x-futuresplash");
        extnToMimeTypeMap.put("spot", "text/vnd.in3d.spot");
        extnToMimeTypeMap.put("spp", "application/scvp-vp-response");
        extnToMimeTypeMap.put("spq", "application/scvp-vp-request");
        extnToMimeTypeMap.put("spr", "application/x-sprite");
        extnToMimeTypeMap.put("sprite", "application/x-sprite");
        extnToMimeTypeMap.put("spx", "audio/ogg");
        extnToMimeTypeMap.put("src", "application/x-wais-source");
        extnToMimeTypeMap.put("srx", "application/sparql-results+xml");
        extnToMimeTypeMap.put("sse", "application/vnd.kodak-descriptor");
        extnToMimeTypeMap.put("ssf", "application/vnd.epson.ssf");
        extnToMimeTypeMap.put("ssi", "text/x-server-parsed-html");
        extnToMimeTypeMap.put("ssm", "application/streamingmedia");
        extnToMimeTypeMap.put("ssml", "application/ssml+xml");
        extnToMimeTypeMap.put("sst", "application/vnd.ms-pki.certstore");
        extnToMimeTypeMap.put("stc", "application/vnd.sun.xml.calc.template");
        extnToMimeTypeMap.put("std", "application/vnd.sun.xml.draw.template");
        extnToMimeTypeMap.put("step", "application/step");
        extnToMimeTypeMap.put("stf", "application/vnd.wt.stf");
        extnToMimeTypeMap.put("sti", "application/vnd.sun.xml.impress.template");
        extnToMimeTypeMap.put("stk", "application/hyperstudio");
        extnToMimeTypeMap.put("stl", "application/vnd.ms-pki.stl");
        extnToMimeTypeMap.put("stp", "application/step");
        extnToMimeTypeMap.put("str", "application/vnd.pg.format");
        extnToMimeTypeMap.put("stw", "application/vnd.sun.xml.writer.template");
        extnToMimeTypeMap.put("sus", "application/vnd.sus-calendar");
        extnToMimeTypeMap.put("susp", "application/vnd.sus-calendar");
        extnToMimeTypeMap.put("sv4cpio", "application/x-sv4cpio");
        extnToMimeTypeMap.put("sv4crc", "application/x-sv4crc");
        extnToMimeTypeMap.put("svd", "application/vnd.svd");
        extnToMimeTypeMap.put("svf", "image/vnd.dwg");
        extnToMimeTypeMap.put("svg", "image/svg+xml");
        extnToMimeTypeMap.put("svgz", "image/svg+xml");
        extnToMimeTypeMap.put("svr", "application/x-world");
        extnToMimeTypeMap.put("swa", "application/x-director");
        extnToMimeTypeMap.put("swf", "application/x-shockwave-flash");
        extnToMimeTypeMap.put("swi", "application/vnd.arastra.swi");
        extnToMimeTypeMap.put("sxc", "application/vnd.sun.xml.calc");
        extnToMimeTypeMap.put("sxd", "application/vnd.sun.xml.draw");
        extnToMimeTypeMap.put("sxg", "application/vnd.sun.xml.writer.global");
        extnToMimeTypeMap.put("sxi", "application/vnd.sun.xml.impress");
        extnToMimeTypeMap.put("sxm", "application/vnd.sun.xml.math");
        extnToMimeTypeMap.put("sxw", "application/vnd.sun.xml.writer");
        extnToMimeTypeMap.put("t", "text/troff");
        extnToMimeTypeMap.put("talk", "text/x-speech");
        extnToMimeTypeMap.put("tao", "application/vnd.tao.intent-module-archive");
        extnToMimeTypeMap.put("tar", "application/x-tar");
        extnToMimeTypeMap.put("tbk", "application/toolbook");
        extnToMimeTypeMap.put("tcap", "application/vnd.3gpp2.tcap");
        extnToMimeTypeMap.put("tcl", "application/x-tcl");
        extnToMimeTypeMap.put("tcsh", "text/x-script.tcsh");
        extnToMimeTypeMap.put("teacher", "application/vnd.smart.teacher");
        extnToMimeTypeMap.put("tex", "application/x-tex");
        extnToMimeTypeMap.put("texi", "application/x-texinfo");
        extnToMimeTypeMap.put("texinfo", "application/x-texinfo");
        extnToMimeTypeMap.put("text", "text/plain");
        extnToMimeTypeMap.put("tfm", "application/x-tex-tfm");
        extnToMimeTypeMap.put("tgz", "application/x-gzip");
        extnToMimeTypeMap.put("tif", "image/tiff");
        extnToMimeTypeMap.put("tiff", "image/tiff");
        extnToMimeTypeMap.put("tmo", "application/vnd.tmobile-livetv");
        extnToMimeTypeMap.put("torrent", "application/x-bittorrent");
        extnToMimeTypeMap.put("tpl", "application/vnd.groove-tool-template");
        extnToMimeTypeMap.put("tpt", "application/vnd.trid.tpt");
        extnToMimeTypeMap.put("tr", "text/troff");
        extnToMimeTypeMap.put("tra", "application/vnd.trueapp");
        extnToMimeTypeMap.put("trm", "application/x-msterminal");
        extnToMimeTypeMap.put("tsi", "audio/tsp-audio");
        extnToMimeTypeMap.put("tsp", "audio/tsplayer");
        extnToMimeTypeMap.put("tsv", "text/tab-separated-values");
        extnToMimeTypeMap.put("ttc", "application/x-font-ttf");
        extnToMimeTypeMap.put("ttf", "application/x-font-ttf");
        extnToMimeTypeMap.put("turbot", "image/florian");
        extnToMimeTypeMap.put("twd", "application/vnd.simtech-mindmapper");
        extnToMimeTypeMap.put("twds", "application/vnd.simtech-mindmapper");
        extnToMimeTypeMap.put("txd", "application/vnd.genomatix.tuxedo");
        extnToMimeTypeMap.put("txf", "application/vnd.mobius.txf");
        extnToMimeTypeMap.put("txt", "text/plain");
        extnToMimeTypeMap.put("u32", "application/x-authorware-bin");
        extnToMimeTypeMap.put("udeb", "application/x-debian-package");
        extnToMimeTypeMap.put("ufd", "application/vnd.ufdl");
        extnToMimeTypeMap.put("ufdl", "application/vnd.ufdl");
        extnToMimeTypeMap.put("uil", "text/x-uil");
        extnToMimeTypeMap.put("umj", "application/vnd.umajin");
        extnToMimeTypeMap.put("uni", "text/uri-list");
        extnToMimeTypeMap.put("unis", "text/uri-list");
        extnToMimeTypeMap.put("unityweb", "application/vnd.unity");
        extnToMimeTypeMap.put("unv", "application/i-deas");
        extnToMimeTypeMap.put("uoml", "application/vnd.uoml+xml");
        extnToMimeTypeMap.put("uri", "text/uri-list");
        extnToMimeTypeMap.put("uris", "text/uri-list");
        extnToMimeTypeMap.put("urls", "text/uri-list");
        extnToMimeTypeMap.put("ustar", "application/x-ustar");
        extnToMimeTypeMap.put("utz", "application/vnd.uiq.theme");
        extnToMimeTypeMap.put("uu", "text/x-uuencode");
        extnToMimeTypeMap.put("uue", "text/x-uuencode");
        extnToMimeTypeMap.put("vcd", "application/x-cdlink");
        extnToMimeTypeMap.put("vcf", "text/x-vcard");
        extnToMimeTypeMap.put("vcg", "application/vnd.groove-vcard");
        extnToMimeTypeMap.put("vcs", "text/x-vcalendar");
        extnToMimeTypeMap.put("vcx", "application/vnd.vcx");
        extnToMimeTypeMap.put("vda", "application/vda");
        extnToMimeTypeMap.put("vdo", "video/vdo");
        extnToMimeTypeMap.put("vew", "application/groupwise");
        extnToMimeTypeMap.put("vis", "application/vnd.visionary");
        extnToMimeTypeMap.put("viv", "video/vnd.vivo");
        extnToMimeTypeMap.put("vivo", "video/vivo");
        extnToMimeTypeMap.put("vmd", "application/vocaltec-media-desc");
        extnToMimeTypeMap.put("vmf", "application/vocaltec-media-file");
        extnToMimeTypeMap.put("voc", "audio/voc");
        extnToMimeTypeMap.put("vor", "application/vnd.stardivision.writer");
        extnToMimeTypeMap.put("vos", "video/vosaic");
        extnToMimeTypeMap.put("vox", "application/x-authorware-bin");
        extnToMimeTypeMap.put("vqe", "audio/x-twinvq-plugin");
        extnToMimeTypeMap.put("vqf", "audio/x-twinvq");
        extnToMimeTypeMap.put("vql", "audio/x-twinvq-plugin");
        extnToMimeTypeMap.put("vrml", "model/vrml");
        extnToMimeTypeMap.put("vrt", "x-world/x-vrt");
        extnToMimeTypeMap.put("vsd", "application/vnd.visio");
        extnToMimeTypeMap.put("vsf", "application/vnd.vsf");
        extnToMimeTypeMap.put("vss", "application/vnd.visio");
        extnToMimeTypeMap.put("vst", "application/vnd.visio");
        extnToMimeTypeMap.put("vsw", "application/vnd.visio");
        extnToMimeTypeMap.put("vtu", "model/vnd.vtu");
        extnToMimeTypeMap.put("vxml", "application/voicexml+xml");
        extnToMimeTypeMap.put("w3d", "application/x-director");
        extnToMimeTypeMap.put("w60", "application/wordperfect6.0");
        extnToMimeTypeMap.put("w61", "application/wordperfect6.1");
        extnToMimeTypeMap.put("w6w", "application/msword");
        extnToMimeTypeMap.put("wad", "application/x-doom");
        extnToMimeTypeMap.put("wav", "audio/x-wav");
        extnToMimeTypeMap.put("wax", "audio/x-ms-wax");
        extnToMimeTypeMap.put("wb1", "application/x-qpro");
        extnToMimeTypeMap.put("wbmp", "image/vnd.wap.wbmp");
        extnToMimeTypeMap.put("wbs", "application/vnd.criticaltools.wbs+xml");
        extnToMimeTypeMap.put("wbxml", "application/vnd.wap.wbxml");
        extnToMimeTypeMap.put("wcm", "application/vnd.ms-works");
        extnToMimeTypeMap.put("wdb", "application/vnd.ms-works");
        extnToMimeTypeMap.put("web", "application/vnd.xara");
        extnToMimeTypeMap.put("wiz", "application/msword");
        extnToMimeTypeMap.put("wk1", "application/x-123");
        extnToMimeTypeMap.put("wks", "application/vnd.ms-works");
        extnToMimeTypeMap.put("wm", "video/x-ms-wm");
        extnToMimeTypeMap.put("wma", "audio/x-ms-wma");
        extnToMimeTypeMap.put("wmd", "application/x-ms-wmd");
        extnToMimeTypeMap.put("wmf", "application/x-msmetafile");
        extnToMimeTypeMap.put("wml", "text/vnd.wap.wml");
        extnToMimeTypeMap.put("wmlc", "application/vnd.wap.wmlc");
        extnToMimeTypeMap.put("wmls", "text/vnd.wap.wmlscript");
        extnToMimeTypeMap.put("wmlsc", "application/vnd.wap.wmlscriptc");
        extnToMimeTypeMap.put("wmv", "video/x-ms-wmv");
        extnToMimeTypeMap.put("wmx", "video/x-ms-wmx");
        extnToMimeTypeMap.put("wmz", "application/x-ms-wmz");
        extnToMimeTypeMap.put("word", "application/msword");
        extnToMimeTypeMap.put("wp", "application/wordperfect");
        extnToMimeTypeMap.put("wp5", "application/wordperfect");
        extnToMimeTypeMap.put("wp6", "application/wordperfect");
        extnToMimeTypeMap.put("wpd", "application/vnd.wordperfect");
        extnToMimeTypeMap.put("wpl", "application/vnd.ms-wpl");
        extnToMimeTypeMap.put("wps", "application/vnd.ms-works");
        extnToMimeTypeMap.put("wq1", "application/x-lotus");
        extnToMimeTypeMap.put("wqd", "application/vnd.wqd");
        extnToMimeTypeMap.put("wri", "application/x-mswrite");
        extnToMimeTypeMap.put("wrl", "model/vrml");
        extnToMimeTypeMap.put("wrz", "model/vrml");
        extnToMimeTypeMap.put("wsc", "text/scriplet");
        extnToMimeTypeMap.put("wsdl", "application/wsdl+xml");
        extnToMimeTypeMap.put("wspolicy", "application/wspolicy+xml");
        extnToMimeTypeMap.put("wsrc", "application/x-wais-source");
        extnToMimeTypeMap.put("wtb", "application/vnd.webturbo");
        extnToMimeTypeMap.put("wtk", "application/x-wintalk");
        extnToMimeTypeMap.put("wvx", "video/x-ms-wvx");
        // "x-png" maps to the same type as "png", another case of several keys sharing one value.
        extnToMimeTypeMap.put("x-png", "image/png");
        extnToMimeTypeMap.put("x32", "application/x-authorware-bin");
        extnToMimeTypeMap.put("x3d", "application/vnd.hzn-3d-crossword");
        extnToMimeTypeMap.put("xap", "application/x-silverlight-app");
        extnToMimeTypeMap.put("xar", "application/vnd.xara");
        extnToMimeTypeMap.put("xbap", "application/x-ms-xbap");
        extnToMimeTypeMap.put("xbd", "application/vnd.fujixerox.docuworks.binder");
        extnToMimeTypeMap.put("xbm", "image/x-xbitmap");
        extnToMimeTypeMap.put("xdm", "application/vnd.syncml.dm+xml");
        extnToMimeTypeMap.put("xdp", "application/vnd.adobe.xdp+xml");
        extnToMimeTypeMap.put("xdr", "video/x-amt-demorun");
        extnToMimeTypeMap.put("xdw", "application/vnd.fujixerox.docuworks");
        extnToMimeTypeMap.put("xenc", "application/xenc+xml");
        extnToMimeTypeMap.put("xer", "application/patch-ops-error+xml");
        extnToMimeTypeMap.put("xfdf", "application/vnd.adobe.xfdf");
        extnToMimeTypeMap.put("xfdl", "application/vnd.xfdl");
        extnToMimeTypeMap.put("xgz", "xgl/drawing");
        extnToMimeTypeMap.put("xht", "application/xhtml+xml");
        extnToMimeTypeMap.put("xhtml", "application/xhtml+xml");
        extnToMimeTypeMap.put("xhvml", "application/xv+xml");
        extnToMimeTypeMap.put("xif", "image/vnd.xiff");
        extnToMimeTypeMap.put("xl", "application/excel");
        extnToMimeTypeMap.put("xla", "application/vnd.ms-excel");
        extnToMimeTypeMap.put("xlam", "application/vnd.ms-excel.addin.macroenabled.12");
        extnToMimeTypeMap.put("xlb", "application/vnd.ms-excel");
        extnToMimeTypeMap.put("xlc", "application/vnd.ms-excel");
        extnToMimeTypeMap.put("xld", "application/excel");
        extnToMimeTypeMap.put("xlk", "application/excel");
        extnToMimeTypeMap.put("xll", "application/excel");
        extnToMimeTypeMap.put("xlm", "application/vnd.ms-excel");
        extnToMimeTypeMap.put("xls", "application/vnd.ms-excel");
        extnToMimeTypeMap.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroenabled.12");
        extnToMimeTypeMap.put("xlsm", "application/vnd.ms-excel.sheet.macroenabled.12");
        extnToMimeTypeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        extnToMimeTypeMap.put("xlt", "application/vnd.ms-excel");
        extnToMimeTypeMap.put("xltm", "application/vnd.ms-excel.template.macroenabled.12");
        extnToMimeTypeMap.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        extnToMimeTypeMap.put("xlv", "application/excel");
        extnToMimeTypeMap.put("xlw", "application/vnd.ms-excel");
        extnToMimeTypeMap.put("xm", "audio/xm");
        extnToMimeTypeMap.put("xml", "application/xml");
        extnToMimeTypeMap.put("xmz", "xgl/movie");
        extnToMimeTypeMap.put("xo", "application/vnd.olpc-sugar");
        extnToMimeTypeMap.put("xop", "application/xop+xml");
        extnToMimeTypeMap.put("xpdl", "application/xml");
        extnToMimeTypeMap.put("xpi", "application/x-xpinstall");
        extnToMimeTypeMap.put("xpix", "application/x-vnd.ls-xpix");
        extnToMimeTypeMap.put("xpm", "image/x-xpixmap");
        extnToMimeTypeMap.put("xpr", "application/vnd.is-xpr");
        extnToMimeTypeMap.put("xps", "application/vnd.ms-xpsdocument");
        extnToMimeTypeMap.put("xpw", "application/vnd.intercon.formnet");
        extnToMimeTypeMap.put("xpx", "application/vnd.intercon.formnet");
        extnToMimeTypeMap.put("xsl", "application/xml");
        extnToMimeTypeMap.put("xslt", "application/xslt+xml");
        extnToMimeTypeMap.put("xsm", "application/vnd.syncml+xml");
        extnToMimeTypeMap.put("xspf", "application/xspf+xml");
        extnToMimeTypeMap.put("xsr", "video/x-amt-showrun");
        extnToMimeTypeMap.put("xul", "application/vnd.mozilla.xul+xml");
        extnToMimeTypeMap.put("xvm", "application/xv+xml");
        extnToMimeTypeMap.put("xvml", "application/xv+xml");
        extnToMimeTypeMap.put("xwd", "image/x-xwindowdump");
        extnToMimeTypeMap.put("xyz", "chemical/x-xyz");
        extnToMimeTypeMap.put("z", "application/x-compress");
        extnToMimeTypeMap.put("zaz", "application/vnd.zzazz.deck+xml");
        extnToMimeTypeMap.put("zip", "application/zip");
        extnToMimeTypeMap.put("zir", "application/vnd.zul");
        extnToMimeTypeMap.put("zirz", "application/vnd.zul");
        extnToMimeTypeMap.put("zmm", "application/vnd.handheld-entertainment+xml");
        extnToMimeTypeMap.put("zoo", "application/octet-stream");
        extnToMimeTypeMap.put("zsh", "text/x-script.zsh");
    }

	/**
	 * Resolves a MIME type in three steps: a table lookup by extension, then
	 * URLConnection.guessContentTypeFromName on the whole path, then the default
	 * application/octet-stream. It never returns null or an empty string. For example, an
	 * extension read as "JPG " becomes "jpg" and yields image/jpeg. An extension absent from the
	 * table and unknown to the JDK, or a blank answer from either source, ends in
	 * application/octet-stream.
	 */
	public static String getContentType(String filePath) {
        String contentType = null;

        try {
            // Lowercasing and trimming make the key match the table's lowercase entries. If the
            // extension comes back null, the toLowerCase call throws, both lookups are skipped and
            // control lands in the catch.
            String fileExt = StorageUtils.extractFileExtension(filePath).toLowerCase().trim();
            contentType = extnToMimeTypeMap.get(fileExt);
            if (contentType == null) {
                // The fallback receives the full path rather than the extension, because
                // guessContentTypeFromName works on a file name. It returns null when it has no
                // match, which leaves the default to apply below.
                contentType = URLConnection.guessContentTypeFromName(filePath);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed. contentType keeps whatever it held, which is
            // still null if extracting the extension threw, so the caller gets the default type
            // instead of an exception.
            Log.e("MediaInfo", "Could not retreive content type of: " + filePath, e);
        }

        // Normalises the result to lowercase with no surrounding spaces, so a value such as "
        // Image/PNG" would come back as "image/png". Both null and whitespace-only values become
        // application/octet-stream.
        return (contentType != null && !"".equals(contentType.trim())
                ? contentType.toLowerCase().trim()
                : "application/octet-stream");
    }

	/**
	 * Builds a picker intent for any image subtype. The method only constructs the intent; the
	 * caller starts it and handles the returned URI.
	 */
	public static Intent getIntentToSelectPhoto() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // CATEGORY_OPENABLE limits the picker to sources whose returned URI can be opened as a
        // stream through the content resolver.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // EXTRA_LOCAL_ONLY exists from API level 11, hence the version guard. On those versions it
        // asks the picker to offer only content already on the device, not items that would first
        // have to be fetched.
        if (Build.VERSION.SDK_INT >= 11) {
        	intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }

        return intent;
    }

	/**
	 * Prepares a camera capture intent whose output goes to a freshly inserted MediaStore image
	 * row. The captured image is written to that URI through EXTRA_OUTPUT instead of being
	 * returned in the result intent's data, so the caller reads the photo from the URI once the
	 * capture activity finishes.
	 */
	public static Intent getIntentToTakePhoto(Context context) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentResolver cr = context.getContentResolver();
        // The insert runs immediately with empty ContentValues, so the row exists in the external
        // images collection before the camera app opens. Each call inserts one new row.
        Uri localUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        // The URI travels only inside the intent's extras. A caller that needs it after the
        // capture must read it back from this intent or keep it before starting the activity.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, localUri);

        return takePictureIntent;
    }

	/**
	 * Reports whether some installed activity can handle still-image capture, using the same
	 * default-only matching that an implicit startActivity relies on.
	 */
	public static boolean isPhotoCapturePossible(Context context) {
        return isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE);
    }

	/**
	 * Same check as for photos, but for the video capture action.
	 */
	public static boolean isVideoRecordingPossible(Context context) {
        return isIntentAvailable(context, MediaStore.ACTION_VIDEO_CAPTURE);
    }

	/**
	 * Asks the package manager which activities match a bare intent with the given action.
	 * MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, the set an implicit
	 * startActivity can reach. A true result therefore means launching the action should find a
	 * handler, and an empty list gives false.
	 */
	private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

	/**
	 * Turns a URI into a filesystem path, preferring the MediaStore _data column found by getPath
	 * and falling back to the URI's own path component. As a side effect of getPath, a non-null
	 * mediaMetadata receives the MIME type and, for audio and video, the duration. uri must be
	 * non-null, because getPath() is called on it before anything else. If the provider query
	 * gives no usable row, the caller gets uri.getPath() instead.
	 */
	public static String getMediaPath(Uri uri, Context context, MediaType mediaType, MediaMetadata mediaMetadata) {
    	String uriPath = null;
    	String path = null;

    	uriPath = uri.getPath();

        path = getPath(uri, context, mediaType, mediaMetadata);

    	// The inner ternary returns uriPath unchanged, so the result is null only when both the
    	// column lookup and uri.getPath() give null.
    	return (path != null)
    			? path
    			: (uriPath != null ? uriPath : null);
    }

    /**
     * Queries the content resolver for the URI's first row and returns its _data column, filling
     * mediaMetadata along the way. Audio and video requests add duration to the projection, while
     * every other type asks only for _data and mime_type. Any exception is logged and produces
     * null. This includes a missing required column, an empty cursor, or a null mediaType reaching
     * the switch. The cursor is closed on every path that opened one.
     */
    private static String getPath(Uri uri, Context context, MediaType mediaType, MediaMetadata mediaMetadata) {
    	String[] projection = null;
    	Cursor cursor = null;
        try {
        	switch (mediaType) {
        		case AUDIO:
        	    	projection = new String[] { "_data", "mime_type", "duration" };
        			break;

        		case VIDEO:
        	    	projection = new String[] { "_data", "mime_type", "duration" };
        			break;

        		default:
        	    	projection = new String[] { "_data", "mime_type" };
        			break;
        	}

            // No selection, arguments or sort order are passed, because the URI itself identifies
            // the row; only the first row is read below.
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // getColumnIndexOrThrow makes _data and mime_type mandatory. If the provider lacks
                // either column, IllegalArgumentException jumps to the catch, the method returns
                // null, and getMediaPath falls back to the URI path.
                int column_index_data = cursor.getColumnIndexOrThrow("_data");
                int column_index_mime_type = cursor.getColumnIndexOrThrow("mime_type");
                int column_index_duration = -1;
                int column_index;
                switch (mediaType) {
                	case AUDIO:
                	case VIDEO:
                		// Duration is optional. getColumnIndex returns -1 when the column is
                		// absent, and the later check then skips setting it instead of failing.
                		// The ternary keeps -1 for any negative index.
                		column_index = cursor.getColumnIndex("duration");
                    	column_index_duration = (column_index >= 0) ? column_index : -1;
                    	break;
                	default:
                		break;
                }

                // The boolean result of moveToFirst is not checked. On an empty cursor the
                // getString calls below throw, and the catch turns that into a null result.
                cursor.moveToFirst();

                // mediaMetadata may be null; in that case only the path is read and no metadata is
                // set.
                if (mediaMetadata != null) {
	                mediaMetadata.setMimeType(cursor.getString(column_index_mime_type));
	                switch (mediaType) {
	            	case AUDIO:
	            	case VIDEO:
	            		if (column_index_duration >= 0) {
	            			// MediaStore durations are in milliseconds. Dividing by 1000 in long
	            			// arithmetic truncates to whole seconds before the int cast, so 95,500
	            			// ms is stored as 95, and anything under one second becomes 0.
	            			mediaMetadata.setDuration((int) (cursor.getLong(column_index_duration) / 1000));
	            		}
						break;

            		default:
            			break;
	                }
                }

                // Returning from inside the try still runs the finally block, so the cursor is
                // closed before the path reaches the caller.
                return cursor.getString(column_index_data);
            }
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not get cursor path from uri", e);
        } finally {
        	// Closing is wrapped on its own so a failure while closing cannot replace the path, or
        	// the null, being returned.
        	try {
            	if (cursor != null) {
            		cursor.close();
            	}
        	} catch (Exception e) {
        		// Nothing to do
        	}
        }

        // Reached when the query returned a null cursor or any step above threw.
        return null;
    }

	/**
	 * Decodes a photo file into a bitmap no larger than 800 by 600 for landscape or 600 by 800 for
	 * portrait, keeping the aspect ratio. It reads the bounds first, computes the target size,
	 * then decodes with a subsample factor aimed at a larger intermediate frame, and finally
	 * resizes to the exact target. An undecodable file gives non-positive bounds, and the method
	 * returns null. Square images take the portrait limits, because only a width strictly greater
	 * than the height counts as landscape.
	 */
	public static Bitmap scalePhotoToFixedDimensions(String photoPath) {
    	Bitmap photo = null;
    	final int MAX_WIDTH_PORTRAIT = 600;
        final int MAX_HEIGHT_PORTRAIT = 800;
        final int MAX_WIDTH_LANDSCAPE = 800;
        final int MAX_HEIGHT_LANDSCAPE = 600;
        // The decode frame is 12.5 percent larger than the final limit on each side (900 against
        // 800, 675 against 600). Subsampling therefore aims a little above the size the final
        // resize produces.
        final int DECODE_WIDTH_LANDSCAPE = 900;
        final int DECODE_HEIGHT_LANDSCAPE = 675;
        final int DECODE_WIDTH_PORTRAIT = 675;
        final int DECODE_HEIGHT_PORTRAIT = 900;
        int maxWidth;
        int maxHeight;

        // Read image meta info
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight. These are -1 when the file cannot be decoded, so the positivity check below
        // skips all further work.
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(photoPath, bmOptions);

        float actual_width = bmOptions.outWidth;
        float actual_height = bmOptions.outHeight;

        // Both dimensions must be positive; otherwise photo stays null and no full decode is
        // attempted.
        if ((actual_width > 0) && (actual_height > 0)) {
            if (actual_width > actual_height) {
            	maxWidth = MAX_WIDTH_LANDSCAPE;
            	maxHeight = MAX_HEIGHT_LANDSCAPE;
            } else {
            	maxWidth = MAX_WIDTH_PORTRAIT;
            	maxHeight = MAX_HEIGHT_PORTRAIT;
            }

            // imgRatio compares the image's shape with the target box. Below maxRatio the image is
            // relatively taller, so height is the binding limit; above it, width is.
            float imgRatio = actual_width / actual_height;
            float maxRatio = (float)maxWidth / (float)maxHeight;

            // Check if the actual dimensions are more than the target
	        if ((actual_height > maxHeight) || (actual_width > maxWidth)) {
	            // This branch only runs when a side exceeds its limit, so an image such as 500 by
	            // 400 keeps its size. Worked example, portrait 1000 by 2000: the limits are 600 by
	            // 800 and imgRatio 0.5 < 0.75. The scale is 800 / 2000 = 0.4, giving a target of
	            // 400 by 800.
	            if (imgRatio < maxRatio) { // If we need to limit by height
	                imgRatio = (float)maxHeight / actual_height;
	                actual_width = imgRatio * actual_width;
	                actual_height = maxHeight;
	            } else if (imgRatio > maxRatio) { // If we need to limit by width
	        	   // Worked example, landscape 4000 by 2000: the limits are 800 by 600 and
	        	   // imgRatio 2.0 > 1.333. The scale is 800 / 4000 = 0.2, giving a target of 800
	        	   // by 400.
	        	   imgRatio = (float)maxWidth / actual_width;
	        	   actual_height = imgRatio * actual_height;
	        	   actual_width = maxWidth;
	            } else { // If we need to limit by both equally
	        	   // Reached only when the two float ratios are exactly equal; both limits are
	        	   // then used directly as the target.
	        	   actual_height = maxHeight;
	        	   actual_width = maxWidth;
	            }
	        }

            // JPEG decoder can scale during decoding
            int insampleWidth;
            int insampleHeight;
            int decodeWidth;
            int decodeHeight;

            // Actual Reading of scaled image from flash
            bmOptions.inJustDecodeBounds = false;
            // inPurgeable is honoured only on older platform versions and ignored on newer ones.
            bmOptions.inPurgeable = true;

            // These read the original dimensions left by the bounds pass, because actual_width and
            // actual_height have already been replaced by the target size above.
            insampleWidth = bmOptions.outWidth;
            insampleHeight = bmOptions.outHeight;

            // Orientation is decided again from the original size. It always agrees with the
            // earlier choice, since both compare the same width and height.
            if (insampleWidth > insampleHeight) {
            	decodeWidth = DECODE_WIDTH_LANDSCAPE;
            	decodeHeight = DECODE_HEIGHT_LANDSCAPE;
            } else {
            	decodeWidth = DECODE_WIDTH_PORTRAIT;
            	decodeHeight = DECODE_HEIGHT_PORTRAIT;
            }

            // Figure out how much scaling we need
            int inSampleSize = 1;

            // Subsampling is only requested when the original exceeds the decode frame. Each axis
            // gives a rounded ratio, and the smaller of the two is kept, so the less-reduced axis
            // decides. Continuing the 4000 by 2000 example against 900 by 675: height gives
            // round(2.96) = 3 and width gives round(4.44) = 4, so 3 is used.
            if ((insampleHeight > decodeHeight) || (insampleWidth > decodeWidth)) {
                inSampleSize = Math.round((float) insampleHeight / (float) decodeHeight);
                int expectedWidth = Math.round((float) insampleWidth / (float) decodeWidth);

                if (inSampleSize > expectedWidth) {
                    inSampleSize = expectedWidth;
                }
            }

        	// A value of 1 decodes at full size. Larger values make the decoder skip pixels, which
        	// cuts memory before the exact resize.
        	bmOptions.inSampleSize = inSampleSize;

        	Bitmap unscaledPhoto = BitmapFactory.decodeFile(photoPath, bmOptions);

        	// createScaledBitmap produces exactly the target computed earlier, truncating the
        	// float dimensions to ints. Filtering is turned off (false). In the landscape example,
        	// whatever size the decoder produced is resized to 800 by 400.
        	photo = Bitmap.createScaledBitmap(unscaledPhoto, (int) actual_width, (int) actual_height, false);
        }

        return photo;
    }

	/**
	 * Decodes a photo with an integer subsample factor chosen from the view size, with no exact
	 * resize afterwards. The factor is the smaller of the two per-axis floor ratios, so a 3000 by
	 * 2000 photo for a 500 by 500 view gives min(6, 4) = 4. Floor division keeps the factor at or
	 * below each axis's ratio, so this factor alone does not shrink either side below the view.
	 * The method returns null when the file cannot be decoded.
	 */
	public static Bitmap scalePhotoToView(String photoPath, int targetW, int targetH) {
		 Bitmap photo = null;

         // Get bmOption details
         BitmapFactory.Options bmOptions = new BitmapFactory.Options();
         bmOptions.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(photoPath, bmOptions);

         // Get the dimensions of the bitmap
         int photoW = bmOptions.outWidth;
         int photoH = bmOptions.outHeight;

         // Determine how much to scale down the image
         int inSampleSize = 1;

         try {
        	 // The guard passes when either target is positive, so a zero in the other one still
        	 // reaches the division. Integer division by zero then throws ArithmeticException,
        	 // which the empty catch absorbs, leaving inSampleSize at 1 and decoding at full size.
        	 // A result of 0, as for a photo smaller than the view, is treated by the decoder like
        	 // 1.
        	 if ((targetW > 0) || (targetH > 0)) {
        		 inSampleSize = Math.min(photoW / targetW, photoH / targetH);
        	 }
         } catch (Exception e) {
        	 // Nothing to do
         }

         // Decode the image file into a Bitmap sized to fill the view
         bmOptions.inJustDecodeBounds = false;
         bmOptions.inSampleSize = inSampleSize;
         bmOptions.inPurgeable = true;

         // Null when the file cannot be decoded; that value is passed straight back to the caller.
         photo = BitmapFactory.decodeFile(photoPath, bmOptions);

        return photo;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 80 to a new path from StorageUtils and returns that
	 * path. It returns null if no path could be created or if writing threw. When md5Stream is
	 * given, the bytes pass through a DigestOutputStream so the MD5 covers exactly what was
	 * written to the file. The 16-byte raw digest is then appended to md5Stream, and any encoding
	 * of it is left to the caller.
	 */
	public static String compressAndSavePhoto(Bitmap photo, ByteArrayOutputStream md5Stream) {
		String photoPath = StorageUtils.createPhotoFilePath();
		if (photoPath != null) {
			OutputStream os = null;
			MessageDigest md5 = null;

			try {
				os = new BufferedOutputStream(new FileOutputStream(photoPath));
				if (md5Stream != null) {
					md5 = MessageDigest.getInstance("MD5");
					// The digest stream wraps the buffered stream, so each byte updates the MD5 as
					// compress writes it, before it is buffered. The digest is therefore complete
					// as soon as compress returns, regardless of when the buffer reaches the file.
					os = new DigestOutputStream(os, md5);
				}

				// Quality 80 is on the JPEG 0 to 100 scale; the bitmap's own pixels are left
				// unchanged.
				photo.compress(Bitmap.CompressFormat.JPEG, 80, os);
			} catch (Exception e) {
				Log.e("MediaInfo", "Could not save photo to: " + photoPath, e);
				// Clearing the path is how the caller learns the file cannot be used.
				photoPath = null;
			} finally {
				try {
					if (os != null) {
						// Closing the outermost stream flushes the buffered bytes and closes the
						// FileOutputStream underneath. Errors here are ignored and do not clear
						// photoPath.
						os.close();
					}
				} catch (Exception e1) {
					//Nothing to do
				}

				try {
					// md5 is non-null only if getInstance succeeded, so a digest is written only
					// when hashing was set up. digest() also resets the MessageDigest, which is
					// used once here.
					if ((md5Stream != null) && (md5 != null)) {
						md5Stream.write(md5.digest());
					}
				} catch (Exception e2) {
					Log.e("MediaInfo", "Could not get md5. dest: " + photoPath, e2);
				}
			}
		}

		return photoPath;
	}

	/**
	 * Produces a small JPEG thumbnail as bytes for photos and videos. It returns null for other
	 * types, on any failure, or when the encoded result exceeds 25,600 bytes. Photos are decoded
	 * in full and cropped from the centre to 72 by 72, while videos use the platform's micro
	 * thumbnail. Every result is re-encoded at JPEG quality 40.
	 */
	public static byte[] createThumbnail(MediaType mediaType, String sourcePath) {
		byte[] thumbnail = null;
		Bitmap source = null;

		try {
			switch (mediaType) {
				case PHOTO:
			         BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			         bmOptions.inJustDecodeBounds = false;
			         bmOptions.inPurgeable = true;

			         // Decodes at full resolution with no subsampling, so memory use follows the
			         // photo's full size until the crop below.
			         source = BitmapFactory.decodeFile(sourcePath, bmOptions);
					 // OPTIONS_RECYCLE_INPUT makes ThumbnailUtils recycle the full-size bitmap
					 // once the 72 by 72 copy exists. The large bitmap is released at once, and
					 // only the returned thumbnail is used afterwards.
					 source = ThumbnailUtils.extractThumbnail(source, 72, 72, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					 break;

				case VIDEO:
					// MICRO_KIND asks the platform for its smallest frame thumbnail of the video
					// at sourcePath; it returns null when no frame can be extracted.
					source = ThumbnailUtils.createVideoThumbnail(sourcePath, Video.Thumbnails.MICRO_KIND);
					break;

				default:
					break;
			}

			if (source != null) {
				// 1024 is only the initial buffer capacity. The stream grows as needed, and the
				// size limit is enforced after encoding.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				source.compress(Bitmap.CompressFormat.JPEG, 40, baos);
				byte[] thumbnailData = baos.toByteArray();

				// A thumbnail above 25,600 bytes is dropped rather than re-encoded at a lower
				// quality, and the method then returns null just as for unsupported types.
				if (thumbnailData.length <= 25600) {
					thumbnail = thumbnailData;
				} else {
					Log.e("MediaInfo", "Could not create thumbnail for: " + sourcePath + ", type: " + mediaType + " as it's greater than max size");
				}
			}
		} catch (Exception e) {
			Log.e("MediaInfo", "Could not create thumbnail for: " + sourcePath + ", type: " + mediaType, e);
		}

		return thumbnail;
	}

	/**
	 * Flag 0 is Base64.DEFAULT, which wraps output lines at 76 characters and adds a trailing
	 * newline. Whatever decodes this text must accept those line breaks.
	 */
	public static String base64Encode(byte[] message) {
		return Base64.encodeToString(message, 0);
	}

	/**
	 * Decodes with the same DEFAULT flag, which skips the line breaks that base64Encode produces.
	 * Malformed input throws IllegalArgumentException, which is not caught here.
	 */
	public static byte[] base64Decode(String strInB64) {
		return Base64.decode(strInB64, 0);
	}

	/**
	 * Broadcasts a media-scanner request for the file so it is indexed and shows up in gallery
	 * apps. The scan runs asynchronously after this returns. A failure to build or send the
	 * broadcast, such as for a null path, is only logged.
	 */
	public static void addMediaToGallery(String photoPath, Context context) {
		try {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        File f = new File(photoPath);
	        Uri contentUri = Uri.fromFile(f);
	        mediaScanIntent.setData(contentUri);
	        context.sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			Log.e("MediaInfo", "Could not add to Gallery: " + photoPath, e);
		}
	}

	/**
	 * Finishes an upload by reconciling the server's reply with the local records and then posting
	 * the message. Items are paired by position: the i-th server item is matched with the i-th
	 * item of the client message. Both lists must be in the same order, and the client message
	 * must have an item for every server item. Returns true only when postMessage reports success.
	 * Cast, database and handler failures are logged and give false.
	 */
	public static boolean postMediaMessage(MediaUploadParams mup, MediaMessage serverMediaMessage) {
		boolean success = false;

		// These hold the ids of the last item processed and are used only in log messages; before
		// the loop runs they are -1 and the empty string.
		int clientMessageId = -1;
		String serverMessageId = "";
		try {
			MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(mup.getContext());
			MediaMessage clientMediaMessage = mup.getClientMediaMessage();
			List<MediaInfo> mediaInfoList = serverMediaMessage.getMediaInfoList();
			int i = 0;

			for (MediaInfo mediaInfo: mediaInfoList) {
				// The reply must hold server-format items and the upload parameters client-format
				// items. Any other subtype makes a cast throw, which ends in the catch and returns
				// false.
				ServerMediaFileInfo serverMedia = (ServerMediaFileInfo) mediaInfo;
				serverMessageId = serverMedia.getServerId();

				// The counter advances once per server item, so position i on both sides must
				// describe the same file.
				ClientMediaFileInfo clientMedia = (ClientMediaFileInfo) clientMediaMessage.get(i++);
				MediaFileInfoTuple mit = clientMedia.getMediaFileInfo();
				clientMessageId = mit.getClientId();

				// Only types that allow MediaStore entries are handed to the scanner, and only
				// once the server has returned the item.
				if (mit.getType().canAddToMediaStore()) {
					MediaUtils.addMediaToGallery(mit.getAbsoluteFileName(), mup.getContext());
				}

				// The in-memory tuple is updated first, then the database row keyed by client id.
				// The call passes only the ids and the status, so the progress of 100 is set on
				// the tuple object here.
				mit.setServerId(serverMessageId);
				mit.setStatus(MediaStatus.UPLOAD_COMPLETE);
				mit.setProgress(100);
				mitm.updateServerIdAndStatus(clientMessageId, serverMessageId, mit.getStatus());

				// Attaches the local tuple to the server item, so later readers of
				// serverMediaMessage find the local record on it.
				serverMedia.setClientMediaFileInfo(mit);

				ServerMediaThumbnailInfo thumbnailInfo = serverMedia.getThumbnail();
				// The client's locally generated thumbnail bytes replace the server thumbnail
				// contents only when both exist; otherwise the server thumbnail info stays as
				// received.
				if ((thumbnailInfo != null) && clientMedia.isThumbnailPresent()) {
					thumbnailInfo.setThumbnail(clientMedia.getThumbnail());
				}
			}

			// The handler is chosen by the context type carried in the upload parameters.
			// onUploadComplete is called before postMessage, so the handler sees completion even
			// if posting then fails.
			MessagePostHandler messagePostHandler = MessagePostHandlerFactory.getPostHandler(mup.getMessageContextType());
			boolean sendPush = false;
			messagePostHandler.onUploadComplete(mup.getContext(), mup.getParams());
			// The whole server message, now carrying server ids and thumbnails, is serialised to
			// JSON and posted with push disabled through sendPush = false.
			boolean messageSent = messagePostHandler.postMessage(serverMediaMessage.toJSON().toString(), sendPush, mup.getContext(), mup.getParams());
			if (messageSent) {
				success = true;
			} else {
				Log.e("MediaInfo", "Could not post media message. clientId: " + clientMessageId + ", serverId: " + serverMessageId);
			}
		} catch (Exception e) {
			Log.e("MediaInfo", "Could not post media message. clientId: " + clientMessageId + ", serverId: " + serverMessageId, e);
		}

		return success;
	}

	/**
	 * Fills an image view from the first item of a media message. Server-format messages use the
	 * server thumbnail, client-format ones use the locally stored thumbnail, and non-file media
	 * use the placeholder. Whatever happens, including a null message or an exception, the finally
	 * block shows the view and attaches the click listener. It also installs the placeholder if no
	 * thumbnail call finished.
	 */
	public static void setupThumbnail(Context context, ImageView thumbnailView, MediaMessage mm, OnClickListener ocl) {
		boolean oneThumbnailSet = false;

		try {
			if (mm != null) {
				// Thumbnails of file-based messages live in a format-specific item class, so the
				// format check picks the cast. A mismatched item class throws and ends with the
				// placeholder.
				if (mm.isFileBasedMediaType()) {
					if (mm.inServerFormat()) {
						// Only index 0 is used; other items in a multi-item message do not affect
						// the view.
						ServerMediaFileInfo smi = (ServerMediaFileInfo) mm.get(0);
						if (smi != null) {
							ServerMediaThumbnailInfo smti = smi.getThumbnail();
							// A missing thumbnail is passed as null, which the helper turns into
							// the placeholder. The flag is set only after the helper returns
							// without throwing.
							setupThumbnail(context, thumbnailView, (smti != null ? smti.getThumbnail() : null), smi.getMediaType());
							oneThumbnailSet = true;
						}
					} else {
						ClientMediaFileInfo cmi = (ClientMediaFileInfo) mm.get(0);
						if (cmi != null) {
							setupThumbnail(context, thumbnailView, (cmi.isThumbnailPresent() ? cmi.getThumbnail() : null), cmi.getMediaType());
							oneThumbnailSet = true;
						}
					}
				} else {
					// Media without files gets the placeholder through the helper with null bytes,
					// and that counts as set.
					setupThumbnail(context, thumbnailView, null, mm.getMediaType());
					oneThumbnailSet = true;
				}
			}
		} catch (Exception e) {
			Log.e("MediaInfo", "Could not setup thumbail in image view from mm", e);
		} finally {
			// When the flag was never set, the placeholder is tried here. A failure while loading
			// it is swallowed, so the visibility and listener lines still run.
			if (!oneThumbnailSet) {
				try {
					thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listarticle));
				} catch (Exception e) {
					//Nothing to do
				}
			}
			// These run even after an exception, so the view always ends visible with the given
			// listener; a null listener removes any earlier one.
			thumbnailView.setVisibility(View.VISIBLE);
			thumbnailView.setOnClickListener(ocl);
		}
	}

	/**
	 * Decodes the thumbnail bytes into a bitmap and shows it, or shows the placeholder drawable
	 * when no bytes were given.
	 */
	private static void setupThumbnail(Context context, ImageView thumbnailView, byte[] thumbnail, MediaType mediaType) {
		if (thumbnail != null) {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inPurgeable = true;

			// The bytes are decoded whole, with no subsampling. Bytes that do not form an image
			// decode to null, and the view is then left with no image.
			Bitmap bmp = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length, bmOptions);
			thumbnailView.setImageBitmap(bmp);
		} else {
			// Every media type falls back to the same placeholder drawable
			thumbnailView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_listarticle));
		}
	}

	/**
	 * Links a received or echoed media message to the local file records and reports which message
	 * needs attention. It returns null when nothing needs reporting. For non-file media it returns
	 * the message id with a null status. For a file item received from someone else and just
	 * recorded, it returns the message id with the new status. Client-format messages sent by this
	 * user refresh their embedded tuples from the database, while server-format messages get a
	 * record per item, created if absent.
	 */
	public static Pair<Integer, MediaStatus> setupMediaInfoInMessage(MessageExtractor message, boolean sentByMe, MediaFileInfoTableManager mitm) {
		Pair<Integer, MediaStatus> clientIdAndStatus = null;

		try {
			// Non-media messages skip all of this and return null.
			if (message.isMediaMessage()) {
				if (message.isMediaMessageInClientFormat()) {
					// Client-format media arriving from someone else is only logged; no records
					// are touched and null is returned.
					if (sentByMe) {
						// Successfully sent media message
						MediaMessage cmm = message.getClientMediaMessage(false);
						if (cmm != null) {
							if (cmm.isFileBasedMediaType()) {
								List<MediaInfo> mediaInfoList = cmm.getMediaInfoList();

								for (MediaInfo mediaInfo: mediaInfoList) {
									ClientMediaFileInfo clientMedia = (ClientMediaFileInfo) mediaInfo;
									MediaFileInfoTuple mit = clientMedia.getMediaFileInfo();

									// The database row stored under the same client id overrides
									// the embedded tuple's message context, group and id, as well
									// as its mutable content. A missing row is logged and the
									// embedded tuple is kept as it is.
									MediaFileInfoTuple mitFromDb = mitm.get(mit.getClientId());
									if (mitFromDb != null) {
										mit.setMessageDetails(mitFromDb.getMessageContextType(), mitFromDb.getMessageGroupId(), mitFromDb.getMessageId());
										mit.setMutableContent(mitFromDb);
									} else {
										Log.e("MediaInfo", "Mit null. clientId: " + message.getMessageId() + ", type: " + message.getMessageContextType() + ", mitId: " + mit.getClientId());
									}
								}
							} else {
								// Non-file media has no records to set up, so only the message id
								// is reported, with a null status.
								clientIdAndStatus = new Pair<Integer, MediaStatus>(message.getMessageId(), null);
							}
						} else {
							Log.e("MediaInfo", "Cmm null. clientId: " + message.getMessageId() + ", type: " + message.getMessageContextType());
						}
					} else {
						// Received a media message back with client info.
						// Shouldn't be happening.
						Log.e("MediaInfo", "Unsuccessful message which was sent to me. clientId: " + message.getMessageId() + ", type: " + message.getMessageContextType());
					}
				} else {
					// Server-format messages, whether from this user or from others, create
					// records for items not yet stored.
					MediaMessage smm = message.getServerMediaMessage(false);
					if (smm != null) {
						if (smm.isFileBasedMediaType()) {
							List<MediaInfo> mediaInfoList = smm.getMediaInfoList();
							for (MediaInfo mediaInfo: mediaInfoList) {
								ServerMediaFileInfo serverMedia = (ServerMediaFileInfo) mediaInfo;

								// Records are keyed by server id here, so an item already stored,
								// for example one inserted on an earlier call, is reused as is and
								// no new status is reported for it.
								MediaFileInfoTuple mit = mitm.get(serverMedia.getServerId());
								if (mit == null) {
									MediaStatus status;
									String fileName;

									// The server-format echo of this user's own upload is marked
									// UPLOAD_COMPLETE under the server's file name, because
									// sentByMe marks it as this user's upload.
									if (sentByMe) {
										fileName = serverMedia.getFileName();
										status = MediaStatus.UPLOAD_COMPLETE;
									} else {
										String fileExt;
										// A null destPath means no download exists yet, so a
										// database match is the only way to get a path. An
										// existing file of the same type, size and MD5 is reused
										// and marked DOWNLOAD_COMPLETE without any download.
										String destPath = MediaUtils.checkForDuplicateMediaFile(null, serverMedia.getMediaType(), serverMedia.getSize(), serverMedia.getB64MD5(), mitm);
										if (destPath != null) {
											fileName = StorageUtils.extractFileName(destPath);
											status = MediaStatus.DOWNLOAD_COMPLETE;
										} else {
											// Without a duplicate, a fresh local name is generated
											// from the media type and the extension of the
											// server's file name.
											fileExt = StorageUtils.extractFileExtension(serverMedia.getFileName());
											fileName = StorageUtils.getMediaFileName(serverMedia.getMediaType(), fileExt);
											// Items of at most 1024 bytes start as
											// DOWNLOAD_INITIATED and larger ones as
											// TOBE_DOWNLOADED: 1024 bytes gives DOWNLOAD_INITIATED
											// and 1025 gives TOBE_DOWNLOADED.
											status = (serverMedia.getSize() <= 1024)
													? MediaStatus.DOWNLOAD_INITIATED
													: MediaStatus.TOBE_DOWNLOADED;
										}
									}
									// The tuple is built with the server id, so the lookup at the
									// top of the loop finds it on a later call. It also records
									// which message it belongs to.
									mit = new MediaFileInfoTuple(serverMedia.getMediaType(), fileName, status, serverMedia.getServerId());
									mit.setMessageDetails(message.getMessageContextType(), message.getMessageGroupId(), message.getMessageId());

									// Size and MD5 are recorded only for complete files; this is
									// the same pair checkForDuplicateMediaFile searches by.
									if ((status == MediaStatus.UPLOAD_COMPLETE) || (status == MediaStatus.DOWNLOAD_COMPLETE)) {
										mit.setFileInfo(MediaFileInfoTuple.formFileInfo(serverMedia.getSize(), serverMedia.getB64MD5()));
									}

									// Persists the new tuple. The client id check below reads the
									// tuple after insertion.
									mitm.insert(mit);
									// The pair is reported only for items received from others,
									// and only when the inserted tuple has a client id other than
									// -1. With several items, each qualifying insert overwrites
									// the pair, so the last one wins.
									if ((mit.getClientId() != -1) && !sentByMe) {
										clientIdAndStatus = new Pair<Integer, MediaStatus>(message.getMessageId(), status);
									}
								}

								// Both newly inserted and already stored tuples are attached to
								// the server item, so callers find the local record on the
								// message.
								serverMedia.setClientMediaFileInfo(mit);
							}
						} else {
							clientIdAndStatus = new Pair<Integer, MediaStatus>(message.getMessageId(), null);
						}
					} else {
						Log.e("MediaInfo", "Smm null. clientId: " + message.getMessageId() + ", type: " + message.getMessageContextType());
					}
				}
			}
		} catch (Exception e) {
			// After an exception, whatever pair was set before the failure is still returned.
			Log.e("MediaInfo", "Could not setup message. clientId: " + message.getMessageId() + ", type: " + message.getMessageContextType(), e);
		}

		return clientIdAndStatus;
	}

	/**
	 * Looks for an already stored file identical to one being fetched and returns the path to use.
	 * A record with the same size, the same base64 MD5 and the same media type wins if its file
	 * exists with exactly that length. In that case destPath, if given, is deleted and the
	 * existing path is returned. In every other case, including errors, destPath comes back
	 * unchanged, which is null when the caller passed null.
	 */
	public static String checkForDuplicateMediaFile(String destPath, MediaType mediaType, int fileSizeInBytes, String b64MD5, MediaFileInfoTableManager mitm) {
		String finalDestPath = destPath;

		try {
			// Matching uses size plus MD5 rather than the name, so a file is recognised by its
			// content whatever it is called.
			MediaFileInfoTuple mit = mitm.getByFileInfo(fileSizeInBytes, b64MD5);
			if (mit != null) {
				// A content match with a different media type is ignored, and destPath is kept.
				if (mit.getType() == mediaType) {
					finalDestPath = mit.getAbsoluteFileName();
					File destFile = new File(finalDestPath);

					// The existing file is reused only if it is still present and its byte length
					// equals the expected size. For example, an expected 2048 bytes against a
					// 2000-byte file on disk falls back to destPath. The int size is widened to
					// long for the comparison.
					if (destFile.exists() && (destFile.length() == fileSizeInBytes)) {
						// When the duplicate is reused, destPath is deleted, so the caller must
						// not use destPath afterwards.
						if (destPath != null) {
							// Our temp file
							StorageUtils.deleteFile(destPath);
						}
					} else {
						// Fall back to ours
						finalDestPath = destPath;
					}
				}
			}
		} catch (Exception e) {
			Log.e("MediaInfo", "Could not check for duplicate media file: " + destPath, e);
			// Errors restore destPath, so a failed lookup leaves the caller with its own path.
			finalDestPath = destPath;
		}

		return finalDestPath;
	}
}
