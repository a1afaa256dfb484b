/*
 * Uploads a batch of stored reports to the server's upload path on a background thread started by
 * the constructor, and reports the outcome through onSent or onFailed on the creating thread's
 * Looper. The request body is built before the thread starts, so the batch list is read only on
 * the calling thread.
 */
package com.obletia.measure;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * One upload of a batch of stored reports: POST {serverUrl}/upload with a JSON array of the
 * records' reports, on its own thread. A 2xx answer calls onSent, anything else onFailed; both
 * run on the thread that made the task.
 */
public abstract class ProfileTimer
{
    public ProfileTimer(final MeasureConfig config, final ArrayList<MeasureRecord> batch)
    {
        super();

        final StringBuilder body = new StringBuilder("[");
        for(MeasureRecord record : batch)
            body.append(body.length() > 1 ? "," : "").append(record.json);
        body.append("]");

        final Handler handler = new Handler(Looper.myLooper());
        new Thread()
        {
            @Override public final void run()
            {
                boolean sent = false;
                try
                {
                    final HttpURLConnection connection =
                        (HttpURLConnection)new URL(config.serverUrl + "/upload").openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // Output must be enabled before getOutputStream, and the method set before the
                    // connection opens.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    try
                    {
                        final OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                        // Reading the status sends the request and waits for the answer; only 200
                        // through 299 count as sent, so a 3xx or 4xx reply leads to onFailed.
                        final int code = connection.getResponseCode();
                        sent = (code >= 200) && (code < 300);
                    }
                    finally
                    {
                        connection.disconnect();
                    }
                }
                catch(final Exception ex)
                {
                    // Timeouts, refused connections and write errors all end here and report
                    // failure.
                    sent = false;
                }

                final boolean ok = sent;
                handler.post(new Runnable()
                {
                    @Override public final void run()
                    {
                        if(ok)
                            onSent();
                        else
                            onFailed();
                    }
                });
            }
        }.start();
    }

    abstract void onSent();

    abstract void onFailed();
}
