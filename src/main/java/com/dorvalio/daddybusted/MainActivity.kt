/*
 * Runs a barcode scan-and-lookup screen: a button launches a portrait scanner, and the code it
 * returns is looked up first in the bundled products.json asset and, when it is not there, through
 * a remote product API. The fields found are assembled into a text block with yellow, bold,
 * enlarged labels and shown in resultTextView. The product's additive codes are then normalized
 * and matched against four fixed code lists, which can produce a red warning dialog and a green
 * information dialog. A sound flag sets the scanner's beep, and a language preference kept in
 * shared preferences is applied to resources before the layout is inflated; toggling it starts a
 * separate English activity instead of this one. binding must be assigned in onCreate before any
 * scan result or button handler runs.
 */
package com.dorvalio.daddybusted

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.zxing.integration.android.IntentIntegrator
import com.dorvalio.daddybusted.databinding.ActivityMainBinding
import com.dorvalio.daddybusted.model.RetrofitInstance
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Holds the state for one screen: the sound flag and view binding live only as long as the
 * activity, because a language switch replaces the whole activity rather than updating it in
 * place.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Read only by toggleLanguage: true makes the next language "ro", false makes it "en".
     */
    private var isEnglish = false
    /**
     * Shape that handleScanResult and searchInLocalDatabase expect from products.json: a top-level
     * object whose "products" key holds the product array.
     */
    data class ProductsData(
        val products: List<LocalProduct>
    )
    /**
     * Gson fills these properties by reflection, so the JSON keys must match these exact names,
     * capitals included, and a key missing from the JSON leaves its property null even though the
     * Kotlin type is non-null.
     */
    data class LocalProduct(
        val barcode: String,
        val Produs: String,
        val Brand: String,
        val Ingrediente: String,
        val Aditivi: List<String>,
        val Alergeni: List<String>,
        val Nutriscore: String
    )
    private var productsData: ProductsData? = null
    /**
     * Assigned in onCreate right after the locale is applied; the scan, sound and result handlers
     * all write through it, so they must not run before onCreate has inflated the layout.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Starts true, is flipped by the sound toggle button, and is read at each scan click to turn
     * the scanner's beep on or off.
     */
    private var isSoundEnabled: Boolean = true

    // Aditivii suspecți
    private val suspectAdditives = listOf(
        "E125", "E415", "E240", "E241", "E477", "E141", "E150", "E172", "E173", "E110",
        "E120", "E124", "E128", "E131", "E142", "E151", "E153", "E154", "E155", "E160",
        "E160B", "E160A", "E161B", "E163", "E500", "E579", "E471", "E202", "E503", "E950",
        "E432", "E955", "E451", "E127", "E104", "E900", "E900A", "E509", "E340II", "E133",
        "E262", "E282", "E250", "E1505", "E210", "E957", "E959", "E962", "E1520", "E343",
        "E405", "E460", "E476", "E477", "E442","E478", "E481", "E482", "E483", "E491", "E492", "E493",
        "E494", "E495", "E900", "E903", "E905", "E912", "E920", "E927B", "E951", "E242",
        "E513", "E514", "E515", "E516", "E517", "E518", "E518", "E921"
    )

    // Aditivii toxici
    private val toxicAdditives = listOf(
        "E220", "E221", "E222", "E224", "E338", "E339", "E340", "E341", "E407", "E450",
        "E461", "E463", "E465", "E466", "E230", "E231", "E232", "E233", "E200", "E311",
        "E312", "E330", "E422", "E522", "E524", "E239", "E525", "E528", "E531", "E541",
        "E1210", "E574", "E580", "E103", "E107", "E150D", "E161G", "E212", "E223", "E225",
        "E226", "E227", "E228", "E239", "E251", "E249", "E252", "E280", "E284", "E310",
        "E320", "E321", "E331", "E332", "E333", "E370", "E375", "E416", "E421", "E440",
        "E473", "E474", "E479", "E501", "E507", "E512", "E526", "E529", "E530", "E540",
        "E578", "E913", "E914", "E925", "E926", "E1105"
    )
    // Aditivii periculosi CANCERIGENI
    private val cancerAdditives = listOf(
        "E123", "E211", "E213", "E214", "E215", "E217", "E621", "E631", "E632", "E633",
        "E627", "E628", "E629", "E634", "E635", "E240", "E110", "E954", "E952", "E150C",
        "E510", "E520", "E527", "E622", "E623", "E942", "E943A", "E943B", "E924", "E927A",
        "E171", "E180", "E216", "E102", "E129"
    )
    // Aditivii sănătoși
    private val healthyAdditives = listOf(
        "E306", "E290", "E307", "E308", "E309", "E140", "E322", "E101", "E636", "E410",
        "E181", "E162", "E260", "E270", "E300", "E301", "E414", "E362", "E261", "E326",
        "E401", "E967", "E100", "E1201", "E1202", "E1203", "E1400", "E1401", "E1402",
        "E1403", "E1404", "E965", "E1410", "E1412", "E1413", "E1414", "E1420", "E966",
        "E999", "E1422", "E1440", "E1442", "E1450", "E1451", "E1505", "E1510", "E1517",
        "E1518", "E1519", "E1520", "E904", "E906", "E907", "E908"
    )

    // Metoda pentru verificarea aditivilor suspecți, toxici și cancerigeni
    fun checkAdditivesAndWarn(additives: List<String>) {
        // Procesează fiecare element din listă pentru a gestiona stringurile care conțin mai multe coduri E
        val allAdditives = mutableListOf<String>()

        // Splits every entry on commas before matching, so one entry such as "E330, E300" becomes
        // two codes. For example, ["E330, E300", "E160a"] yields E330 (toxic), E300 (healthy,
        // skipped) and E160a, which normalizes to E160A and is reported as suspect under its
        // original spelling "E160a".
        additives.forEach { additiveCodes ->
            // Divide fiecare element în funcție de virgulă și adaugă fiecare cod separat în listă
            additiveCodes.split(",").forEach { code ->
                allAdditives.add(code.trim())  // Elimină spațiile suplimentare din jurul codurilor E
            }
        }

        // Each code lands in at most one of these buckets, because the first list that matches
        // ends its check.
        val detectedSuspectAdditives = mutableListOf<String>()
        val detectedToxicAdditives = mutableListOf<String>()
        val detectedCancerAdditives = mutableListOf<String>()

        // Verifică fiecare aditiv din listă
        allAdditives.forEach { additive ->
            val normalizedAdditive = normalizeAdditiveCode(additive)

            // Verifică dacă aditivul aparține categoriei "healthy", caz în care sare verificarea
            if (healthyAdditives.contains(normalizedAdditive)) {
                // The healthy list is checked first, so a code found there never produces a
                // warning even if a later list also holds it; E1505 and E1520 are in both the
                // healthy and suspect lists and are therefore skipped here.
                return@forEach  // Sari direct la următorul element din listă
            }

            // Verifică dacă aditivul este "suspect"
            if (suspectAdditives.contains(normalizedAdditive)) {
                // Suspect is checked before toxic and cancer, so E240 and E110, which are in both
                // the suspect and cancer lists, are reported only as suspect. The stored text is
                // the trimmed input, not the normalized code.
                detectedSuspectAdditives.add(additive)
                return@forEach
            }

            // Verifică dacă aditivul este "toxic"
            if (toxicAdditives.contains(normalizedAdditive)) {
                // Reached only when the code is in neither the healthy nor the suspect list.
                detectedToxicAdditives.add(additive)
                return@forEach
            }

            // Verifică dacă aditivul este "cancerigen"
            if (cancerAdditives.contains(normalizedAdditive)) {
                // A code that is in none of the four lists, for example an unrecognized name
                // returned unchanged by normalizeAdditiveCode, is dropped without any message.
                detectedCancerAdditives.add(additive)
                return@forEach
            }
        }

        // Dacă există aditivi problematici, afișează-i
        if (detectedSuspectAdditives.isNotEmpty() || detectedToxicAdditives.isNotEmpty() || detectedCancerAdditives.isNotEmpty()) {
            // Built only when at least one bucket is non-empty. Sections always follow the order
            // suspect, toxic, cancer, with one code per line, and an empty bucket adds no heading.
            val warningMessage = StringBuilder("BUSTED! ⚠️⚠️⚠️ Acest produs conține următoarele E-uri (ADITIVI) (www.efsa.europa.eu):\n")

            if (detectedSuspectAdditives.isNotEmpty()) {
                warningMessage.append("\nAditivi suspecți:\n")
                detectedSuspectAdditives.forEach { warningMessage.append("$it\n") }
            }

            if (detectedToxicAdditives.isNotEmpty()) {
                warningMessage.append("\nAditivi toxici:\n")
                detectedToxicAdditives.forEach { warningMessage.append("$it\n") }
            }

            if (detectedCancerAdditives.isNotEmpty()) {
                warningMessage.append("\nAditivi cancerigeni:\n")
                detectedCancerAdditives.forEach { warningMessage.append("$it\n") }
            }

            // Adăugare disclaimer
            warningMessage.append(
                "\n*Disclaimer: Efectele aditivilor asupra sănătății pot varia în funcție de produs și cantitățile consumate.Reglementările autorităților privind cantitățile recomandate nu pot fi controlate!Alegerea iți aparține...\n"
            )

            // Afișează avertismentul
            showWarningDialog(warningMessage.toString())
        }
    }
    // Metoda pentru verificarea aditivilor sănătoși și notificare
    fun checkHealthyAdditivesAndNotify(additives: List<String>) {
        // Procesează fiecare element din listă pentru a gestiona stringurile care conțin mai multe coduri E
        val allAdditives = mutableListOf<String>()

        // Repeats the comma split from checkAdditivesAndWarn on its own, so both methods can be
        // called with the same list and both dialogs can appear for one scan.
        additives.forEach { additiveCodes ->
            additiveCodes.split(",").forEach { code ->
                allAdditives.add(code.trim())
            }
        }

        val detectedHealthyAdditives = mutableListOf<String>()

        // Verifică fiecare aditiv din listă
        allAdditives.forEach { additive ->
            val normalizedAdditive = normalizeAdditiveCode(additive)
            // Matches only against the healthy list, so a code such as E1505, skipped by the
            // warning pass, is listed here.
            if (healthyAdditives.contains(normalizedAdditive)) {
                detectedHealthyAdditives.add(additive)
            }
        }

        // Dacă există aditivi sănătoși, afișează-i
        if (detectedHealthyAdditives.isNotEmpty()) {
            // No dialog is shown when no healthy code is found; the codes are listed in input
            // order, one per line, duplicates included.
            val notificationMessage = StringBuilder("✅ Acest aditiv(i) nu se află pe liste de aditivi toxici, suspicioși sau periculoși. (www.efsa.europa.eu):\n")

            detectedHealthyAdditives.forEach { notificationMessage.append("$it\n") }

            showHealthyDialog(notificationMessage.toString())
        }
    }


    // Metoda pentru afisare in aplicatie info din baza de date locala
    private fun displayLocalProductInfo(product: LocalProduct) {
        // Builds a plain six-line block, one field per line, joining the additive and allergen
        // lists with ", ".
        val productInfo = buildString {
            append("Produs: ${product.Produs}\n")
            append("Brand: ${product.Brand}\n")
            append("Ingrediente: ${product.Ingrediente}\n")
            append("Aditivi: ${product.Aditivi.joinToString(", ")}\n")
            append("Alergeni: ${product.Alergeni.joinToString(", ")}\n")
            append("NutriScore: ${product.Nutriscore}")
        }

        // The SpannableString carries no spans, so the text shows with the TextView's default
        // style.
        val spannableString = SpannableString(productInfo)
        binding.resultTextView.text = spannableString
    }


    // Handler pentru rezultatele scanării
    @SuppressLint("SetTextI18n")
    private fun handleScanResult(contents: String?) {
        // A null result means the scanner returned no code, so the failure text is shown.
        // Otherwise the asset is searched first; on a match the fields are shown and the additive
        // checks run, and only on a miss is the API called with the barcode and "ro". Any
        // exception in either path is caught below and shown as a retry message.
        if (contents != null) {
            // lifecycleScope runs this on the main thread and cancels it when the activity is
            // destroyed, so the text views can be updated directly inside it.
            lifecycleScope.launch {
                try {
                    // Încarcă baza de date locală
                    val inputStream = assets.open("products.json")
                    val reader = InputStreamReader(inputStream)
                    // The whole asset is parsed again on every scan, and use closes the reader
                    // even if Gson throws.
                    val productsData = reader.use { Gson().fromJson(it, ProductsData::class.java) }

                    // Caută produsul în baza de date locală
                    val localProduct = productsData.products.find { it.barcode == contents }

                    // The first product whose barcode equals the scanned text exactly is used;
                    // later duplicates are ignored.
                    if (localProduct != null) {
                        // Pregătește primele 8 ingrediente și adaugă "etc." la final
                        val ingredientsList = localProduct.Ingrediente.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        val limitedIngredients = ingredientsList.take(8)
                        // Here the "etc." suffix is added whenever at least one ingredient exists,
                        // even when there are eight or fewer; the API branch adds it only above
                        // eight.
                        val ingredientsSummary = when {
                            limitedIngredients.isNotEmpty() -> {
                                "${limitedIngredients.joinToString(", ")} (... etc vezi eticheta \uD83D\uDE0A ) "
                            }
                            else -> "Informații despre ingrediente indisponibile"
                        }

                        // trimIndent removes the common leading indent and the blank first and
                        // last lines, so each label starts at the beginning of its line.
                        val productInfo = """
   Produs: ${localProduct.Produs}
   Brand: ${localProduct.Brand}
   Ingrediente: $ingredientsSummary
   Aditivi: ${localProduct.Aditivi.joinToString(", ")}
   Alergeni: ${localProduct.Alergeni.joinToString(", ")}
   Nutriscore: ${localProduct.Nutriscore}
""".trimIndent()

                        // Spans are indexed against productInfo, which has the same characters as
                        // the builder, so the offsets are valid for both.
                        val spannableString = SpannableStringBuilder(productInfo)

                        // Text galben bold pentru etichete
                        val yellow = Color.YELLOW
                        // indexOf finds the first occurrence of each label, so a label is styled
                        // on its own line only when no earlier field value contains that same
                        // label text. Each label gets three spans: yellow, bold and 1.2 times the
                        // size.
                        spannableString.setSpan(ForegroundColorSpan(yellow), productInfo.indexOf("Produs:"), productInfo.indexOf("Produs:") + "Produs:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(StyleSpan(Typeface.BOLD), productInfo.indexOf("Produs:"), productInfo.indexOf("Produs:") + "Produs:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(RelativeSizeSpan(1.2f), productInfo.indexOf("Produs:"), productInfo.indexOf("Produs:") + "Produs:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        spannableString.setSpan(ForegroundColorSpan(yellow), productInfo.indexOf("Brand:"), productInfo.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(StyleSpan(Typeface.BOLD), productInfo.indexOf("Brand:"), productInfo.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(RelativeSizeSpan(1.2f), productInfo.indexOf("Brand:"), productInfo.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        spannableString.setSpan(ForegroundColorSpan(yellow), productInfo.indexOf("Ingrediente:"), productInfo.indexOf("Ingrediente:") + "Ingrediente:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(StyleSpan(Typeface.BOLD), productInfo.indexOf("Ingrediente:"), productInfo.indexOf("Ingrediente:") + "Ingrediente:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(RelativeSizeSpan(1.2f), productInfo.indexOf("Ingrediente:"), productInfo.indexOf("Ingrediente:") + "Ingrediente:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        spannableString.setSpan(ForegroundColorSpan(yellow), productInfo.indexOf("Aditivi:"), productInfo.indexOf("Aditivi:") + "Aditivi:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(StyleSpan(Typeface.BOLD), productInfo.indexOf("Aditivi:"), productInfo.indexOf("Aditivi:") + "Aditivi:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(RelativeSizeSpan(1.2f), productInfo.indexOf("Aditivi:"), productInfo.indexOf("Aditivi:") + "Aditivi:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        spannableString.setSpan(ForegroundColorSpan(yellow), productInfo.indexOf("Alergeni:"), productInfo.indexOf("Alergeni:") + "Alergeni:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(StyleSpan(Typeface.BOLD), productInfo.indexOf("Alergeni:"), productInfo.indexOf("Alergeni:") + "Alergeni:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(RelativeSizeSpan(1.2f), productInfo.indexOf("Alergeni:"), productInfo.indexOf("Alergeni:") + "Alergeni:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        spannableString.setSpan(ForegroundColorSpan(yellow), productInfo.indexOf("Nutriscore:"), productInfo.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(StyleSpan(Typeface.BOLD), productInfo.indexOf("Nutriscore:"), productInfo.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannableString.setSpan(RelativeSizeSpan(1.2f), productInfo.indexOf("Nutriscore:"), productInfo.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


                        // Afișează spannableString-ul în TextView
                        binding.resultTextView.text = spannableString

                        // Verifică aditivii din baza de date locală
                        val localSplitAdditives = localProduct.Aditivi.map { it.trim() }
                        // The entries are only trimmed here; comma-joined codes inside one entry
                        // are split later by both check methods.
                        checkAdditivesAndWarn(localSplitAdditives)
                        checkHealthyAdditivesAndNotify(localSplitAdditives)
                        // Ends the coroutine so the API is not queried for a product found in the
                        // asset.
                        return@launch
                    }else
                    {
                        // Dacă produsul nu este găsit în baza de date locală, fa un API call
                        val response = RetrofitInstance.api.getProductInfo(contents, "ro")
                        // A failed HTTP status goes to the error branch below; a thrown network
                        // error goes to the catch block instead.
                        if (response.isSuccessful) {
                            // A missing body or missing product both give null and lead to the
                            // "not in database" text.
                            val productData = response.body()?.product

                            // The name falls back from Romanian to English to French, skipping
                            // blank values, then to product_name, which is used as is even if
                            // blank, and then to the keywords joined and bracketed, for example
                            // ["cola", "bautura"] becomes "(cola, bautura)".
                            if (productData != null) {

                                //					_________________PRODUS__________________

                                val productName = productData.product_name_ro?.takeIf { it.isNotBlank() }
                                    ?: productData.product_name_en?.takeIf { it.isNotBlank() }
                                    ?: productData.product_name_fr?.takeIf { it.isNotBlank() }
                                    ?: productData.product_name
                                    ?: productData._keywords?.takeIf { it.isNotEmpty() }
                                        ?.joinToString(", ")?.let { "($it)" }
                                    ?: "Ups!Informatii indisponibile...\uD83D\uDE21"

                                //					_________________INGREDIENTE__________________

                                val ingredientsText = productData.ingredients_text_ro?.takeIf { it.isNotBlank() }
                                    ?: extractRomanianSection(productData.ingredients_text)
                                    ?: productData.ingredients_text_en?.takeIf { it.isNotBlank() }
                                    ?: productData.ingredients_text_fr?.takeIf { it.isNotBlank() }
                                    ?: productData.ingredients_text
                                    ?: "Ups!Informații despre ingrediente indisponibile...\uD83D\uDE21"
                                // Procesează ingredientsText pentru a lua primele 8 de ingrediente
                                val ingredientsSummary = when {
                                    // ingredientsText prefers the Romanian field, then a Romanian
                                    // section cut out of the mixed-language text, then English and
                                    // French, then the raw text. Because the raw text can be
                                    // blank, the blank case is checked here as well.
                                    ingredientsText.isNotBlank() -> {
                                        // Same split as the local branch: comma pieces, trimmed,
                                        // with empty pieces removed.
                                        val splitIngredients = ingredientsText.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                                        val cappedIngredients = splitIngredients.take(8)

                                        if (cappedIngredients.isNotEmpty()) {
                                            // Dacă numărul de ingrediente depășește 8, adaugă "etc."
                                            if (splitIngredients.size > 8) {
                                                cappedIngredients.joinToString(", ") + " (... etc vezi eticheta \uD83D\uDE0A)"
                                            } else {
                                                cappedIngredients.joinToString(", ")
                                            }
                                        } else {
                                            "Ups!Informații despre ingrediente indisponibile...\uD83D\uDE21"
                                        }
                                    }
                                    else -> "Ups!Informații despre ingrediente indisponibile...\uD83D\uDE21"
                                }
                                //					_________________ADITIVI__________________

                                val additivesTags = productData.additives_tags

                                // Tags look like "en:e330"; the text after the first colon is
                                // uppercased to "E330", and a tag without a colon is uppercased
                                // whole.
                                val additivesSummary = if (!additivesTags.isNullOrEmpty()) {
                                    additivesTags.joinToString(", ") { additive ->
                                        additive.substringAfter(":").uppercase()
                                    }
                                } else {
                                    "Fără Aditivi (E-uri)"
                                }

                                //					_________________ALERGENI__________________


                                val regex = Regex("\\(\\w{2}\\)")

                                // Three allergen sources are read, and only the first usable one
                                // is shown.
                                val allergenesTags = productData.allergens_tags

                                val allergenesFromIngredients = productData.allergens_from_ingredients

                                val allergensFromUser = productData.allergens_from_user

                                val allergensSummary = when {
                                    // Tags win whenever the list is non-empty, with each tag cut
                                    // after its colon and uppercased.
                                    !allergenesTags.isNullOrEmpty() -> {
                                        // Prioritate: allergens_tags
                                        allergenesTags.joinToString(", ") {
                                            it.substringAfter(":").uppercase() }
                                    }
                                    // regex.matches needs the whole trimmed value to be a
                                    // bracketed pair of word characters, so a value like "(ro)"
                                    // counts as no data and the next source is tried, while "lapte
                                    // (ro)" is shown.
                                    !allergenesFromIngredients.isNullOrBlank() && !regex.matches(allergenesFromIngredients.trim()) -> {
                                        // Prioritate: allergens_from_ingredients
                                        allergenesFromIngredients.trim()
                                    }
                                    !allergensFromUser.isNullOrBlank() && !regex.matches(allergensFromUser.trim()) -> {
                                        // Prioritate: allergens_from_user
                                        allergensFromUser.trim()
                                    }
                                    else -> {
                                        "Atenție!! Informații despre alergeni indisponibile!\uD83D\uDE21" // Default text
                                    }
                                }

                                // Writes to standard output, which on Android goes to the system
                                // log, not the screen.
                                println("Alergenii găsiți: $allergensSummary")

                                //					_________________NUTRISCORE__________________

                                val nutriscore = productData.nutriscore_grade?.uppercase() ?: "N/A"
                                // The grade comes uppercased, so lowercase "a" from the API
                                // matches "A"; a missing grade becomes "N/A", and it and any other
                                // value fall to the else text.
                                val nutriscoreMessage = when (nutriscore) {
                                    "A" -> "A \u2705 -> Dpdv nutritional acest produs poate fi consumat zilnic."
                                    "B" -> "B \uD83D\uDFE2 -> Dpdv nutritional acest produs poate fi consumat cu moderație."
                                    "C" -> "C \uD83D\uDEAB -> Dpdv nutritional acest produs ar trebui consumat ocazional."
                                    "D" -> "D \uD83D\uDEAB -> Dpdv nutritional acest produs ar trebui consumat RAR."
                                    "E" -> "E \uD83D\uDEAB -> Dpdv nutritional acest produs ar trebui consumat FOARTE RAR."
                                    else -> "Nutriscore necunoscut."
                                }

                                // formatează parte în funcție de scor
                                val fullNutriscoreMessage = "NutriScore: $nutriscore"
                                // A separate one-line text whose grade letters are coloured; it is
                                // appended below the summary later.
                                val spannableString = SpannableString(fullNutriscoreMessage)



                                // Setează culoarea pentru numele scorului
                                val nutriscoreColor = when (nutriscore) {
                                    "A", "B" -> Color.GREEN
                                    "C", "D", "E" -> Color.RED
                                    else -> Color.WHITE
                                }
                                // "NutriScore: " is 12 characters long, so the span starts at the
                                // grade itself: for "NutriScore: A" it covers index 12 to 13, and
                                // for "N/A" it covers 12 to 15.
                                spannableString.setSpan(ForegroundColorSpan(nutriscoreColor), 12, fullNutriscoreMessage.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


                                // Construiește rezumatul produsului
                                val productSummary = """
    
                                   Produs: $productName
                                   Brand: ${productData.brands}
                                   Ingrediente: $ingredientsSummary
                                   Aditivi: $additivesSummary
                                   Alergeni: $allergensSummary
                                   Nutriscore: $nutriscoreMessage
                                    """.trimIndent()

                                // Convertim mesajul într-un SpannableStringBuilder pentru formatare
                                val spannableProductSummary = SpannableStringBuilder(productSummary)

                                // Formatează etichetele cu bold, text galben și mărime mai mare
                                val yellow = Color.YELLOW

                                // Formatează fiecare etichetă
                                spannableProductSummary.setSpan(ForegroundColorSpan(yellow), productSummary.indexOf("Produs:"), productSummary.indexOf("Produs:") + "Produs:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                // Same yellow, bold, 1.2 times label styling as the local branch,
                                // again located with the first indexOf of each label.
                                spannableProductSummary.setSpan(StyleSpan(Typeface.BOLD), productSummary.indexOf("Produs:"), productSummary.indexOf("Produs:") + "Produs:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(RelativeSizeSpan(1.2f), productSummary.indexOf("Produs:"), productSummary.indexOf("Produs:") + "Produs:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                spannableProductSummary.setSpan(ForegroundColorSpan(yellow), productSummary.indexOf("Brand:"), productSummary.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(StyleSpan(Typeface.BOLD), productSummary.indexOf("Brand:"), productSummary.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(RelativeSizeSpan(1.2f), productSummary.indexOf("Brand:"), productSummary.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                spannableProductSummary.setSpan(ForegroundColorSpan(yellow), productSummary.indexOf("Ingrediente:"), productSummary.indexOf("Ingrediente:") + "Ingrediente:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(StyleSpan(Typeface.BOLD), productSummary.indexOf("Ingrediente:"), productSummary.indexOf("Ingrediente:") + "Ingrediente:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(RelativeSizeSpan(1.2f), productSummary.indexOf("Ingrediente:"), productSummary.indexOf("Ingrediente:") + "Ingrediente:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                spannableProductSummary.setSpan(ForegroundColorSpan(yellow), productSummary.indexOf("Aditivi:"), productSummary.indexOf("Aditivi:") + "Aditivi:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(StyleSpan(Typeface.BOLD), productSummary.indexOf("Aditivi:"), productSummary.indexOf("Aditivi:") + "Aditivi:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(RelativeSizeSpan(1.2f), productSummary.indexOf("Aditivi:"), productSummary.indexOf("Aditivi:") + "Aditivi:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                spannableProductSummary.setSpan(ForegroundColorSpan(yellow), productSummary.indexOf("Alergeni:"), productSummary.indexOf("Alergeni:") + "Alergeni:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(StyleSpan(Typeface.BOLD), productSummary.indexOf("Alergeni:"), productSummary.indexOf("Alergeni:") + "Alergeni:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(RelativeSizeSpan(1.2f), productSummary.indexOf("Alergeni:"), productSummary.indexOf("Alergeni:") + "Alergeni:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                spannableProductSummary.setSpan(ForegroundColorSpan(yellow), productSummary.indexOf("Nutriscore:"), productSummary.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(StyleSpan(Typeface.BOLD), productSummary.indexOf("Nutriscore:"), productSummary.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                spannableProductSummary.setSpan(RelativeSizeSpan(1.2f), productSummary.indexOf("Nutriscore:"), productSummary.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                                // Appending a Spanned to a SpannableStringBuilder keeps its spans,
                                // so the coloured grade line appears under the summary with its
                                // colour intact.
                                spannableProductSummary.append("\n")
                                spannableProductSummary.append(spannableString)

                                binding.resultTextView.text = spannableProductSummary

                                // *******************************verifica si valideaza aditivii
                                val allAdditives = additivesTags?.map { normalizeAdditiveCode(it) } ?: emptyList()
                                // The codes are already normalized here; normalizing them again in
                                // the check methods changes nothing, because a value without a
                                // colon that matches the E-code pattern maps to itself.
                                checkAdditivesAndWarn(allAdditives)
                                checkHealthyAdditivesAndNotify(allAdditives)
                                return@launch
                            } else {
                                // Reached when the HTTP call succeeded but the body held no
                                // product.
                                binding.resultTextView.text = "Scuze,acest produs nu se află in baza de date!\uD83D\uDE14"
                            }
                        } else {
                            // Shows the raw error body text, or "null" when there is none.
                            binding.resultTextView.text = "Eroare la apelul API: ${response.errorBody()?.string()}"
                        }
                    }
                } catch (e: Exception) {
                    // If setting the retry text itself throws, a shorter message with the second
                    // exception's text is attempted.
                    try {
                        binding.resultTextView.text = "Reîncearcă!Probleme conexiune API(Bază de Date)...\uD83D\uDE14: ${e.message}"
                    } catch (e1: Exception) {
                        binding.resultTextView.text = "Eroare: ${e1.message}"
                    }
                }
            }
        } else {
            // Reached when the scanner returned a result with no contents, for example when the
            // user backed out of the scan.
            binding.resultTextView.text = "Scanarea a eșuat. Încearcă din nou."
        }
    }

    // Caută produsul după cod de bare, citind produsele unul câte unul din products.json
    private suspend fun loadProductsInChunks(barcode: String): LocalProduct? {
        // Reads products one at a time from a streaming JsonReader, so only the current product is
        // held in memory, and stops at the first exact barcode match.
        val gson = Gson()
        val inputStream = assets.open("products.json")
        val reader = JsonReader(InputStreamReader(inputStream, "UTF-8"))
        // beginArray requires the asset to begin with a JSON array of products; any other top
        // level throws.
        reader.beginArray()
        while (reader.hasNext()) {
            val product = gson.fromJson<LocalProduct>(reader, LocalProduct::class.java)
            if (product.barcode == barcode) {
                // The reader is closed before returning the match, so the rest of the array is
                // never read.
                reader.close()
                return product
            }
        }
        // Reached only when no element matched; the function then returns null.
        reader.endArray()
        reader.close()
        return null
    }

    fun normalizeAdditiveCode(additive: String): String {
        // Drops everything up to the first colon and uppercases the rest, so "en:e150c" becomes
        // "E150C".
        val rawAdditive = additive.substringAfter(":").uppercase()
        // Picks the first E-code inside the text, keeping trailing letters: "E340II" stays
        // "E340II". The lists are matched exactly, so "E322I" does not match "E322".
        val regex = Regex("(E\\d+[A-Z]*)")
        val matchResult = regex.find(rawAdditive)
        // When no E-code is found, the uppercased text is returned as is, and it then matches none
        // of the lists.
        return matchResult?.value ?: rawAdditive
    }

    // Metoda pentru încărcarea preferințelor de limbă
    private fun loadLanguagePreference(): String {
        // Falls back to "ro" when nothing has been saved yet.
        val sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        return sharedPreferences.getString(LANGUAGE_KEY, "ro") ?: "ro" // Implicit limba română
    }

    // metoda de cautare in baza de date locala
    private fun searchInLocalDatabase(barcode: String): LocalProduct? {
        // Parses the whole asset into ProductsData and returns the first exact barcode match, or
        // null.
        val inputStream = assets.open("products.json")
        val reader = InputStreamReader(inputStream)
        val productsData = Gson().fromJson(reader, ProductsData::class.java)
        return productsData.products.find { it.barcode == barcode }
    }

    // Metoda pentru salvarea preferințelor de limbă
    private fun saveLanguagePreference(language: String) {
        // The KTX edit block applies the change, so it is visible to later reads at once and
        // written to disk in the background.
        getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit {
            putString(LANGUAGE_KEY, language)
        }
    }

    // Metoda pentru setarea limbii
    private fun setAppLocale(activity: Activity, languageCode: String) {
        // Sets the process default locale and then this activity's resources, so strings resolved
        // afterwards use the saved language.
        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        activity.applicationContext.createConfigurationContext(config)
        // Changes the resource configuration of this activity in place, which is why onCreate
        // calls this before inflating the layout.
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

    // funcție pentru afișarea dialogului cu informații despre aditivi sănătoși
    private fun showHealthyDialog(message: String) {
        // The whole message is coloured dark green, from index 0 to its length.
        val spannableMessage = SpannableString(message)
        spannableMessage.setSpan(
            ForegroundColorSpan(Color.parseColor("#006400")), // Culoarea verde inchis
            0,
            spannableMessage.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val title = TextView(this).apply {
            text = "Informație :"
            textSize = 20f
            setPadding(4, 4, 4, 4)
            setTextColor(Color.parseColor("#006400"))
            // STROKE draws the title glyphs as 5-pixel outlines instead of filled shapes.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            paint.color = Color.BLACK
        }

        // A null listener on the positive button means OK only dismisses the dialog.
        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(spannableMessage)
            .setPositiveButton("OK", null)
            .show()
    }

    // funcție pentru afișarea dialogului de avertizare pentru aditivii suspecți
    private fun showWarningDialog(message: String) {
        // Mirrors showHealthyDialog, but the message and title are red and the title reads as a
        // warning.
        val spannableMessage = SpannableString(message)
        spannableMessage.setSpan(
            ForegroundColorSpan(Color.RED),
            0,
            spannableMessage.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Uses the same title layout as the healthy dialog, so both dialogs look alike apart from
        // colour and text.
        val title = TextView(this).apply {
            text = "Avertizare :"
            textSize = 20f
            setPadding(4, 4, 4, 4)
            setTextColor(Color.RED)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            paint.color = Color.BLACK
        }

        AlertDialog.Builder(this)
            .setCustomTitle(title)
            .setMessage(spannableMessage)
            .setPositiveButton("OK", null)
            .show()
    }

    // metodă pentru a schimba limba
    private fun toggleLanguage() {
        // The new language is saved before the switch, so the next onCreate of either activity
        // reads it through loadLanguagePreference.
        val newLanguage = if (isEnglish) "ro" else "en"
        saveLanguagePreference(newLanguage)

        // Actualizăm textul
        val languageStatusText = findViewById<TextView>(R.id.languageStatusText)
        // The label and icon are updated even though this activity finishes right after starting
        // the next one.
        languageStatusText.text = if (newLanguage == "ro") "Ro" else "En"

        // Schimbăm imaginea butonului
        updateLanguageIcon(newLanguage)

        // Creăm un Intent pentru a porni activitatea corespunzătoare
        val intent = if (newLanguage == "en") {
            Intent(this, MainActivityEnglish::class.java) // Pentru activitatea în engleză
        } else {
            Intent(this, MainActivity::class.java) // Pentru activitatea în română
        }
        // finish removes this activity, so the newly started one replaces it instead of sitting on
        // top of it.
        startActivity(intent)
        finish() // închide activitatea curentă
    }

    // metodă pentru a schimba imaginea butonului de limbă
    private fun updateLanguageIcon(language: String) {
        // Any value other than "en" shows the Romanian icon.
        val languageToggleButton = findViewById<ImageButton>(R.id.languageToggleButton)
        if (language == "en") {
            languageToggleButton.setImageResource(R.drawable.ic_language_en) // Steagul englez
        } else {
            languageToggleButton.setImageResource(R.drawable.ic_language_ro) // Steagul român
        }
    }

    // Metoda pentru actualizarea iconiței de sunet
    private fun updateVolumeIcon() {
        // Shows the on or off icon, label and colour to match isSoundEnabled; it is called after
        // each toggle.
        if (isSoundEnabled) {
            binding.soundToggleButton.setImageResource(R.drawable.ic_volume_on)
            binding.soundStatusText.text = "On"
            binding.soundStatusText.setTextColor(ContextCompat.getColor(this, R.color.yellow))  // Schimbă culoarea în galben
        } else {
            binding.soundToggleButton.setImageResource(R.drawable.ic_volume_off)
            binding.soundStatusText.text = "Off"
            binding.soundStatusText.setTextColor(ContextCompat.getColor(this, R.color.gray))  // Schimbă culoarea în gri
        }
    }
    // Metoda pentru extragerea ingredientelor în limba română din textul complet
    fun extractRomanianSection(ingredientText: String?): String? {
        // Null or blank input returns null, so the fallback chain in handleScanResult moves on to
        // the next field.
        if (ingredientText.isNullOrBlank()) return null

        // Caută secțiunea după "RO" și înainte de alt cod de limbă (format: 2 litere urmate de spațiu)
        val romanianSection = Regex("RO.*?Ingrediente[:\\s](.+?)(?:(?-i:\\s[A-Z]{2}\\s)|$)", RegexOption.IGNORE_CASE)
            .find(ingredientText)

        // The pattern is case-insensitive except for the part that ends the section, which needs
        // an uppercase two-letter code between whitespace. For example, "RO: Ingrediente: zahăr,
        // lapte EN Ingredients: sugar" gives group 1 " zahăr, lapte", which is trimmed to "zahăr,
        // lapte". With no later code the section runs to the end of the text, and no match gives
        // null.
        return romanianSection?.groups?.get(1)?.value?.trim()
    }


    /**
     * The order matters: the locale is applied before the layout is inflated, and the activity
     * result launcher is registered during onCreate, as the activity result API requires.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Setează limba aplicației
        val languageCode = loadLanguagePreference() // Încarcă preferința utilizatorului
        // Must run before inflate so that the views pick up resources for the saved language.
        setAppLocale(this, languageCode) // Aplică limba salvată

        // Ascunde bara de acțiuni și afișează activitatea pe tot ecranul
        supportActionBar?.hide()
        // FLAG_FULLSCREEN also hides the status bar, on top of the action bar hidden above.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // binding is assigned here; every handler below depends on it.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val scanButton = binding.scanButton

// Animatie asimetrică (mișcare stânga-dreapta)
        val horizontalAnimator = ObjectAnimator.ofFloat(scanButton, "translationX", -25f, 25f).apply {
            // One pass from -25 to 25 pixels takes 2200 ms and then reverses, endlessly, while the
            // pulse cycle is 1400 ms, so the two motions drift in and out of step.
            duration = 2200 // Mai lentă decât pulsul
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }

        // Runs until one of the scan button listeners cancels it.
        horizontalAnimator.start()

// Pulsare independentă
        val pulseAnimatorX = ObjectAnimator.ofFloat(scanButton, "scaleX", 1.0f, 1.2f, 1.0f).apply {
            // Each cycle goes 1.0 to 1.2 and back to 1.0 in 1400 ms; REVERSE then plays the same
            // path backwards.
            duration = 1400
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }

        val pulseAnimatorY = ObjectAnimator.ofFloat(scanButton, "scaleY", 1.0f, 1.2f, 1.0f).apply {
            duration = 1400
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }

        // playTogether starts the X and Y scaling at the same moment, so the button grows evenly
        // in both directions.
        val pulseSet = AnimatorSet().apply {
            playTogether(pulseAnimatorX, pulseAnimatorY)
        }
        pulseSet.start()

// oprirea animatiei la apăsarea butonului de scanare
        scanButton.setOnClickListener {
            horizontalAnimator.cancel()
            pulseSet.cancel()
        }


        // Sets the flag icon from the saved preference at startup.
        updateLanguageIcon(languageCode)

        //			SCANARE
        // Configurare pentru scanare
        val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val scanResult = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
            // parseActivityResult returns null when the result cannot be read; a scan the user
            // cancelled comes back with null contents instead, which handleScanResult reports.
            if (scanResult != null) {
                handleScanResult(scanResult.contents)
            } else {
                binding.resultTextView.text = "Scanarea a eșuat. Încearcă din nou."
            }
        }

        // Each click stops the idle animations and then launches the scanner through the launcher
        // registered above.
        binding.scanButton.setOnClickListener {
            // cancel stops the animators at their current values, so the button keeps whatever
            // offset and scale it had when clicked.
            horizontalAnimator.cancel()
            pulseSet.cancel()
            val integrator = IntentIntegrator(this)
            // The orientation lock and the custom capture activity keep the scanner in portrait.
            integrator.setOrientationLocked(true)  // Blochează orientarea ecranului
            // Reads isSoundEnabled at click time, so a toggle takes effect on the next scan.
            integrator.setBeepEnabled(isSoundEnabled)
            integrator.setCaptureActivity(CaptureActivityPortrait::class.java)  // Lansează activitatea de scanare personalizată
            scanLauncher.launch(integrator.createScanIntent())
        }

        binding.soundToggleButton.setOnClickListener {
            // Only the flag and icon change here; the scanner reads the flag when it is next
            // launched.
            isSoundEnabled = !isSoundEnabled  // Schimbă starea sonorului
            updateVolumeIcon()  // Actualizează iconița de sunet
        }

        // Looked up with findViewById rather than through binding, and it points at the same view
        // that updateLanguageIcon changes.
        val languageToggleButton = findViewById<ImageButton>(R.id.languageToggleButton)
        languageToggleButton.setOnClickListener {
            toggleLanguage()
        }
    }

    /**
     * Preference file name and key shared by loadLanguagePreference and saveLanguagePreference;
     * changing either one loses the saved language.
     */
    companion object {
        private const val SHARED_PREFS = "app_preferences"
        private const val LANGUAGE_KEY = "language"
    }

}
