/*
 * Builds one shared Retrofit client for AdApiService and hands it out through getInstance. The
 * constructor sets Gson date parsing, limits TLS to versions 1.0 to 1.2 with four ECDHE AES-GCM
 * suites, and chains two OkHttp interceptors: logging first, then one that adds an apk-version
 * header to every request. The logging setup reads AdApplication.instance, so that must be set
 * before the first getInstance call.
 */
package com.solravo.ad.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import com.solravo.ad.AdApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private String tag = ApiClient.class.getSimpleName();

    private static ApiClient instance;

    private AdApiService apiService;

    private ApiClient(){

        // Response dates are parsed with millisecond precision and a literal Z suffix.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);

        ConnectionSpec cs = specBuilder.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Interceptors run in the order added, so the logger sees each request before the
        // apk-version header is set, and the headers it logs omit it.
        clientBuilder.addInterceptor(createLoggingInterceptor());
        clientBuilder.addInterceptor(createVersionInterceptor());
        // Only this spec is allowed, so a server with no matching TLS version and suite fails the
        // handshake, and plain HTTP is not offered.
        clientBuilder.connectionSpecs(Collections.singletonList(cs));
        OkHttpClient client = clientBuilder.build();

        apiService = new Retrofit.Builder()
                .client(client)
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(AdApiService.class);

    }

    public static ApiClient getInstance(){
        // The client is created on the first call, and later calls return the same one.
        if (instance == null){
            instance = new ApiClient();
        }
        return instance;
    }

    private Interceptor createVersionInterceptor(){
        return chain -> {
            Request originalRequest = chain.request();

            Request.Builder requestBuilder = originalRequest.newBuilder();
            // Reusing the method and body leaves the request unchanged except for the header, and
            // header() replaces any earlier apk-version value.
            requestBuilder.method(originalRequest.method(), originalRequest.body());
            requestBuilder.header("apk-version", String.valueOf(323));

            Request newRequest = requestBuilder.build();

            return chain.proceed(newRequest);
        };
    }

    private HttpLoggingInterceptor createLoggingInterceptor(){
        // Each log line goes to Logcat at debug level, tagged with the simple class name.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(s -> {
            Log.d(tag, s);
        });

        // Log headers only when the installed app is debuggable
        interceptor.setLevel((AdApplication.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ?
                HttpLoggingInterceptor.Level.HEADERS : HttpLoggingInterceptor.Level.NONE);

        return interceptor;
    }

    /**
     * Every caller shares this one service, which is built once in the constructor and never
     * replaced.
     */
    public AdApiService getApiService() {
        return apiService;
    }
}
