package com.zalrebex.replyall.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple.MediaStatus;
import com.zalrebex.media.ui.LocationCaptureActivity;
import com.zalrebex.media.ui.PhotoPreviewActivity;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.privatechat.api.APIResponseListener;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.ui.ChatActivity;
import com.zalrebex.replyall.Backend;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.SignUp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Media in a private chat. The other member of the room is a second client of the stand-in,
 * played here over HTTP; storage and GPS are the device's, set up through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaChatTest {

    private MessageService service;
    private String roomId;

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void photoGoesUpAndPhotoComesDownToTheReceiversStorageEqual() throws Exception {
        ChatActivity chat = chatWith("7700900801", "447700900802");
        String prepared = pickAndSendPhoto(chat, jpeg(Color.RED, 640));
        JSONObject sent = new JSONObject(waitForMessage("447700900802", 1).getString("text"));
        byte[] up = fetch(sent.getJSONArray("info").getJSONObject(0).getString("url"), null);
        assertArrayEquals(Files.readAllBytes(new File(prepared).toPath()), up);

        byte[] theirs = jpeg(Color.BLUE, 320);
        String serverId = sendPhotoAs("447700900802", theirs);
        ChatActivity reopened = SignUp.open(new Intent(chat, ChatActivity.class).putExtra("group_id", roomId));
        ListView list = reopened.findViewById(R.id.private_chat_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).findViewById(R.id.bt_media_action_right).performClick();
        MediaFileInfoTableManager media = new MediaFileInfoTableManager(reopened);
        waitFor(() -> media.get(serverId).getStatus() == MediaStatus.DOWNLOAD_COMPLETE);
        assertArrayEquals(theirs, Files.readAllBytes(new File(media.get(serverId).getAbsoluteFileName()).toPath()));
    }

    @Test
    public void audioOverItsSizeLimitIsRefusedWithItsError() throws Exception {
        ChatActivity chat = chatWith("7700900803", "447700900804");
        File audio = new File(chat.getCacheDir(), "long.mp3");
        RandomAccessFile big = new RandomAccessFile(audio, "rw");
        big.setLength(15 * 1024 * 1024 + 1);
        big.close();

        shadowOf(chat).callOnActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        waitFor(() -> ShadowToast.getLatestToast() != null);

        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("The Audio is too large to send. It must be smaller than 15 MB.", text.getText().toString());
        assertEquals(0, new JSONArray(new String(fetch(roomId + "/messages", "447700900804"), "UTF-8")).length());
    }

    @Test
    public void locationMessageCarriesTheCoordinatesGiven() throws Exception {
        ChatActivity chat = chatWith("7700900805", "447700900806");
        LocationManager gps = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationCaptureActivity capture = SignUp.open(new Intent(chat, LocationCaptureActivity.class));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5007);
        here.setLongitude(-0.1246);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(here);
        waitFor(() -> capture.isFinishing());
        shadowOf(chat).callOnActivityResult(12, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        JSONObject location = new JSONObject(waitForMessage("447700900806", 1).getString("text"))
                .getJSONArray("info").getJSONObject(0);
        assertEquals("LOCATION", location.getString("type"));
        assertEquals(51.5007, location.getDouble("lat"), 0);
        assertEquals(-0.1246, location.getDouble("long"), 0);
    }

    /** Signs up, opens a one-to-one room with another user of the stand-in and its chat screen. */
    private ChatActivity chatWith(String myNumber, String other) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SignUp.signUp("44", myNumber);
        fetch(Backend.server.url() + "/api?method=client.register&phone=" + other, null);
        fetch(Backend.server.url() + "/api?method=client.verify&phone=" + other + "&code="
                + Backend.server.accounts.byPhone(other).code, null);
        Application app = RuntimeEnvironment.getApplication();
        PrivateAPI api = new PrivateAPI(app);
        api.addObservers(new APIResponseListener() {
            public void onSuccess(Map<String, Object> data) {
                roomId = (String) data.get("success");
            }
            public void onStart() {
            }
            public void onFinish() {
            }
            public void onError(Map<String, Object> error) {
            }
            public void onConnectionFailure() {
            }
        });
        api.addRoom("", other, "44" + myNumber, "");
        waitFor(() -> roomId != null);
        return SignUp.open(new Intent(app, ChatActivity.class).putExtra("group_id", roomId));
    }

    /**
     * Picks the photo from the gallery through the attachment popup, sends it from the preview
     * screen and gives the path of the photo the preview prepared.
     */
    private static String pickAndSendPhoto(ChatActivity chat, byte[] photo) throws Exception {
        File picked = new File(chat.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), photo);
        chat.findViewById(R.id.img_attachment).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.attachment_galleryPic).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Intent previewIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        PhotoPreviewActivity preview = SignUp.open(previewIntent);
        Backend.waitFor(() -> preview.findViewById(R.id.sendPhotoBtn).isEnabled());
        preview.findViewById(R.id.sendPhotoBtn).performClick();
        Backend.waitFor(() -> preview.isFinishing());
        shadowOf(chat).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        return shadowOf(preview).getResultIntent().getStringExtra("com.zalrebex.media.PHOTO_PATH");
    }

    /** Waits, running the services the app starts, as Android would, one instance each. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        Backend.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (MessageService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (service == null) {
                        service = Robolectric.buildService(MessageService.class, intent).create().get();
                    }
                    service.onStartCommand(intent, 0, 1);
                }
            }
            return condition.call();
        });
    }

    /** The room's messages as the other member reads them, once there are that many. */
    private JSONObject waitForMessage(String phone, int count) throws Exception {
        JSONArray[] messages = new JSONArray[1];
        waitFor(() -> (messages[0] = new JSONArray(new String(fetch(roomId + "/messages", phone), "UTF-8"))).length() == count);
        return messages[0].getJSONObject(count - 1);
    }

    private static byte[] jpeg(int color, int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The other member's client uploads a photo and posts its message; gives the file's id. */
    private String sendPhotoAs(String phone, byte[] photo) throws Exception {
        MultipartEntity form = new MultipartEntity();
        form.addPart("method", new StringBody("media.upload"));
        form.addPart("token", new StringBody(Backend.server.accounts.byPhone(phone).token));
        form.addPart("msgType", new StringBody("ROOM"));
        form.addPart("roomId", new StringBody(roomId.substring(roomId.lastIndexOf('/') + 1)));
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(photo));
        form.addPart("data", new StringBody("{\"totalFiles\":1,\"fileInfo\":[{\"type\":\"PHOTO\",\"md5\":\"" + md5
                + "\",\"size\":" + photo.length + "}]}"));
        form.addPart("file0", new ByteArrayBody(photo, "theirs.jpg"));
        String message = new String(post(Backend.server.url() + "/media", form, null), "UTF-8");
        post(roomId + "/messages", new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("text", message),
                new BasicNameValuePair("type", "media")), "UTF-8"), phone);
        return new JSONObject(message).getJSONArray("info").getJSONObject(0).getString("id");
    }

    private static byte[] fetch(String url, String phone) throws Exception {
        return post(url, null, phone);
    }

    /** A request of the other client: GET, or POST of the body; as that user when a phone is given. */
    private static byte[] post(String url, HttpEntity body, String phone) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (phone != null) {
            c.setRequestProperty("Authorization", "Gupshup " + phone + ":" + Backend.server.accounts.byPhone(phone).token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.getContentType().getValue());
            body.writeTo(c.getOutputStream());
        }
        InputStream in = c.getInputStream();
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }
}
