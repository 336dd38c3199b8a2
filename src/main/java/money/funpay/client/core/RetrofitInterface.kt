/*
 * Declares the backend endpoints as Retrofit methods, each returning an RxJava2 Observable that
 * makes its HTTP call when subscribed. Relative paths resolve against the base URL that ApiClient
 * builds the service with. getToken and getTokenHeader instead take a full URL through @Url.
 * Arguments fill query parameters through @Query and path segments through @Path.
 */
package money.funpay.client.core

import io.reactivex.Observable

import money.funpay.client.model.AuthSocialNetwork
import money.funpay.client.model.Locations
import money.funpay.client.model.PlacePoint
import money.funpay.client.model.Places
import money.funpay.client.model.PlacesLocation
import money.funpay.client.model.Token
import money.funpay.client.model.Transaction
import money.funpay.client.model.User

import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface RetrofitInterface {
    /**
     * The query string is fixed in the path, so every call asks for geometry; the response is a
     * map from string keys to lists of locations.
     */
    @GET("locations?show_geom=y")
    fun getCities(): Observable<Map<String, ArrayList<Locations>>>

    /**
     * skip is passed through unchanged. getPlace and searchPlaces query the same endpoint, and
     * searchPlaces sends no skip.
     */
    @GET("places")
    fun getCategoryInstitutions(@Query("location") location: String,
                                @Query("category") category: String,
                                @Query("skip") skip: Int
    ): Observable<PlacesLocation>

    @GET("place_points")
    fun getPlacePoints(@Query("location") location: String): Observable<List<PlacePoint>>

    /**
     * Same endpoint as getPlacePoints, with the caller's coordinates added as lat and lng.
     */
    @GET("place_points")
    fun getPlacePointsWithMe(@Query("location") location: String, @Query("lat") lat: Double, @Query("lng") lng: Double): Observable<List<PlacePoint>>

    @GET
    fun getToken(@Url url: String): Observable<Token>

    /**
     * The caller supplies the whole Authorization value.
     */
    @GET
    fun getTokenHeader(@Url url: String, @Header("Authorization") authorization: String): Observable<Token>

    /**
     * Gson serializes the body from AuthSocialNetwork's field names, so the JSON keys are token,
     * sn and ext_key.
     */
    @POST("register_token")
    fun registerTokenBody(@retrofit2.http.Body body: AuthSocialNetwork): Observable<Token>

    @GET("places")
    fun getPlace(@Query("location") location: String, @Query("skip") skip: Int, @Query("q") q: String): Observable<PlacesLocation>

    @GET("places")
    fun searchPlaces(@Query("location") location: String, @Query("q") q: String): Observable<PlacesLocation>

    /**
     * The id fills the path segment; for example, 42 requests places/42.
     */
    @GET("places/{id}")
    fun getPlaceDetails(@Path("id") id: Long): Observable<Places>

    @GET("userinfo")
    fun getUserinfo(): Observable<User>

    /**
     * Returns a single Transaction object per page, not a list.
     */
    @GET("transactions")
    fun getTransactions(@Query("skip") skip: Int): Observable<Transaction>

    @DELETE("auth/{sp_code}")
    fun deleteSocial(@Path("sp_code") code: String): Observable<Any>
}
