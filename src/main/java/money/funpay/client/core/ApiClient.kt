/*
 * Builds Retrofit service instances for the backend API. They run on OkHttp, parse JSON with Gson
 * and return RxJava2 Observables. Each createApi* method first stores a new OkHttpClient in the
 * shared client field and then calls createRetrofit(), which reads that field and the current
 * baseUrl; the two steps must run in that order. createApi() adds an interceptor that puts the
 * device language and a bearer token on every request, while createApiWithoutInterceptor() sends
 * requests unchanged.
 */
package money.funpay.client.core

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import money.funpay.client.FunPayApp

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

object ApiClient {
    // Client used by the next createRetrofit() call; replaced by each createApi* call
    private var client: OkHttpClient? = null
    // The backend's address. A run or test sets it to a stand-in on this machine, and the web
    // login then loads its pages from there too
    var serverUrl: String? = null
    /**
     * Read on each access, so setting serverUrl affects only services created afterwards; a
     * service already built keeps the base URL it was built with.
     */
    val baseUrl get() = serverUrl ?: "https://service.example/client/api/v2/"
    /**
     * Shares the serverUrl override with baseUrl but falls back to a different default host.
     */
    val webLoginUrl get() = serverUrl ?: "https://app-host.example/client/api/v2/"

    fun createApi(): RetrofitInterface {
        // A connection attempt gives up after 15 seconds; a write or a read may each take up to 60
        // seconds.
        client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(AuthHeaderInterceptor())
                .build()
        return createRetrofit().create(RetrofitInterface::class.java)
    }

    private fun createRetrofit(): Retrofit {
        val builder = Retrofit.Builder()
        return builder.baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client!!).build()
    }

    fun createApiWithoutInterceptor(): RetrofitInterface {
        client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        return createRetrofit().create(RetrofitInterface::class.java)
    }

    private class AuthHeaderInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // The token is read again for every request rather than captured when the client is
            // built.
            val token = FunPayApp().getToken()
            // header() replaces any X-Locale or Authorization value already on the request, so on
            // this client an Authorization passed per call, as getTokenHeader does, is overwritten
            // with "Bearer " plus the token.
            val original = chain.request()

            // Request customization: add request headers
            val request = original.newBuilder()
                    .header("X-Locale", Locale.getDefault().language)
                    .header("Authorization", "Bearer ${token}")
                    .build()
            return chain.proceed(request)
        }
    }
}
