package com.obletia.measure;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The terminal's identity and the user data that go into every report header, kept in the
 * tracer's preferences. commit() saves them; a new terminal id is made once per install.
 */
public class UserSession
{
    final SharedPreferences prefs;
    public String terminalId;
    public String userData;

    public UserSession(final Context context, final String name)
    {
        super();

        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.terminalId = prefs.getString("TerminalId", null);
        this.userData = prefs.getString("UserData", null);
        if(this.terminalId == null)
        {
            this.terminalId = UUID.randomUUID().toString();
            commit();
        }
    }

    public final void commit()
    {
        prefs.edit().putString("TerminalId", terminalId).putString("UserData", userData).apply();
    }
}
