/*
 * Calls the Parse REST API directly with HttpURLConnection, sending the application id and master
 * key headers on each call, so tests set up data and read back what the app saved without going
 * through the app's own SDK. Every public call funnels through request or file into send, which
 * writes an optional body, reads the reply, and turns any status of 400 or more into an
 * IOException carrying the reply text. wipe clears data and config before each test, and stop and
 * start run shell scripts that take the server down and bring it back.
 */
package net.belviren.boardwalkapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The tests' own calls to the Parse server stand-in (stubs/parse-server), with the master key:
 * the data each test makes, and what the app sent, read back.
 */
public final class TestServer {
    /**
     * Paths below are appended to this as they are, so they must not begin with a slash.
     */
    public static final String URL = "http://127.0.0.1:1337/parse/";
    private static final String APP_ID = "boardwalkapp";
    private static final String MASTER_KEY = "masterKey-local";
    /**
     * Only these classes are purged before each test; objects of any other class a test creates
     * would remain for the next one.
     */
    private static final String[] CLASSES = {"Like", "Page", "Place", "PlaceType", "PageBadge", "PKPass", "AnalyticsEvent"};
    /**
     * Removing these keys makes each test start from the app's built-in defaults.
     */
    private static final String[] CONFIG_KEYS = {"minAppVersionAndroid", "pageFilterDistance", "pageFilterMagnetismMin",
            "significantMoveMinMeters", "significantMoveMinSeconds", "pagesStaleMinutes", "sortSeenAndLikedLast",
            "disableSwipeLeftDelete", "webPassesRootUrl"};

    /** Deletes the app's data classes and the config keys the app reads. */
    public static void wipe() throws Exception {
        // The purge endpoint deletes every object of a class but keeps the class itself.
        for (String className : CLASSES) request("DELETE", "purge/" + className, null);
        JSONObject params = new JSONObject();
        // Each key gets the Delete operation, so one config update removes them all.
        for (String key : CONFIG_KEYS) params.put(key, new JSONObject().put("__op", "Delete"));
        setConfig(params);
    }

    /** Stops the server with its own script, so that the app's calls fail as when the network is down. */
    public static void stop() throws Exception {
        run("stop.sh");
    }

    public static void start() throws Exception {
        run("start.sh");
    }

    private static void run(String script) throws Exception {
        // Script paths are relative to the working directory; inheritIO puts the script's output
        // in the test log, and waitFor blocks until the script exits, with any nonzero exit code
        // raised as an IOException.
        if (new ProcessBuilder("bash", "stubs/parse-server/" + script).inheritIO().start().waitFor() != 0) {
            throw new IOException(script + " failed");
        }
    }

    public static void setConfig(JSONObject params) throws Exception {
        // The config endpoint expects the values under params.
        request("PUT", "config", new JSONObject().put("params", params));
    }

    public static String create(String className, JSONObject fields) throws Exception {
        // Only the new objectId is kept from the reply; tests use it to build pointers.
        return request("POST", "classes/" + className, fields).getString("objectId");
    }

    /** The objects of a class matching a where clause (null for all). */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        // The limit raises Parse's default of 100 results, and more than 1000 matches would be cut
        // off; the where clause is JSON and has to be URL-encoded.
        String query = "?limit=1000" + (where == null ? "" : "&where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"));
        return request("GET", "classes/" + className + query, null).getJSONArray("results");
    }

    public static JSONObject pointer(String className, String objectId) throws JSONException {
        // The REST form of a pointer, as used for the page, place, placeType and user fields.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    public static JSONObject geoPoint(double latitude, double longitude) throws JSONException {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
    }

    /** Uploads bytes as a Parse file and returns the field value that points at it. */
    public static JSONObject file(String name, byte[] data, String contentType) throws Exception {
        // The name is taken from the reply rather than the argument, as the server may store the
        // file under another name.
        JSONObject saved = send("POST", "files/" + name, data, contentType);
        return new JSONObject().put("__type", "File").put("name", saved.getString("name")).put("url", saved.getString("url"));
    }

    public static JSONObject request(String method, String path, JSONObject body) throws Exception {
        // A null body sends no body at all, which is how the GET and DELETE calls go.
        return send(method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static JSONObject send(String method, String path, byte[] body, String contentType) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", APP_ID);
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // getInputStream throws on an error status, so the error stream is read instead; it can be
        // null, which the loop below allows for.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at end of stream or when there is no stream at all.
        for (int n; in != null && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String text = bytes.toString("UTF-8");
        // The reply is read before throwing so that the server's error text lands in the message.
        if (status >= 400) throw new IOException(method + " " + path + ": " + status + " " + text);
        // A successful reply that is not a JSON object throws JSONException.
        return new JSONObject(text);
    }
}
