package com.fenlerel.msdict.license;

import android.content.Context;

import com.fenlerel.config.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a licence key with the device serial and the product to the licence server, either to
 * activate the key or to verify an activated one, and hands the server's result code to a
 * {@link ResultListener}. The server's address is the app's setting "licence_server_url", read
 * through {@link AppConfig}.
 */
public class ActivationThread extends Thread {

    /**
     * Applies to both the connect and each read, so one request can take longer than 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Context context;
    private final ResultListener listener;
    private final String key;
    private final String previousSerial;
    private final String serial;
    private final int productId;
    private final int platformId;
    private final boolean verify;

    /**
     * @param previousSerial the serial the key was activated with when the device serial has
     *                       changed since, else null
     * @param serial         the device serial now
     * @param verify         true to verify a key activated before, false to activate a new one
     */
    public ActivationThread(Context context, ResultListener listener, String key,
                            String previousSerial, String serial, int productId, int platformId,
                            boolean verify) {
        // The application context keeps the thread from holding on to an activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.key = key;
        this.previousSerial = previousSerial;
        this.serial = serial;
        this.productId = productId;
        this.platformId = platformId;
        this.verify = verify;
    }

    @Override
    public void run() {
        int rc;
        try {
            // Catching Throwable means the listener always gets exactly one call, on this thread:
            // onResult or onError.
            rc = request();
        } catch (Throwable t) {
            listener.onError(t);
            return;
        }
        listener.onResult(rc);
    }

    private int request() throws IOException {
        StringBuilder form = new StringBuilder();
        appendField(form, "mode", verify ? "verify" : "activate");
        appendField(form, "key", key);
        appendField(form, "serial", serial);
        // Sent only when the serial has changed since activation, so the server can match the old
        // activation.
        if (previousSerial != null) {
            appendField(form, "previous", previousSerial);
        }
        appendField(form, "product", Integer.toString(productId));
        appendField(form, "platform", Integer.toString(platformId));
        appendField(form, "package", context.getPackageName());
        // The body is encoded once, so its byte count matches the fixed length declared below.
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getString("licence_server_url"))
                .openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
            // Any status other than 200 becomes an IOException and reaches the listener through
            // onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Licence server answered " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"));
            try {
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("Empty answer from the licence server");
                }
                // Only the first line counts; a non-number throws NumberFormatException, which
                // run() also reports through onError.
                return Integer.parseInt(line.trim());
            } finally {
                reader.close();
            }
        } finally {
            // Runs on every path, including failed writes and bad answers.
            connection.disconnect();
        }
    }

    private static void appendField(StringBuilder form, String name, String value)
            throws IOException {
        // Fields are joined with '&'; the first one has no separator.
        if (form.length() > 0) {
            form.append('&');
        }
        // A null value is sent as an empty field, never left out.
        form.append(name).append('=').append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
    }
}
