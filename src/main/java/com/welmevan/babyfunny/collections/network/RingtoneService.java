/*
 * Declares the server's endpoints as Retrofit calls: eight GETs that answer with lists (ringtones,
 * collections, apps or keywords) and two form POSTs whose answer is kept as a raw body. Each
 * method only builds a Call and sends nothing; RingtoneRepository runs the list calls on the
 * calling thread and passes postFeedback to its execute.
 */
package com.welmevan.babyfunny.collections.network;

import com.welmevan.babyfunny.collections.model.Collection;
import com.welmevan.babyfunny.collections.model.MoreApp;
import com.welmevan.babyfunny.collections.model.Ringtone;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The server's API, relative to ApiClient.baseUrl.
 */
public interface RingtoneService {
    @GET("ringtones/top")
    Call<List<Ringtone>> getTopRingtones();

    @GET("ringtones/popular")
    Call<List<Ringtone>> getPopularRingtones();

    @GET("collections")
    Call<List<Collection>> getCollections();

    /**
     * The collection id replaces {id} in the path, e.g. collections/12/ringtones for "12".
     */
    @GET("collections/{id}/ringtones")
    Call<List<Ringtone>> getCollectionRingtones(@Path("id") String collectionId);

    @GET("moreapps")
    Call<List<MoreApp>> getMoreApps();

    /**
     * Both go into the query string, e.g. suggestions?q=bab&count=5.
     */
    @GET("suggestions")
    Call<List<Ringtone>> getSuggestions(@Query("q") String query, @Query("count") int count);

    @GET("keywords")
    Call<List<String>> getKeywords(@Query("lang") String language);

    @GET("search")
    Call<List<Ringtone>> search(@Query("q") String query);

    @FormUrlEncoded
    @POST("feedback")
    Call<ResponseBody> postFeedback(@Field("feedback") String feedback, @Field("platform") String platform,
                                    @Field("type") String type);

    /**
     * Reports a download (or a set as ringtone, alarm...: typeKey), which raises its count.
     */
    @FormUrlEncoded
    @POST("ringtones/{id}/download")
    Call<ResponseBody> download(@Path("id") String id, @Field("type") String typeKey);
}
