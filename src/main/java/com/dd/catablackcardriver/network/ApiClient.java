package com.dd.catablackcardriver.network;

import com.dd.catablackcardriver.BuildConfig;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Retrofit instances for the backend and the directions API. The system properties
 * "api.base.url" and "maps.base.url", when set, replace the built-in base URLs; they are read on
 * every call, so each call builds a new Retrofit (sharing one OkHttpClient).
 */
public class ApiClient {
    private static final String MAPS_BASE_URL = "https://maps.googleapis.com/maps/api/";
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    public static Retrofit getClient() {
        return forUrl(getBaseUrl());
    }

    public static Retrofit getMapClient() {
        return forUrl(withSlash(property("maps.base.url", MAPS_BASE_URL)));
    }

    /**
     * The backend base URL, always ending with "/".
     */
    public static String getBaseUrl() {
        return withSlash(property("api.base.url", BuildConfig.BASE_URL));
    }

    private static String property(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    private static Retrofit forUrl(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).client(sHttpClient).build();
    }
}
