package com.welmevan.babyfunny.collections.network;

import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.model.Collection;
import com.welmevan.babyfunny.collections.model.MoreApp;
import com.welmevan.babyfunny.collections.model.Ringtone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The server's lists, fetched on the calling thread. A failure is logged and gives an empty
 * list, never null.
 */
public class RingtoneRepository {
    private static volatile List<Collection> collections = new ArrayList<>();

    /**
     * Fetches the collections again; a non-empty answer replaces the cached ones.
     */
    public static List<Collection> refreshCollections() {
        List<Collection> fetched = fetch(() -> service().getCollections());
        if (!fetched.isEmpty()) collections = fetched;
        return fetched;
    }

    /**
     * The cached collections, fetched first when none are cached.
     */
    public static List<Collection> getCollections() {
        if (collections.isEmpty()) refreshCollections();
        return new ArrayList<>(collections);
    }

    public static List<Ringtone> getTopRingtones() {
        return fetch(() -> service().getTopRingtones());
    }

    public static List<Ringtone> getPopularRingtones() {
        return fetch(() -> service().getPopularRingtones());
    }

    public static List<MoreApp> getMoreApps() {
        return fetch(() -> service().getMoreApps());
    }

    public static List<Ringtone> getCollectionRingtones(String collectionId) {
        return fetch(() -> service().getCollectionRingtones(collectionId));
    }

    public static List<Ringtone> searchRingtones(String query) {
        return fetch(() -> service().search(query));
    }

    /**
     * The server's keywords for the app's language.
     */
    public static List<String> getKeywords() {
        return fetch(() -> service().getKeywords(ApiClient.language));
    }

    /**
     * At most count suggestions; names starting with "#" are collections (id = collection id).
     */
    public static List<Ringtone> getSuggestions(String query, int count) {
        return fetch(() -> service().getSuggestions(query, count));
    }

    public static void postFeedback(String feedback, String platform, String type) {
        try {
            execute(service().postFeedback(feedback, platform, type), false);
        } catch (Exception e) {
            CommonUtils.logError(e, "postFeedback");
        }
    }

    /**
     * Sends a request whose answer is not needed: on this thread, or queued when async.
     */
    public static void execute(Call<?> call, boolean async) {
        try {
            if (async) enqueue(call);
            else call.execute();
        } catch (Exception e) {
            CommonUtils.logError(e, "execute");
        }
    }

    private static <T> void enqueue(Call<T> call) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                CommonUtils.logError(t, "execute");
            }
        });
    }

    private static RingtoneService service() {
        return ApiClient.getInstance().getService();
    }

    private static <T> List<T> fetch(Callable<Call<List<T>>> request) {
        try {
            Response<List<T>> response = request.call().execute();
            if (response.isSuccessful() && response.body() != null) return response.body();
            CommonUtils.logError(new Exception("HTTP " + response.code()), response.raw().request().url().toString());
        } catch (Exception e) {
            CommonUtils.logError(e, RingtoneRepository.class.getSimpleName());
        }
        return new ArrayList<>();
    }
}
