package com.solravo.ad.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import c.a0;
import c.f0;
import c.h;
import c.i0.a_2;
import c.k;
import c.u;
import c.x;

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

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        k.a_2 specBuilder = new k.a_2(k.h_2)
                .a(f0.TLS_1_2, f0.TLS_1_1, f0.TLS_1_0)
                .a(h.m, h.r, h.i, h.j);

        k cs = specBuilder.a();

        x.b_2 clientBuilder = new x.b_2();
        clientBuilder.a(createLoggingInterceptor());
        clientBuilder.a(createVersionInterceptor());
        clientBuilder.a(Collections.singletonList(cs));
        x client = clientBuilder.a();

        apiService = new Retrofit.Builder()
                .client(client)
                .baseUrl("http://api.example/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(AdApiService.class);

    }

    public static ApiClient getInstance(){
        if (instance == null){
            instance = new ApiClient();
        }
        return instance;
    }

    private u createVersionInterceptor(){
        return chain -> {
            a0 originalRequest = chain.request();

            a0.a_2 requestBuilder = originalRequest.f();
            requestBuilder.a(originalRequest.e(), originalRequest.a());
            requestBuilder.a("apk-version", String.valueOf(323));

            a0 newRequest = requestBuilder.a();

            return chain.a(newRequest);
        };
    }

    private a_2 createLoggingInterceptor(){
        a_2 interceptor = new a_2(s -> {
            Log.d(tag, s);
        });

        // Log headers only when the installed app is debuggable
        interceptor.a((AdApplication.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ?
                a_2.a_3.HEADERS : a_2.a_3.NONE);

        return interceptor;
    }

    public AdApiService getApiService() {
        return apiService;
    }
}
