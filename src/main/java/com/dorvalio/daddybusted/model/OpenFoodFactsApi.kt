/*
 * Declares the single Open Food Facts call: a suspend GET of one product by barcode, with the
 * display language sent as the lc query, for Retrofit to implement.
 */
package com.dorvalio.daddybusted.model

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface OpenFoodFactsApi {
    /** The product with this barcode; the body has no product when the database lacks it. */
    @GET("api/v0/product/{barcode}.json")
    suspend fun getProductInfo(@Path("barcode") barcode: String, @Query("lc") language: String): Response<ProductResponse>
}
