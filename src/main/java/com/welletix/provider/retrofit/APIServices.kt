/*
 * Sets up networking for the provider app. A single OkHttp configuration carries body logging, a
 * header interceptor and a status-checking network interceptor, and it feeds two Retrofit
 * instances that both expose ApiServiceInterface. Each request passes the logging interceptor
 * first, then the header interceptor, which reads login state, the stored user and the selected
 * language from the application companion when the request is made. Last comes the network
 * interceptor, which can trigger a logout. All wiring happens in the constructor, so both services
 * are usable as soon as an instance exists.
 */
package com.welletix.provider.retrofit

import android.util.Log
import com.google.gson.GsonBuilder
import com.welletix.provider.KneebuProviderApplication.Companion.applicationContext
import com.welletix.provider.KneebuProviderApplication.Companion.getLoggedInUser
import com.welletix.provider.KneebuProviderApplication.Companion.isLogin
import com.welletix.provider.KneebuProviderApplication.Companion.logoutFromApp
import com.welletix.provider.KneebuProviderApplication.Companion.pref
import com.welletix.provider.KneebuProviderApplication.Companion.selectedLang
import com.welletix.provider.retrofit.RequestParameters.Companion.ACCESS_TOKEN
import com.welletix.provider.retrofit.RequestParameters.Companion.BASE_URL
import com.welletix.provider.retrofit.RequestParameters.Companion.GOOGLE_BASE_URL
import com.welletix.provider.retrofit.RequestParameters.Companion.ENGLISH_LANG
import com.welletix.provider.retrofit.RequestParameters.Companion.H_XAPI_KEY
import com.welletix.provider.retrofit.RequestParameters.Companion.ID
import com.welletix.provider.retrofit.RequestParameters.Companion.ITALIAN_LANG
import com.welletix.provider.retrofit.RequestParameters.Companion.LANGUAGE
import com.welletix.provider.retrofit.RequestParameters.Companion.ORIGIN_SOURCE
import com.welletix.provider.retrofit.RequestParameters.Companion.ORIGIN_SOURCE_VALUE
import com.welletix.provider.retrofit.RequestParameters.Companion.SPANISH_LANG
import com.welletix.provider.retrofit.RequestParameters.Companion.SWEDISH_LANG
import com.welletix.provider.retrofit.RequestParameters.Companion.USER_TYPE
import com.welletix.provider.retrofit.RequestParameters.Companion.USER_TYPE_PROVIDER
import com.welletix.provider.retrofit.RequestParameters.Companion.X_API
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds two Retrofit services over one OkHttp configuration: one for the app backend at BASE_URL
 * and one rooted at the place-details host (GOOGLE_BASE_URL).
 */
class APIServices{
    private val service: ApiServiceInterface
    private val googleApiService: ApiServiceInterface
    val apiInterface: ApiServiceInterface @JvmName("apiInterface") get() = service
    val googleInterface: ApiServiceInterface @JvmName("googleInterface") get() = googleApiService

    init {
        val interceptor = HttpLoggingInterceptor()
        // BODY logs request and response lines, headers and bodies. Because this interceptor is
        // added before the header interceptor, it sees each request as the caller built it, and
        // the redactions below mask the token and API-key header values wherever they appear in
        // the log.
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        interceptor.redactHeader(ACCESS_TOKEN)
        interceptor.redactHeader(X_API)

        val backendClientBuilder = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)

        // Limiting the protocol list to HTTP/1.1 stops OkHttp from negotiating HTTP/2 with either
        // host.
        backendClientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1))


        // logging purpose
        backendClientBuilder.addInterceptor(interceptor)
        // Parsed once here. It is null when BASE_URL is not a valid HTTP URL, and then the header
        // interceptor forwards every request untouched.
        val backendHost = BASE_URL.toHttpUrlOrNull()?.host
        // adds the app, auth and language headers to every request sent to the backend
        backendClientBuilder.addInterceptor(object : Interceptor {


            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request()

                // The host match ignores case. Requests to any other host, such as an absolute
                // @GET URL or the place-details service when its host differs, pass through
                // without the API key, token or language headers.
                if (backendHost == null || !original.url.host.equals(backendHost, ignoreCase = true)) {
                    return chain.proceed(original)
                }

                // Maps the stored language code to the header value. For example, "sv" gives
                // SWEDISH_LANG, while "fr" or any other unlisted code falls back to ENGLISH_LANG.
                val lang = when (selectedLang) {
                    "it" -> ITALIAN_LANG
                    "sv" -> SWEDISH_LANG
                    "es" -> SPANISH_LANG
                    else -> ENGLISH_LANG
                }

                lateinit var request: okhttp3.Request

                // There are three header sets: logged in with a token, logged in without one, and
                // logged out. Only the first carries a real token, and only the logged-out set
                // omits the ID header.
                if (isLogin()) {

                    val loggedInUser = getLoggedInUser(pref)

                    if (loggedInUser.access_token != null) {
                        // header() replaces any existing value with the same name, so
                        // caller-supplied values for these headers are overwritten. method() keeps
                        // the original verb and body.
                        request = original.newBuilder()
                                .header(USER_TYPE, USER_TYPE_PROVIDER)
                                .header(X_API, H_XAPI_KEY)
                                .header(ORIGIN_SOURCE, ORIGIN_SOURCE_VALUE)
                                .header(ACCESS_TOKEN, loggedInUser.access_token)
                                .header(ID, loggedInUser.id.toString())
                                .method(original.method, original.body)
                                .header(LANGUAGE, lang)
                                .build()
                    } else {
                        request = original.newBuilder()
                                .header(USER_TYPE, USER_TYPE_PROVIDER)
                                .header(X_API, H_XAPI_KEY)
                                .header(ORIGIN_SOURCE, ORIGIN_SOURCE_VALUE)
                                .header(ACCESS_TOKEN, "")
                                .header(ID, loggedInUser.id.toString())
                                .method(original.method, original.body)
                                .header(LANGUAGE, lang)
                                .build()
                    }
                } else {
                    // With no login, no user record is read, so no ID header is added and the
                    // token header holds a single space.
                    request = original.newBuilder()
                            .header(USER_TYPE, USER_TYPE_PROVIDER)
                            .header(X_API, H_XAPI_KEY)
                            .header(ORIGIN_SOURCE, ORIGIN_SOURCE_VALUE)
                            .header(LANGUAGE, lang)
                            .header(ACCESS_TOKEN, " ")
                            .method(original.method, original.body)
                            .build()
                }
                return chain.proceed(request)
            }
        })

        // logs out of the app when the server answers 401 or 403
        backendClientBuilder.addNetworkInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                // Network interceptors run after the application interceptors, so the headers
                // added above are already present here. They run once for each network exchange,
                // including redirects.
                val request = chain.request().newBuilder().build()
                val response = chain.proceed(request)


                // Only header names are logged, so header values such as the token never reach
                // this log line.
                Log.i("Request Headers", request.headers.names().toString())
                Log.i("Response Body", response.body!!.toString())

                // Every status, including 401 and 403, is returned unchanged. The check's only
                // effect is the logout, which also fires for the place-details client because it
                // is built from the same builder.
                if (response.code == HttpURLConnection.HTTP_OK) {
                    return response
                } else if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    logoutFromApp(applicationContext())
                    return response
                } else if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                    logoutFromApp(applicationContext())
                    return response
                }

                return response


            }
        })

        // Lenient mode lets Gson accept JSON that strict parsing would reject; the same instance
        // backs both converters.
        val gson = GsonBuilder().setLenient().create()

        val backendServiceRoot = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(backendClientBuilder.build())
                .build()

        service = backendServiceRoot.create(ApiServiceInterface::class.java)

        // A second build() call yields a separate OkHttpClient with the same timeouts, protocol
        // and interceptors as the backend client.
        val googleServiceRoot = Retrofit.Builder()
                .baseUrl(GOOGLE_BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(backendClientBuilder.build())
                .build()

        googleApiService = googleServiceRoot.create(ApiServiceInterface::class.java)

    }

    fun getApiInterface(): ApiServiceInterface {
        return this.service
    }

    fun getGoogleInterface(): ApiServiceInterface {
        return this.googleApiService
    }
}
