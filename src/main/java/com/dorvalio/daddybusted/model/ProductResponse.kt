/*
 * Gson targets for the product lookup answer; every field is nullable because the JSON can leave
 * any of them out.
 */
package com.dorvalio.daddybusted.model

/**
 * product is null when the answer has no product object, as with an unknown barcode.
 */
data class ProductResponse(val product: Product?)

/** The Open Food Facts fields the screens read; Gson fills them by their JSON names. */
data class Product(
    val product_name: String?,
    val product_name_ro: String?,
    val product_name_en: String?,
    val product_name_fr: String?,
    val _keywords: List<String>?,
    val brands: String?,
    val ingredients_text: String?,
    val ingredients_text_ro: String?,
    val ingredients_text_en: String?,
    val ingredients_text_fr: String?,
    val additives_tags: List<String>?,
    val allergens_tags: List<String>?,
    val allergens_from_ingredients: String?,
    val allergens_from_user: String?,
    val nutriscore_grade: String?
)
