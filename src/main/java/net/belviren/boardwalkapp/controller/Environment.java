package net.belviren.boardwalkapp.controller;

import android.content.Context;
import android.content.SharedPreferences;

import net.belviren.boardwalkapp.R;

public class Environment {
    private static SharedPreferences getPreferences(Context context) {
        // Private preferences can override the app id and the server URL; the resource string is
        // used when the key is absent.
        return context.getSharedPreferences("Environment", Context.MODE_PRIVATE);
    }

    public static String getParseAppId(Context context) {
        return getPreferences(context).getString("parse_app_id", context.getString(R.string.parse_app_id));
    }

    public static String getParseServerUrl(Context context) {
        return getPreferences(context).getString("parse_server_url", context.getString(R.string.parse_server_url));
    }
}
