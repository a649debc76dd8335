/*
 * Supplies Retrofit's implementation of OpenFoodFactsApi with a Gson converter, building a fresh
 * client on every read of api.
 */
package com.dorvalio.daddybusted.model

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    /** JVM system property that points the app at another server, such as the stand-in in stubs/. */
    const val BASE_URL_PROPERTY = "openfoodfacts.base.url"
    /**
     * Retrofit rejects a base URL without a trailing slash, so an override set through the
     * property must end in one too.
     */
    private const val DEFAULT_BASE_URL = "https://world.openfoodfacts.org/"

    // Read on each lookup, so a changed setting applies to the next scan.
    val api: OpenFoodFactsApi
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OpenFoodFactsApi::class.java)
}
