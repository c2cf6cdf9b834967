/*
 * Single data access point: SharedPreferences for the tutor id, the batch-tracking switch and UTM
 * data, plus a Gson Retrofit ApiService for org settings, tags, resource posting and YouTube video
 * lookups. It is @Singleton in a @Singleton component, so every injection shares one instance, one
 * prefs handle and one client, all built at construction.
 */
package common.app.shared.data

import android.content.Context
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.YoutubeVideosResponse
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DataManager @Inject constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    /**
     * Retrofit requires base_url to end in a slash.
     */
    val api: ApiService = Retrofit.Builder().baseUrl(context.getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)

    suspend fun fetchVideoDetails(videoId: String) = api.getVideos(
        context.getString(R.string.youtube_base_url) + "youtube/v3/videos", "snippet,contentDetails", videoId
    ).items.firstOrNull()

    fun getTutorId() = prefs.getInt("tutor_id", 0)

    /**
     * Tracking counts as on until it is set otherwise.
     */
    fun isBatchTrackingEnabled() = prefs.getBoolean("batch_tracking_enabled", true)

    /**
     * apply writes to disk later, but getUtm sees the new value at once.
     */
    fun saveUtm(utm: String) = prefs.edit().putString("utm_data", utm).apply()

    fun getUtm() = prefs.getString("utm_data", null)

    interface ApiService {
        @GET("org/settings")
        suspend fun getOrgSettings(
            @Query("orgId") orgId: Int, @Query("orgCode") orgCode: String,
            @Query("timeZone") timeZone: String, @Query("country") country: String
        ): OrgSettingsResponse

        @GET
        suspend fun getVideos(@Url url: String, @Query("part") part: String, @Query("id") id: String): YoutubeVideosResponse

        @GET("tags")
        suspend fun getTags(): ArrayList<NameId>

        @POST("resources")
        suspend fun addResource(@Body resource: Map<String, @JvmSuppressWildcards Any?>): AppSharingData
    }
}
