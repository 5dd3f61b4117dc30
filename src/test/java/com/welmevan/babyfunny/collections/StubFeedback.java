package com.welmevan.babyfunny.collections;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Reads back what the stub server kept of the app's feedback posts (GET feedback).
 */
final class StubFeedback {

    /**
     * The type posted with this feedback text, or null if the server has none.
     */
    static String typeOf(String text) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url) + "api/feedback";
        try (Reader in = new InputStreamReader(new URL(url).openStream(), "UTF-8")) {
            List<Map<String, String>> kept = new Gson().fromJson(in,
                    new TypeToken<List<Map<String, String>>>() { }.getType());
            for (Map<String, String> entry : kept) {
                if (text.equals(entry.get("feedback"))) return entry.get("type");
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
