/*
 * Stand-in for android-async-http's FileAsyncHttpResponseHandler, in the form the app uses: the
 * caller hands in the stream and path to write to, and hears of each chunk through transferred().
 */
package com.loopj.android.http;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

public class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler implements ProgressListener {
    private OutputStream out;
    private File file;

    public FileAsyncHttpResponseHandler() {
    }

    public void setOutputFile(OutputStream out, String path) {
        this.out = out;
        this.file = new File(path);
    }

    public void onSuccess(File file) {
    }

    public void onFailure(Throwable error, File file) {
    }

    public void transferred(int num) {
    }

    @Override
    Runnable handleResponse(HttpResponse response) throws Exception {
        final StatusLine status = response.getStatusLine();
        Throwable failure = null;
        if (status.getStatusCode() >= 300) {
            failure = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        } else if (out == null) {
            failure = new IllegalStateException("no output file");
        } else {
            InputStream in = response.getEntity().getContent();
            byte[] buf = new byte[8192];
            int total = 0;
            try {
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    total += n;
                    transferred(total);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        final Throwable error = failure;
        return new Runnable() {
            public void run() {
                if (error == null) {
                    onSuccess(file);
                } else {
                    onFailure(error, file);
                    onFailure(error);
                }
            }
        };
    }
}
