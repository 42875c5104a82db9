package com.obmetra.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import app.api.ApiService;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit service of the app. Every call passes the full newapi.php URL, so the
 * base URL is only a placeholder. When the system property "santali.api" names a server (for
 * example http://127.0.0.1:8089/), every request goes there instead, keeping its path and query;
 * when it is unset, requests go to the host the URL names.
 */
public class ApiClient {
    public static final String SERVER_PROPERTY = "santali.api";
    private static ApiService apiService;

    public static synchronized ApiService getClient() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new ServerInterceptor())
                    .build();
            String server = System.getProperty(SERVER_PROPERTY);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(server != null ? server : "https://music.example/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }

    public static ApiService getApi() {
        return getClient();
    }

    public static ApiService getApiService() {
        return getClient();
    }

    public static ApiService getService() {
        return getClient();
    }

    public static ApiService getInstance() {
        return getClient();
    }

    /**
     * Reads the setting on every request, so a server named after the service was built is used
     * too.
     */
    public static class ServerInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String server = System.getProperty(SERVER_PROPERTY);
            if (server == null) {
                return chain.proceed(request);
            }
            HttpUrl target = HttpUrl.get(server);
            HttpUrl url = request.url().newBuilder()
                    .scheme(target.scheme())
                    .host(target.host())
                    .port(target.port())
                    .build();
            return chain.proceed(request.newBuilder().url(url).build());
        }
    }
}
