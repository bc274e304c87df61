package net.belviren.boardwalkapp.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import net.belviren.boardwalkapp.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Runs the default handling first, then page loading; invalid JSON is ignored.
        super.onPushReceive(context, intent);
        try {
            handlePushData(context, intent);
        } catch (JSONException e) {
            return;
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        try {
            handlePushData(context, intent);

            // Launch the main activity from the application context
            Intent launchIntent = new Intent(BoardwalkApplication.getInstance(), MainActivity.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BoardwalkApplication.getInstance().startActivity(launchIntent);
        } catch (JSONException e) {
            Log.d("BW", "Unexpected JSONException when receiving push data: " + e.getMessage());
        }
    }

    /**
     * Invokes page loading depending on the push data.
     * @param context receiver context
     * @param intent intent with JSON extra
     * @throws JSONException if the push data is not valid JSON
     */
    private void handlePushData(Context context, Intent intent) throws JSONException {
        // Throws JSONException when the extra is missing or is not valid JSON.
        JSONObject pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
        // "p" holds the page object id; when it is absent no page is loaded.
        String pageObjectId = pushData.optString("p", null);
        String alert = pushData.optString("alert", null);

        if (pageObjectId != null) {
            // We are receiving a page push.
            PageManager.loadPage(pageObjectId, alert);
        }
    }
}
