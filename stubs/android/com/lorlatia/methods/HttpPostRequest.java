// Stand-in for the maker's methods library: a background form POST that hands the reply text back on the main thread.
package com.lorlatia.methods;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostRequest extends AsyncTask<String, Void, String> {

    public interface TaskListener {
        void onFinished(String result);
    }

    private final ProgressDialog loader;
    private final TaskListener listener;

    public HttpPostRequest(ProgressDialog loader, TaskListener listener) {
        this.loader = loader;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (loader != null) loader.show();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            byte[] body = params[1].getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) return "";
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (loader != null && loader.isShowing()) loader.dismiss();
        listener.onFinished(result);
    }
}
