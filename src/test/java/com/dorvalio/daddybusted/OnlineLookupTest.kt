/*
 * Runs scans against a MockWebServer with barcodes the screens don't hold locally. It checks the
 * request path, the result text built from the API fields, the error messages and the dialogs. The
 * server's URL goes into the system property that RetrofitInstance reads on every lookup, so each
 * test talks to its own server.
 */
package com.dorvalio.daddybusted

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import com.dorvalio.daddybusted.model.RetrofitInstance
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineLookupTest {
    private val server = MockWebServer()
    /**
     * Because product_name_ro is blank, the Romanian screen falls back to product_name_en and not
     * to product_name, as the expected text shows; the ingredients carry both an RO and an EN
     * section.
     */
    private val found = """{"code":"111","status":1,"product":{"product_name_ro":" ","product_name_en":"Hazelnut spread",
        "product_name":"Crema","brands":"Nocciolata","additives_tags":["en:e322","en:e471"],"allergens_tags":["en:milk"],
        "ingredients_text":"RO Ingrediente: zahăr, ulei, alune, lapte, cacao, lecitină, vanilină, sare, apă, făină EN Ingredients: sugar",
        "nutriscore_grade":"b"}}"""

    @Before
    fun startServer() {
        server.start()
        // The property is set before any activity is built; url("/") ends in the slash Retrofit
        // requires of a base URL.
        System.setProperty(RetrofitInstance.BASE_URL_PROPERTY, server.url("/").toString())
    }

    @After
    fun stopServer() {
        System.clearProperty(RetrofitInstance.BASE_URL_PROPERTY)
        server.shutdown()
    }

    @Test
    fun romanianScanOfUnknownLocalBarcodeShowsApiProduct() {
        server.enqueue(MockResponse().setBody(found))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        scan(activity, "111")

        val text = resultText(activity)
        // The barcode fills the path, and the screen's language goes in the lc query.
        assertEquals("/api/v0/product/111.json?lc=ro", server.takeRequest().path)
        // The Romanian section keeps its first eight items, zahăr through sare, and drops apă and
        // făină before the tail. en:e322 becomes E322, en:milk becomes MILK, and grade b becomes
        // B.
        assertEquals("\nProdus: Hazelnut spread\nBrand: Nocciolata\n" +
            "Ingrediente: zahăr, ulei, alune, lapte, cacao, lecitină, vanilină, sare (... etc vezi eticheta \uD83D\uDE0A)\n" +
            "Aditivi: E322, E471\nAlergeni: MILK\n" +
            "Nutriscore: B \uD83D\uDFE2 -> Dpdv nutritional acest produs poate fi consumat cu moderație.\nNutriScore: B", text.toString())
        // Only the last character, the grade that closes the text, is checked for a single green
        // span.
        val grade = (text as Spanned).getSpans(text.length - 1, text.length, ForegroundColorSpan::class.java)
        assertEquals(Color.GREEN, grade.single().foregroundColor)

        val (warning, healthy) = dialogMessages()
        assertTrue(warning.contains("\nAditivi suspecți:\nE471\n"))
        assertTrue(healthy.endsWith(":\nE322\n"))
    }

    @Test
    fun romanianScanReportsUnknownProductHttpErrorAndNoConnection() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val result = activity.findViewById<TextView>(R.id.resultTextView)
        // Queued responses are served in order: the first, which has no product object, gives the
        // not-found text, and the second is an HTTP 500 whose body is echoed in the message.
        server.enqueue(MockResponse().setBody("""{"code":"222","status":0,"status_verbose":"product not found"}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        scan(activity, "222")
        assertEquals("Scuze,acest produs nu se află in baza de date!\uD83D\uDE14", resultText(activity).toString())

        // Clearing the text makes resultText wait for the next answer instead of returning the old
        // message at once.
        result.text = ""
        scan(activity, "333")
        assertEquals("Eroare la apelul API: boom", resultText(activity).toString())

        // With the server shut down the call cannot connect, and the message must start with this
        // prefix, followed by the error detail.
        server.shutdown()
        result.text = ""
        scan(activity, "444")
        assertTrue(resultText(activity).startsWith("Reîncearcă!Probleme conexiune API(Bază de Date)...\uD83D\uDE14: "))
    }

    @Test
    fun englishScanOfUnknownLocalBarcodeShowsApiProduct() {
        server.enqueue(MockResponse().setBody(found))
        val activity = Robolectric.buildActivity(MainActivityEnglish::class.java).setup().get()
        scan(activity, "111")

        // The English screen keeps only the EN section, sugar.
        assertEquals("\nProduct: Hazelnut spread\nBrand: Nocciolata\nIngredients: sugar\nAdditives: E322, E471\nAllergens: MILK\n" +
            "Nutriscore: B \uD83D\uDFE2 -> From a nutritional perspective, this product can be consumed in moderation.\nNutriScore: B",
            resultText(activity).toString())
        assertTrue(dialogMessages().first().contains("\nSuspicious additives:\nE471\n"))
    }
}
