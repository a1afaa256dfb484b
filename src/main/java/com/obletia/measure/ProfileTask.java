/*
 * Fetches the measurement profile for this terminal over HTTP on a background thread started by
 * the constructor, then reports back through onLoaded or onFailed on the creating thread's Looper.
 * A subclass supplies the two callbacks; making an instance is the whole call, and each instance
 * does one fetch.
 */
package com.obletia.measure;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One fetch of the measurement profile: GET {serverUrl}/profile?terminal={terminalId} on its own
 * thread. A 200 answer hands its PROFILE_ID and body to onLoaded, anything else calls onFailed;
 * both run on the thread that made the task.
 */
public abstract class ProfileTask
{
    public ProfileTask(final MeasureConfig config, final ProfileLoader loader)
    {
        super();

        // Captured before the thread starts, so the result is posted back to the thread that made
        // the task; that thread needs a Looper.
        final Handler handler = new Handler(Looper.myLooper());
        new Thread()
        {
            @Override public final void run()
            {
                String id = null, json = null;
                try
                {
                    final URL url = new URL(config.serverUrl + "/profile?terminal="
                        + URLEncoder.encode(config.terminalId, "UTF-8"));
                    final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    // Connecting and reading each give up after 15 seconds, which ends in onFailed
                    // through the catch.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    try
                    {
                        // Any status other than 200 leaves json null, so the task fails without
                        // reading the body.
                        if(connection.getResponseCode() == 200)
                        {
                            json = readAll(connection.getInputStream());
                            // A body that is not a JSON object throws here and the catch clears
                            // json, so onLoaded only sees parseable text; a missing PROFILE_ID
                            // gives an empty id.
                            id = new JSONObject(json).optString("PROFILE_ID");
                        }
                    }
                    finally
                    {
                        connection.disconnect();
                    }
                }
                catch(final Exception ex)
                {
                    json = null;
                }

                // Final copies for the posted Runnable, which can only capture effectively final
                // locals.
                final String profileId = id, profileJson = json;
                handler.post(new Runnable()
                {
                    @Override public final void run()
                    {
                        if(profileJson != null)
                            onLoaded(profileId, profileJson);
                        else
                            onFailed();
                    }
                });
            }
        }.start();
    }

    private static String readAll(final InputStream in) throws java.io.IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try
        {
            // Reads 4096-byte chunks until read stops returning a positive count, then decodes the
            // whole body as UTF-8.
            for(int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        return out.toString("UTF-8");
    }

    abstract void onLoaded(String id, String json);

    abstract void onFailed();
}
