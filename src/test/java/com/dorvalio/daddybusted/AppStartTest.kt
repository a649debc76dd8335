/*
 * Checks start-up: the package's launch intent opens the Romanian screen, both screens show their
 * labels in their own language, and a saved language choice changes which flag the launcher screen
 * shows.
 */
package com.dorvalio.daddybusted

import android.content.Context
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsRomanianScreenAndEnglishScreenStarts() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Resolving the launch intent through the package manager checks what the manifest
        // declares, not just that the class exists.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("SCANEAZĂ", main.findViewById<Button>(R.id.scanButton).text.toString())
        assertNotNull(main.findViewById<TextView>(R.id.resultTextView))
        assertNotNull(main.findViewById<ImageButton>(R.id.soundToggleButton))
        assertEquals("On", main.findViewById<TextView>(R.id.soundStatusText).text.toString())
        assertEquals(R.drawable.ic_language_ro, shadowOf(main.findViewById<ImageButton>(R.id.languageToggleButton).drawable).createdFromResId)
        // The screen must hide its action bar; the non-null assertion also requires that it has
        // one.
        assertFalse(main.supportActionBar!!.isShowing)
        assertEquals("Ro", main.findViewById<TextView>(R.id.languageStatusText).text.toString())

        val english = Robolectric.buildActivity(MainActivityEnglish::class.java).setup().get()
        assertEquals("SCAN", english.findViewById<Button>(R.id.scanButton).text.toString())
        assertEquals("En", english.findViewById<TextView>(R.id.languageStatusText).text.toString())

        // A saved English choice shows the English flag on the launcher screen.
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putString("language", "en").commit()
        // commit() writes synchronously, so this fresh screen reads the English choice during
        // setup. It is still MainActivity, and only its flag changes.
        val relaunched = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(R.drawable.ic_language_en, shadowOf(relaunched.findViewById<ImageButton>(R.id.languageToggleButton).drawable).createdFromResId)
    }
}
