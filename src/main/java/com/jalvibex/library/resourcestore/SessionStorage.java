/*
 * Keeps each session's data under files/jalvibex/sessions/<index>, while the index lives in
 * ResourceStore so it survives restarts. nextSession advances the index and writes a fresh uuid
 * file. append adds one JSON line {"kind","item"} to data.jsonl, and readSession groups those
 * lines back by kind. The methods that touch session files are synchronized, so appends, reads and
 * deletes on one instance never interleave. I/O and JSON errors are logged and swallowed, so
 * callers get partial or empty results rather than exceptions.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

/**
 * Each session's recorded data on disk: one folder a session, holding its UUID, a JSON line per
 * recorded item and the report's screenshot.
 */
public class SessionStorage {
    private static final String TAG = "SessionStorage";
    private final File root;
    private final ResourceStore store;

    public SessionStorage(Context context, ResourceStore store) {
        this.root = new File(context.getFilesDir(), "jalvibex/sessions");
        this.store = store;
    }

    public int getCurrentSessionIndex() {
        return store.getSessionIndex();
    }

    /**
     * Moves on to a new session with a UUID of its own.
     */
    public synchronized void nextSession() {
        // For example, a stored index of 4 becomes session 5, whose folder is sessions/5.
        int index = getCurrentSessionIndex() + 1;
        store.setSessionIndex(index);
        // Writing with append false replaces any uuid the folder held.
        write(new File(dir(index), "uuid"), UUID.randomUUID().toString(), false);
    }

    /**
     * The session's UUID. A session whose folder was removed while it went on recording (after a
     * send) gets a new one here.
     */
    public synchronized String getSessionUuid(int index) {
        File file = new File(dir(index), "uuid");
        if (!file.exists()) {
            write(file, UUID.randomUUID().toString(), false);
        }

        // trim removes the newline that read adds after every line.
        return read(file).trim();
    }

    public synchronized void append(int index, String kind, JSONObject item) {
        try {
            // JSONObject's toString writes one line and escapes newlines inside strings, so each
            // item takes exactly one line of the file.
            write(new File(dir(index), "data.jsonl"), new JSONObject().put("kind", kind).put("item", item) + "\n", true);
        } catch (JSONException e) {
            JalvibexLogger.error(TAG, "Failed to store an item", e);
        }
    }

    /**
     * The session's data as {"uuid", and an array for each kind recorded}.
     */
    public synchronized JSONObject readSession(int index) {
        JSONObject session = new JSONObject();
        try {
            // getSessionUuid writes a uuid file when there is none. Reading a removed session
            // therefore recreates its folder with a new uuid.
            session.put("index", index).put("uuid", getSessionUuid(index));
            // read rejoins lines with '\n', so this split gives them back. A missing file gives
            // "", and the result then holds only index and uuid.
            for (String line : read(new File(dir(index), "data.jsonl")).split("\n")) {
                if (!line.isEmpty()) {
                    JSONObject entry = new JSONObject(line);
                    String kind = entry.getString("kind");
                    // For example, lines of kinds "network", "network", "log" give "network" an
                    // array of two items and "log" an array of one.
                    if (!session.has(kind)) {
                        session.put(kind, new JSONArray());
                    }

                    session.getJSONArray(kind).put(entry.get("item"));
                }
            }
        } catch (JSONException e) {
            // A malformed line ends the loop. Items before it stay in the returned object, and
            // later ones are lost.
            JalvibexLogger.error(TAG, "Failed to read session " + index, e);
        }

        return session;
    }

    public synchronized void removeSession(int index) {
        delete(dir(index));
    }

    public synchronized void clear() {
        delete(root);
    }

    public String getVideoCaption(long timestamp, int sessionId) {
        // For example, session 3 at timestamp 1000 gives "3_1000".
        return sessionId + "_" + timestamp;
    }

    public File getScreenshotFile(int index) {
        return new File(dir(index), "screenshot.png");
    }

    public synchronized void saveScreenshot(Bitmap screenshot) {
        // Always the current session's folder. mkdirs is needed because nothing may have been
        // written to that folder yet.
        File file = getScreenshotFile(getCurrentSessionIndex());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            JalvibexLogger.error(TAG, "Failed to save the screenshot", e);
        }
    }

    private File dir(int index) {
        return new File(root, String.valueOf(index));
    }

    private static void write(File file, String text, boolean append) {
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, append)) {
            out.write(text);
        } catch (IOException e) {
            JalvibexLogger.error(TAG, "Failed to write " + file, e);
        }
    }

    /**
     * Reads line by line and ends every line with '\n', even when the file's last line had none. A
     * missing file gives an empty string.
     */
    static String read(File file) {
        StringBuilder text = new StringBuilder();
        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                JalvibexLogger.error(TAG, "Failed to read " + file, e);
            }
        }

        return text.toString();
    }

    /**
     * Depth-first: children go before their folder, because File.delete fails on a non-empty
     * directory. listFiles returns null for a plain file or a missing path, which ends the
     * recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }

        file.delete();
    }
}
