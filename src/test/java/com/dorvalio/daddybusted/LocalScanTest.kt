/*
 * Drives whole scans on both screens with a barcode whose product the expected text describes,
 * with no mock server in this class. It checks the scanner intent, the styled result text, the
 * warning and healthy dialogs, and the failure message, then the sound and language toggles. The
 * helpers scan, resultText and dialogMessages take the camera's place by feeding a barcode back as
 * the scan result and then reading what the screen shows.
 */
package com.dorvalio.daddybusted

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.hardware.Camera
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class LocalScanTest {
    private val croissant = "5941234567892"

    /**
     * The first occurrence of the label must carry exactly one colour span, yellow, and exactly
     * one style span. The cast means the result must be styled text; a plain String fails here.
     */
    private fun assertYellowBoldLabel(text: CharSequence, label: String) {
        val start = text.indexOf(label)
        val spanned = text as Spanned
        val colours = spanned.getSpans(start, start + label.length, ForegroundColorSpan::class.java)
        assertEquals(Color.YELLOW, colours.single().foregroundColor)
        assertEquals(1, spanned.getSpans(start, start + label.length, StyleSpan::class.java).size)
    }

    @Test
    fun romanianScanShowsLocalProductAndItsDialogs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = scan(activity, croissant)
        // The scan button must start the portrait capture screen with the orientation-lock extra
        // set.
        assertEquals(CaptureActivityPortrait::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", false))
        // The scanner screen itself opens, portrait, once the camera is there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Registering camera 0, together with the granted permission, lets the capture screen
        // finish setup.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val scanner = Robolectric.buildActivity(CaptureActivityPortrait::class.java, intent).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanner.requestedOrientation)

        val text = resultText(activity)
        assertTrue(text.startsWith("Produs: Croissant cu cremă de cacao\nBrand: Dulcinea\nIngrediente: făină de grâu,"))
        // The long ingredient list must be cut short with this tail.
        assertTrue(text.contains("(... etc vezi eticheta"))
        assertTrue(text.contains("\nAditivi: E471, E322, E330, E300, E202, E211\nAlergeni: gluten, lapte, ouă, soia\nNutriscore: E"))
        assertYellowBoldLabel(text, "Produs:")
        assertYellowBoldLabel(text, "Nutriscore:")

        // Destructuring needs at least two dialogs: the warning comes first and the healthy notice
        // second.
        val (warning, healthy) = dialogMessages()
        assertTrue(warning.startsWith("BUSTED!"))
        // Within each group the codes keep the product's order, E471, E322, E330, E300, E202,
        // E211. So E471 and E202 are suspect, E330 is toxic and E211 carcinogenic, which leaves
        // E322 and E300 for the healthy notice.
        assertTrue(warning.contains("\nAditivi suspecți:\nE471\nE202\n\nAditivi toxici:\nE330\n\nAditivi cancerigeni:\nE211\n"))
        assertTrue(healthy.startsWith("✅") && healthy.endsWith(":\nE322\nE300\n"))

        // A cancelled scan must replace the whole result text; assertEquals proves no product text
        // is left behind.
        scan(activity, null)
        assertEquals("Scanarea a eșuat. Încearcă din nou.", resultText(activity).toString())
    }

    @Test
    fun englishScanShowsLocalProductAndItsDialogs() {
        val activity = Robolectric.buildActivity(MainActivityEnglish::class.java).setup().get()
        assertEquals(CaptureActivityPortrait::class.java.name, scan(activity, croissant).component!!.className)

        val text = resultText(activity)
        assertTrue(text.startsWith("Product: Croissant with cocoa cream\nBrand: Dulcinea\nIngredients: wheat flour,"))
        assertTrue(text.contains("\nAdditives: E471, E322, E330, E300, E202, E211\nAllergens: gluten, milk, eggs, soy\nNutriscore: E"))
        assertYellowBoldLabel(text, "Product:")
        assertYellowBoldLabel(text, "Allergens:")

        val (warning, healthy) = dialogMessages()
        assertTrue(warning.contains("\nSuspicious additives:\nE471\nE202\n\nToxic additives:\nE330\n\nCarcinogenic additives:\nE211\n"))
        assertTrue(healthy.endsWith(":\nE322\nE300\n"))

        scan(activity, null)
        assertEquals("The scan failed. Try again.", resultText(activity).toString())
    }

    @Test
    fun soundToggleFlipsIconAndTextAndNextScanBeep() {
        for (screen in listOf(MainActivity::class.java, MainActivityEnglish::class.java)) {
            val activity: Activity = Robolectric.buildActivity(screen).setup().get()
            val button = activity.findViewById<ImageButton>(R.id.soundToggleButton)
            val status = activity.findViewById<TextView>(R.id.soundStatusText)

            button.performClick()
            assertEquals(R.drawable.ic_volume_off, shadowOf(button.drawable).createdFromResId)
            assertEquals("Off", status.text.toString())
            assertEquals(activity.getColor(R.color.gray), status.currentTextColor)
            // The default here is true, so reading false proves the intent really carries
            // BEEP_ENABLED set to false; the cancelled scan only serves to capture the launch
            // intent.
            assertFalse(scan(activity, null).getBooleanExtra("BEEP_ENABLED", true))

            button.performClick()
            assertEquals(R.drawable.ic_volume_on, shadowOf(button.drawable).createdFromResId)
            assertEquals("On", status.text.toString())
            assertEquals(activity.getColor(R.color.yellow), status.currentTextColor)
            // The default is false this time, so reading true proves the extra is set.
            assertTrue(scan(activity, null).getBooleanExtra("BEEP_ENABLED", false))
        }
    }

    @Test
    fun languageToggleSavesChoiceAndOpensOtherScreen() {
        val romanian = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        romanian.findViewById<ImageButton>(R.id.languageToggleButton).performClick()
        // Both screens write the same app_preferences file, so the English click below overwrites
        // en with ro.
        val prefs = romanian.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        assertEquals("en", prefs.getString("language", null))
        // Switching must start the other screen and finish this one, so the old screen does not
        // stay behind.
        assertEquals(MainActivityEnglish::class.java.name, shadowOf(romanian).nextStartedActivity.component!!.className)
        assertTrue(romanian.isFinishing)

        val english = Robolectric.buildActivity(MainActivityEnglish::class.java).setup().get()
        english.findViewById<ImageButton>(R.id.languageToggleButton).performClick()
        assertEquals("ro", prefs.getString("language", null))
        assertEquals(MainActivity::class.java.name, shadowOf(english).nextStartedActivity.component!!.className)
        assertTrue(english.isFinishing)
    }
}
