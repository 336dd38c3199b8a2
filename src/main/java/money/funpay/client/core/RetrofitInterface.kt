package money.funpay.client.core

import io.reactivex.c_2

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
     * show_geom=y is fixed in the path, so every call to this endpoint asks for geometry along
     * with the cities.
     */
    @GET("locations?show_geom=y")
    fun getCities(): c_2<Map<String, ArrayList<Locations>>>

    /**
     * skip is passed through unchanged. getPlace and getPlaceDele query the same endpoint, and
     * getPlaceDele sends no skip.
     */
    @GET("places")
    fun getCategoryInstitutions(@Query("location") location: String,
                                @Query("category") category: String,
                                @Query("skip") skip: Int
    ): c_2<PlacesLocation>

    @GET("place_points")
    fun getPlacePoints(@Query("location") location: String): c_2<List<PlacePoint>>

    @GET("place_points")
    fun getPlacePointsWithMe(@Query("location") location: String, @Query("lat") lat: Double, @Query("lng") lng: Double): c_2<List<PlacePoint>>

    @GET
    fun getToken(@Url url: String): c_2<Token>

    /**
     * The Authorization value is sent exactly as given. Unlike AuthHeaderInterceptor, nothing adds
     * a Bearer prefix.
     */
    @GET
    fun getTokenHeader(@Url url: String, @Header("Authorization") authorization: String): c_2<Token>

    @POST("register_token")
    fun registerTokenBody(@retrofit2.http.Body body: AuthSocialNetwork): c_2<Token>

    @GET("places")
    fun getPlace(@Query("location") location: String, @Query("skip") skip: Int, @Query("q") q: String): c_2<PlacesLocation>

    @GET("places")
    fun getPlaceDele(@Query("location") location: String, @Query("q") q: String): c_2<PlacesLocation>

    @GET("places/{id}")
    fun getDeployPlace(@Path("id") id: Long): c_2<Places>

    @GET("userinfo")
    fun getUserinfo(): c_2<User>

    @GET("transactions")
    fun getTransactions(@Query("skip") skip: Int): c_2<Transaction>

    @DELETE("auth/{sp_code}")
    fun deleteSorial(@Path("sp_code") code: String): c_2<Any>
}
