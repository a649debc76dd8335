/*
 * Scans a product barcode and shows the product's details and additive warnings, with English
 * interface text. onCreate applies the saved language, starts the scan button animations and sets
 * up the scanner launch, whose result goes to handleScanResult. handleScanResult first looks the
 * barcode up in a bundled JSON asset and, if it is not there, asks a remote product API. It then
 * writes a styled summary into resultTextView and passes the additive codes to
 * checkAdditivesAndWarn and checkHealthyAdditivesAndNotify. Those two methods sort the codes
 * against four fixed code lists and may open dialogs. The language toggle saves its choice to
 * shared preferences and replaces this activity with the one for the new language.
 */
package com.dorvalio.daddybusted

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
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
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.zxing.integration.android.IntentIntegrator
import com.dorvalio.daddybusted.databinding.ActivityMainEnglishBinding
import com.dorvalio.daddybusted.model.RetrofitInstance
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivityEnglish : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener is attached, so every later use of the views
     * through it finds it set.
     */
    private lateinit var binding: ActivityMainEnglishBinding
    private var productsData: ProductsData? = null
    /**
     * Read when a scan is launched, so toggling the sound changes only the beep of the next scan,
     * not one already running.
     */
    private var isSoundEnabled = true
    /**
     * Starts as "en" on each new instance, so in this activity the first toggle always switches to
     * "ro".
     */
    private var currentLanguage = "en"

    companion object {
        /**
         * loadLanguagePreference and saveLanguagePreference both use this file name and key, so
         * they must stay the same for a saved choice to be read back.
         */
        private const val SHARED_PREFS = "app_preferences"
        private const val LANGUAGE_KEY = "language"
    }

    /**
     * Gson fills fields by their names, so the JSON keys must match these names exactly, including
     * the capitalised ones such as "Product" and "Nutriscore".
     */
    data class LocalProduct(
        val barcode: String,
        val Product: String,
        val Brand: String,
        val Ingredients: String,
        val Additives: List<String>,
        val Allergens: List<String>,
        val Nutriscore: String
    )

    /**
     * All four lists hold uppercase E-number codes, compared against the output of
     * normalizeAdditiveCode. A code can appear in more than one list: E240 and E110 are also in
     * cancerAdditives, and E1505 and E1520 are also in healthyAdditives. checkAdditivesAndWarn
     * settles such cases by its check order. A code that appears twice in one list has no effect,
     * because membership is tested with "in".
     */
    private val suspectAdditives = listOf("E125", "E415", "E240", "E241", "E477", "E141", "E150", "E172", "E173", "E110",
        "E120","E124", "E128", "E131", "E142", "E151", "E153", "E154", "E155", "E160", "E160B","E160A","E161B", "E163", "E500", "E579", "E471",
        "E202", "E503", "E950", "E432", "E955", "E451", "E127", "E104","E900", "E900A", "E509", "E340II","E133", "E262", "E282", "E250", "E1505", "E210",
        "E957", "E959", "E962", "E1520", "E343", "E405", "E460", "E476", "E477", "E442", "E478", "E481", "E482", "E483", "E491", "E492", "E493", "E494", "E495",
        "E900", "E903", "E905", "E912", "E920", "E927B", "E951", "E242", "E513", "E514", "E515", "E516", "E517", "E518", "E518", "E921")

    /**
     * Checked only after suspectAdditives, so a code found in both lists is reported as suspect,
     * not toxic.
     */
    private val toxicAdditives = listOf("E220", "E221", "E222", "E224", "E338", "E339", "E340", "E341", "E407", "E450", "E461",
        "E463", "E465", "E466", "E230", "E231", "E232", "E233", "E200", "E311", "E312", "E330", "E422", "E522", "E524", "E239", "E525", "E528", "E531",
        "E541", "E1210", "E574", "E580", "E103", "E107", "E150D", "E161G", "E212", "E223","E225","E226","E227","E228","E239","E251","E249","E252","E280",
        "E284","E310","E320","E321","E331","E332","E333","E370","E375","E416","E421","E440","E473","E474","E479","E501","E507","E512","E526","E529","E530",
        "E540","E578","E913", "E914", "E925", "E926","E1105")

    /**
     * Checked last, so E240 and E110 count as suspect, because they are also in suspectAdditives.
     */
    private val cancerAdditives = listOf("E123", "E211", "E213", "E214", "E215", "E217", "E621", "E631", "E632", "E633",
        "E627", "E628", "E629", "E634", "E635", "E240", "E110", "E954", "E952", "E150C", "E510", "E520", "E527", "E622", "E623", "E942",
        "E943A", "E943B", "E924", "E927A", "E171", "E180", "E216","E102","E129")

    /**
     * Checked before the other lists, so a code found here is never reported in the warning
     * dialog. It is listed only in the healthy dialog.
     */
    private val healthyAdditives = listOf("E306", "E290", "E307", "E308", "E309", "E140", "E322", "E101", "E636", "E410", "E181","E162", "E260", "E270", "E300", "E301", "E414", "E362","E261", "E326", "E401",
        "E967", "E100", "E1201", "E1202", "E1203", "E1400", "E1401", "E1402", "E1403", "E1404", "E965", "E1410", "E1412", "E1413", "E1414", "E1420", "E966", "E999","E1422","E1440","E1442","E1450","E1451","E1505","E1510","E1517","E1518","E1519","E1520",
    "E904", "E906", "E907", "E908")

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppLocale(this, loadLanguagePreference())
        supportActionBar?.hide()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        binding = ActivityMainEnglishBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.languageToggleButton.setOnClickListener {
            toggleLanguage()
        }

        val scanButton = binding.scanButton
        // The button slides between -25 and +25 pixels on the x axis. Each pass takes 2200 ms and
        // then reverses, with no end, until it is cancelled.
        val translateAnimator = ObjectAnimator.ofFloat(scanButton, "translationX", -25f, 25f)
        translateAnimator.duration = 2200
        translateAnimator.repeatMode = ObjectAnimator.REVERSE
        translateAnimator.repeatCount = ObjectAnimator.INFINITE
        translateAnimator.start()

        // Each scale animator goes 1 → 1.2 → 1 in 1400 ms. The AnimatorSet starts both together,
        // so the button grows and shrinks evenly while it slides.
        val scaleXAnimator = ObjectAnimator.ofFloat(scanButton, "scaleX", 1f, 1.2f, 1f).apply { duration = 1400; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE }
        val scaleYAnimator = ObjectAnimator.ofFloat(scanButton, "scaleY", 1f, 1.2f, 1f).apply { duration = 1400; repeatMode = ObjectAnimator.REVERSE; repeatCount = ObjectAnimator.INFINITE }
        val scaleAnimatorSet = AnimatorSet().apply { playTogether(scaleXAnimator, scaleYAnimator); start() }

        scanButton.setOnClickListener {
            translateAnimator.cancel()
            scaleAnimatorSet.cancel()
        }

        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the activity is started. It turns the returned intent into an
        // IntentResult.
        val barcodeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val intentResult = IntentIntegrator.parseActivityResult(result.resultCode, result.data)
            if (intentResult != null) {
                // contents can be null even when intentResult exists. handleScanResult handles
                // that case with its own failure message.
                handleScanResult(intentResult.contents)
            } else {
                binding.resultTextView.text = "Scan faild!Please try again..."
            }
        }

        // Stops both animations, then builds a portrait-locked scan intent. The beep follows the
        // current isSoundEnabled value, and the capture screen class is set to
        // CaptureActivityPortrait.
        binding.scanButton.setOnClickListener {
            translateAnimator.cancel()
            scaleAnimatorSet.cancel()
            val integrator = IntentIntegrator(this)
            integrator.setOrientationLocked(true)
            integrator.setBeepEnabled(isSoundEnabled)
            integrator.setCaptureActivity(CaptureActivityPortrait::class.java)
            barcodeLauncher.launch(integrator.createScanIntent())
        }

        binding.soundToggleButton.setOnClickListener {
            // Flips the flag first so that updateVolumeIcon shows the new state.
            isSoundEnabled = !isSoundEnabled
            updateVolumeIcon()
        }
    }

    private fun loadLanguagePreference(): String {
        val prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        // Returns "en" when nothing has been saved yet; the elvis covers the nullable return type
        // of getString.
        return prefs.getString(LANGUAGE_KEY, "en") ?: "en"
    }

    private fun saveLanguagePreference(lang: String) {
        val prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        // apply() writes asynchronously, so the saved value may reach disk after the activity
        // switch in toggleLanguage.
        prefs.edit().apply { putString(LANGUAGE_KEY, lang); apply() }
    }

    /**
     * Sets the JVM default locale, then updates this activity's resources with a configuration for
     * that locale, so later resource lookups follow lang.
     */
    private fun setAppLocale(activity: Activity, lang: String) {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration().apply { setLocale(locale) }
        activity.applicationContext.createConfigurationContext(config)
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

    private fun toggleLanguage() {
        // "en" becomes "ro", and any other value becomes "en".
        val newLang = if (currentLanguage == "en") "ro" else "en"
        // Saved before switching, so the new choice can be read back from the same preferences
        // file.
        saveLanguagePreference(newLang)
        setAppLocale(this, newLang)

        findViewById<TextView>(R.id.languageStatusText).text = if (newLang == "en") "En" else "ro"
        // "ro" opens MainActivity and "en" reopens this class. finish() then closes the current
        // instance, so the back stack does not keep the old screen.
        val intent = if (newLang == "ro") Intent(this, MainActivity::class.java) else Intent(this, MainActivityEnglish::class.java)
        startActivity(intent)
        finish()
        currentLanguage = newLang
    }

    private fun updateVolumeIcon() {
        // Sets the icon, the label and the label colour together, so they always show the same
        // state.
        if (isSoundEnabled) {
            binding.soundToggleButton.setImageResource(R.drawable.ic_volume_on)
            binding.soundStatusText.text = "On"
            binding.soundStatusText.setTextColor(ContextCompat.getColor(this, R.color.yellow))
        } else {
            binding.soundToggleButton.setImageResource(R.drawable.ic_volume_off)
            binding.soundStatusText.text = "Off"
            binding.soundStatusText.setTextColor(ContextCompat.getColor(this, R.color.gray))
        }
    }

    @SuppressLint("SetTextI18n")
    private fun handleScanResult(contents: String?) {
        if (contents != null) {
            lifecycleScope.launch {
                try {
                    val inputStream = assets.open("en_products.json")
                    val reader = InputStreamReader(inputStream)
                    val gson = Gson()
                    // The asset must be a JSON object with a "products" array, as ProductsData
                    // expects. use closes the reader even if parsing throws.
                    val productsData = reader.use { gson.fromJson(it, ProductsData::class.java) }
                    // If several records share a barcode, firstOrNull returns the first one.
                    val product = productsData.products.firstOrNull { it.barcode == contents }

                    if (product != null) {
                        // Splits on commas, trims each part, drops empty parts and keeps at most
                        // 8. Example: "sugar, , milk " becomes ["sugar", "milk"]. This local path
                        // adds the "etc" suffix whenever any ingredient remains, even when there
                        // are fewer than 8.
                        val cleanIngredients = product.Ingredients.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(8)
                        val ingredientsText = if (cleanIngredients.isNotEmpty()) "${cleanIngredients.joinToString(", ")} (... etc see the label 😊)" else "Oops! Ingredient information unavailable...😡"
                        val hardcodedResponse = """
                               Product: ${product.Product}
                               Brand: ${product.Brand}
                               Ingredients: $ingredientsText
                               Additives: ${product.Additives.joinToString(", ")}
                               Allergens: ${product.Allergens.joinToString(", ")}
                               Nutriscore: ${product.Nutriscore}
                        """.trimIndent()

                        // Each label gets three spans: yellow, bold and 1.2× size. The offsets
                        // come from indexOf, which finds the first place the label text occurs.
                        // The labels are always in the template, so the start is never -1.
                        val spannable = SpannableStringBuilder(hardcodedResponse)
                        spannable.setSpan(ForegroundColorSpan(Color.YELLOW), hardcodedResponse.indexOf("Product:"), hardcodedResponse.indexOf("Product:") + "Product:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(StyleSpan(Typeface.BOLD), hardcodedResponse.indexOf("Product:"), hardcodedResponse.indexOf("Product:") + "Product:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(RelativeSizeSpan(1.2f), hardcodedResponse.indexOf("Product:"), hardcodedResponse.indexOf("Product:") + "Product:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(Color.YELLOW), hardcodedResponse.indexOf("Brand:"), hardcodedResponse.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(StyleSpan(Typeface.BOLD), hardcodedResponse.indexOf("Brand:"), hardcodedResponse.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(RelativeSizeSpan(1.2f), hardcodedResponse.indexOf("Brand:"), hardcodedResponse.indexOf("Brand:") + "Brand:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(Color.YELLOW), hardcodedResponse.indexOf("Ingredients:"), hardcodedResponse.indexOf("Ingredients:") + "Ingredients:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(StyleSpan(Typeface.BOLD), hardcodedResponse.indexOf("Ingredients:"), hardcodedResponse.indexOf("Ingredients") + "Ingredients:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(RelativeSizeSpan(1.2f), hardcodedResponse.indexOf("Ingredients:"), hardcodedResponse.indexOf("Ingredients:") + "Ingredients:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(Color.YELLOW), hardcodedResponse.indexOf("Additives"), hardcodedResponse.indexOf("Additives:") + "Additives:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(StyleSpan(Typeface.BOLD), hardcodedResponse.indexOf("Additives:"), hardcodedResponse.indexOf("Additives:") + "Additives:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(RelativeSizeSpan(1.2f), hardcodedResponse.indexOf("Additives:"), hardcodedResponse.indexOf("Additives:") + "Additives:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(Color.YELLOW), hardcodedResponse.indexOf("Allergens:"), hardcodedResponse.indexOf("Allergens:") + "Allergens:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(StyleSpan(Typeface.BOLD), hardcodedResponse.indexOf("Allergens:"), hardcodedResponse.indexOf("Allergens:") + "Allergens:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(RelativeSizeSpan(1.2f), hardcodedResponse.indexOf("Allergens:"), hardcodedResponse.indexOf("Allergens:") + "Allergens:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(Color.YELLOW), hardcodedResponse.indexOf("Nutriscore:"), hardcodedResponse.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(StyleSpan(Typeface.BOLD), hardcodedResponse.indexOf("Nutriscore:"), hardcodedResponse.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(RelativeSizeSpan(1.2f), hardcodedResponse.indexOf("Nutriscore:"), hardcodedResponse.indexOf("Nutriscore:") + "Nutriscore:".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        binding.resultTextView.text = spannable
                        // Trimmed here. checkAdditivesAndWarn also splits entries on commas, so an
                        // entry such as "E330, E322" is checked as two codes.
                        val additives = product.Additives.map { it.trim() }
                        checkAdditivesAndWarn(additives)
                        checkHealthyAdditivesAndNotify(additives)
                    } else {
                        // Reached only when the barcode is not in the local asset. The barcode is
                        // sent with "ro" as the second argument.
                        val response = RetrofitInstance.api.getProductInfo(contents, "ro")

                        if (response.isSuccessful) {
                            // A successful response can still have no product, and that case is
                            // handled in the else branch at the end.
                            val product = response.body()?.product

                            if (product != null) {
                                // Product name: EN → FR → Generic → Keywords
                                val productName = product.product_name_en?.takeIf { it.isNotBlank() }
                                    ?: product.product_name_fr?.takeIf { it.isNotBlank() }
                                    ?: product.product_name
                                    ?: product._keywords?.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "($it)" }
                                    ?: "Ups!Informații despre ingrediente indisponibile...😡"

                                // Ingredients: EN → extracted EN section → FR → Generic
                                val rawIngredients = product.ingredients_text_en?.takeIf { it.isNotBlank() }
                                    ?: extractEnglishSection(product.ingredients_text)
                                    ?: product.ingredients_text_fr?.takeIf { it.isNotBlank() }
                                    ?: product.ingredients_text
                                    ?: "Oops! Information about ingredients unavailable... 😡"

                                // Uses the same split as the local path. Here, though, the suffix
                                // is added only when the full count is over 8. Example: 10
                                // ingredients show the first 8 plus the suffix, while 5 show all
                                // five with no suffix. The suffix is joined with no space in
                                // front.
                                val cleanIngredients = rawIngredients.split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(8).joinToString(", ")
                                val ingredientsText = if (cleanIngredients.isNotEmpty()) {
                                    val totalCount = rawIngredients.split(",").map { it.trim() }.filter { it.isNotEmpty() }.size
                                    if(totalCount>8) "$cleanIngredients(... etc see the label 😊)" else cleanIngredients} else "Oops! Ingredient information unavailable...😡"

                                // A tag such as "en:e330" becomes "E330". If the list is null or
                                // empty, the text is "Without Additives".
                                val additivesText = product.additives_tags?.takeIf { it.isNotEmpty() }?.joinToString(", ") {
                                    it.substringAfter(":").uppercase()
                                } ?: "Without Additives"

                                // Allergens: tags → ingredients based (ignore 2-letter codes) → user based
                                val regex = "\\(\\w{2}\\)".toRegex()
                                // The branches are tried in order, and the first one that matches
                                // wins. Tag lists are preferred to the free-text fields.
                                // regex.matches needs the whole trimmed string to be a
                                // two-character code in parentheses, such as "(en)", before a
                                // value is skipped.
                                val allergensText = when {
                                    !product.allergens_tags.isNullOrEmpty() -> {
                                        product.allergens_tags.joinToString(", ") { it.substringAfter(":").uppercase() }
                                    }
                                    !product.allergens_from_ingredients.isNullOrBlank() && !regex.matches(product.allergens_from_ingredients.trim()) -> {
                                        product.allergens_from_ingredients.trim()
                                    }
                                    !product.allergens_from_user.isNullOrBlank() && !regex.matches(product.allergens_from_user.trim()) -> {
                                        product.allergens_from_user.trim()
                                    }
                                    else -> "Attention!! Allergen information unavailable! 😡"
                                }
                                // Goes to standard output only. It does not change what is shown.
                                println("Founded Allergens: ${allergensText}")

                                // A null grade becomes "N/A". That value falls to the else
                                // branches below, giving "Unknown Nutriscore." and white text.
                                val nutriLevel = product.nutriscore_grade?.uppercase() ?: "N/A"
                                val nutriText = when (nutriLevel) {
                                    "A" -> "A ✅ -> From a nutritional perspective, this product can be consumed daily."
                                    "B" -> "B 🟢 -> From a nutritional perspective, this product can be consumed in moderation."
                                    "C" -> "C 🚫 -> From a nutritional perspective, this product should be consumed occasionally."
                                    "D" -> "D 🚫 -> From a nutritional perspective, this product should be consumed rarely."
                                    "E" -> "E 🚫 -> From a nutritional perspective, this product should be consumed very rarely."
                                    else -> "Unknown Nutriscore."
                                }

                                val nutriSpannable = SpannableString("NutriScore: $nutriLevel").apply {
                                    val color = when (nutriLevel) {
                                        "A", "B" -> Color.GREEN
                                        "C", "D", "E" -> Color.RED
                                        else -> Color.WHITE
                                    }
                                    // "NutriScore: " is 12 characters long, so the span covers
                                    // only the grade. For "NutriScore: A" it covers index 12 to
                                    // 13, the letter A.
                                    setSpan(ForegroundColorSpan(color), 12, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }

                                val displayText = """
                           
                               Product: $productName
                               Brand: ${product.brands}
                               Ingredients: $ingredientsText
                               Additives: $additivesText
                               Allergens: $allergensText
                               Nutriscore: $nutriText
                        """.trimIndent()

                                // The builder is made from displayText, so offsets found in
                                // displayText match the offsets in the builder.
                                val spannable = SpannableStringBuilder(displayText)

                                // A local function that closes over displayText and spannable. It
                                // applies the same three label spans as the local path, at the
                                // first place the prefix occurs.
                                fun addBoldYellowBigger(prefix: String) {
                                    val start = displayText.indexOf(prefix)
                                    val end = start + prefix.length
                                    spannable.setSpan(ForegroundColorSpan(Color.YELLOW), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    spannable.setSpan(RelativeSizeSpan(1.2f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }

                                addBoldYellowBigger("Product:")
                                addBoldYellowBigger("Brand:")
                                addBoldYellowBigger("Ingredients:")
                                addBoldYellowBigger("Additives:")
                                addBoldYellowBigger("Allergens:")
                                addBoldYellowBigger("Nutriscore:")

                                // Appended after all label spans are set. Adding at the end does
                                // not move the earlier offsets, and append keeps the colour span
                                // of nutriSpannable.
                                spannable.append("\n")
                                spannable.append(nutriSpannable)

                                binding.resultTextView.text = spannable

                                // Check additives
                                val parsedAdditives = product.additives_tags?.map { normalizeAdditiveCode(it) } ?: emptyList()
                                // The codes here are already normalized, so the dialogs list forms
                                // like "E330". The local path passes raw trimmed entries instead.
                                checkAdditivesAndWarn(parsedAdditives)
                                checkHealthyAdditivesAndNotify(parsedAdditives)

                            } else {
                                // The request succeeded but the response had no product for this
                                // barcode.
                                binding.resultTextView.text = "Sorry, this product is not in the database! 😔"
                            }
                        } else {
                            // Shows the raw error body. If there is no body, it shows the text
                            // "null".
                            binding.resultTextView.text = "API Error: ${response.errorBody()?.string()}"
                        }
                    }
                } catch (e: Exception) {
                    // Reached by any exception in the coroutine, such as a missing asset, a JSON
                    // parse failure or a network failure. The inner catch tries one more text
                    // assignment if the first one throws.
                    try {
                        binding.resultTextView.text = "Try again! API connection issues (Database issue)... 😔: ${e.message}"
                    } catch (inner: Exception) {
                        binding.resultTextView.text = "Error: ${inner.message}"
                    }
                }
            }
        } else {
            // Reached when the scanner returned no contents.
            binding.resultTextView.text = "The scan failed. Try again."
        }
    }
        fun extractEnglishSection(text: String?): String? {
            if (text.isNullOrBlank()) return null
            // The terminator \s[A-Z]{2}\s is case-sensitive, so only an uppercase language code
            // such as " FR " ends the capture, not a word such as " of ". Example: "EN
            // Ingredients: sugar, cocoa FR Ingrédients: ..." yields "sugar, cocoa". A text without
            // an "EN ... Ingredients" marker returns null, so the caller falls through to the
            // French text.
            val regex = Regex("EN.*?Ingredients[:\\s](.+?)(?:(?-i:\\s[A-Z]{2}\\s)|$)", RegexOption.IGNORE_CASE)
            val match = regex.find(text)
            // Group 1 is the lazily matched text between the marker and the terminator. With
            // IGNORE_CASE, the "EN" and "Ingredients" parts match in any letter case.
            return match?.groups?.get(1)?.value?.trim()
        }

    fun normalizeAdditiveCode(code: String): String {
        // substringAfter returns the whole string when there is no colon, so "e150d" and
        // "en:e150d" both become "E150D". The regex then takes the first E-number with its
        // trailing letters. If there is none, the uppercased text is returned as it is.
        val raw = code.substringAfter(":").uppercase()
        val match = Regex("(E\\d+[A-Z]*)").find(raw)
        return match?.value ?: raw
    }

    fun checkAdditivesAndWarn(additives: List<String>) {
        // Entries may hold several comma-separated codes, so they are flattened into single
        // trimmed items before matching.
        val allAdditives = additives.flatMap { it.split(",") }.map { it.trim() }
        val foundSuspect = mutableListOf<String>()
        val foundToxic = mutableListOf<String>()
        val foundCarcinogenic = mutableListOf<String>()

        // Matching uses the normalized code, but the message lists the original entry. For
        // example, "en:e240" is matched as E240 and shown as "en:e240".
        allAdditives.forEach { additive ->
            val normalized = normalizeAdditiveCode(additive)
            // The healthy list takes priority, so E1505 and E1520 never appear as suspect.
            if (normalized in healthyAdditives) return@forEach
            // The first matching list wins, so each additive is put in at most one group. A code
            // found in no list is ignored.
            when {
                normalized in suspectAdditives -> foundSuspect.add(additive)
                normalized in toxicAdditives -> foundToxic.add(additive)
                normalized in cancerAdditives -> foundCarcinogenic.add(additive)
            }
        }

        // No dialog is shown unless at least one group has an entry.
        if (foundSuspect.isNotEmpty() || foundToxic.isNotEmpty() || foundCarcinogenic.isNotEmpty()) {
            val message = buildString {
                append("BUSTED! ⚠️ ⚠️ ⚠️This product contains the following ADDITIVES (www.efsa.europa.eu):\n")
                if (foundSuspect.isNotEmpty()) {
                    append("\nSuspicious additives:\n")
                    foundSuspect.forEach { append("$it\n") }
                }
                if (foundToxic.isNotEmpty()) {
                    append("\nToxic additives:\n")
                    foundToxic.forEach { append("$it\n") }
                }
                if (foundCarcinogenic.isNotEmpty()) {
                    append("\nCarcinogenic additives:\n")
                    foundCarcinogenic.forEach { append("$it\n") }
                }
                append("\n*Disclaimer: The effects of additives on health may vary depending on the product and quantities consumed. Regulations by authorities regarding recommended quantities cannot be controlled! The choice is yours...\n")
            }
            showWarningDialog(message)
        }
    }

    fun checkHealthyAdditivesAndNotify(additives: List<String>) {
        val allAdditives = additives.flatMap { it.split(",") }.map { it.trim() }
        // Keeps the original entries whose normalized code is in healthyAdditives. This also
        // counts codes that checkAdditivesAndWarn skipped for being healthy, so both dialogs can
        // open for one scan.
        val foundHealthy = allAdditives.filter { normalizeAdditiveCode(it) in healthyAdditives }

        if (foundHealthy.isNotEmpty()) {
            val message = buildString {
                append("✅ This additive(s) is not on the lists of toxic, suspicious, or dangerous additives. (www.efsa.europa.eu):\n")
                foundHealthy.forEach { append("$it\n") }
            }
            showHealthyDialog(message)
        }
    }

    private suspend fun loadProductsInChunks(barcode: String): LocalProduct? {
        // Reads products.json as a stream. Its top level must be a JSON array of LocalProduct
        // objects.
        val inputStream = assets.open("products.json")
        val reader = JsonReader(InputStreamReader(inputStream, "UTF-8"))
        val gson = Gson()
        reader.beginArray()
        // Parses one element at a time, so the whole array is never held in memory. The first
        // record with a matching barcode is returned, and the reader is closed first.
        while (reader.hasNext()) {
            val product = gson.fromJson<LocalProduct>(reader, LocalProduct::class.java)
            if (product.barcode == barcode) {
                reader.close()
                return product
            }
        }
        // Reached only after every element has been read without a match.
        reader.endArray()
        reader.close()
        return null
    }

    private fun displayLocalProductInfo(product: LocalProduct) {
        // Builds plain text with no spans, one labelled line per field. The lists are joined with
        // ", ".
        val spannable = SpannableString("Product: ${product.Product}\nBrand: ${product.Brand}\nIngredients: ${product.Ingredients}\nAdditives: ${product.Additives.joinToString(", ")}\nAllergens: ${product.Allergens.joinToString(", ")}\nNutriScore: ${product.Nutriscore}")
        binding.resultTextView.text = spannable
    }

    private fun searchInLocalDatabase(barcode: String): LocalProduct? {
        val inputStream = assets.open("en_products.json")
        val reader = InputStreamReader(inputStream)
        val gson = Gson()
        // Parses the whole en_products.json, the same asset that handleScanResult reads, and
        // returns the first record with a matching barcode, or null.
        val productsData = gson.fromJson(reader, ProductsData::class.java)
        return productsData.products.firstOrNull { it.barcode == barcode }
    }

    private fun showWarningDialog(message: String) {
        val spannable = SpannableString(message)
        // The red colour spans the whole message. The title is a separate TextView, so its style
        // does not depend on the message text.
        spannable.setSpan(ForegroundColorSpan(Color.RED), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val title = TextView(this).apply {
            text = "Attention :"
            textSize = 20f
            setPadding(4, 4, 4, 4)
            setTextColor(Color.RED)
            // The title text is drawn with stroke style at width 5, which gives it outlined
            // lettering.
            paint.apply { style = Paint.Style.STROKE; strokeWidth = 5f; color = Color.BLACK }
        }
        AlertDialog.Builder(this).apply {
            setCustomTitle(title)
            setMessage(spannable)
            // A null listener means the OK button only dismisses the dialog.
            setPositiveButton("OK", null)
            show()
        }
    }

    private fun showHealthyDialog(message: String) {
        val spannable = SpannableString(message)
        // Uses the same parsed green for the message span and the title, so the two always match.
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#006400")), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val title = TextView(this).apply {
            text = "Information :"
            textSize = 20f
            setPadding(4, 4, 4, 4)
            setTextColor(Color.parseColor("#006400"))
            paint.apply { style = Paint.Style.STROKE; strokeWidth = 5f; color = Color.BLACK }
        }
        AlertDialog.Builder(this).apply {
            setCustomTitle(title)
            setMessage(spannable)
            setPositiveButton("OK", null)
            show()
        }
    }

    data class ProductsData(val products: List<LocalProduct>)
}
