package com.obletia.measure;

import android.content.Context;

/**
 * The session plus what the profile fetch and the upload need. The server address comes from
 * the preference "ServerUrl" (in the tracer's preferences); without it, this machine is used.
 */
public final class MeasureConfig extends UserSession
{
    private static final String SERVER_URL_KEY = "ServerUrl";
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8780";

    public final String serverUrl;
    /**
     * Period of profile fetches and uploads while no profile gives one, in milliseconds.
     */
    public final long defaultPeriod = 15 * 60 * 1000L;

    public MeasureConfig(final Context context, final String name)
    {
        super(context, name);

        this.serverUrl = prefs.getString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
    }
}
