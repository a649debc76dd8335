/*
 * Pins the additive rules both screens share: which codes raise the warning and under which
 * heading, which earn the healthy notice, how codes are normalised, and how one language's part of
 * a bilingual ingredient text is cut out.
 */
package com.dorvalio.daddybusted

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdditiveRulesTest {
    // E1505 is healthy and suspect, E240 suspect and carcinogenic, E102 carcinogenic only.
    private val mixed = listOf("E1505", "en:e330", "E102,E240", "E300")

    @Test
    fun warningRulesOnBothScreens() {
        val romanian = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        romanian.checkAdditivesAndWarn(listOf("E300", "E322"))
        // A list holding only E300 and E322 opens no warning dialog.
        assertTrue(dialogMessages().isEmpty())
        romanian.checkAdditivesAndWarn(mixed)
        // The comma-joined entry is split, so E240 goes under suspect and E102 under carcinogenic;
        // E1505 is left out of the warning, and en:e330 is shown in its raw form.
        assertTrue(dialogMessages().last().contains(":\n\nAditivi suspecți:\nE240\n\nAditivi toxici:\nen:e330\n\nAditivi cancerigeni:\nE102\n\n*Disclaimer"))
        romanian.checkHealthyAdditivesAndNotify(mixed)
        assertTrue(dialogMessages().last().endsWith(":\nE1505\nE300\n"))

        val english = Robolectric.buildActivity(MainActivityEnglish::class.java).setup().get()
        english.checkAdditivesAndWarn(mixed)
        assertTrue(dialogMessages().last().contains(":\n\nSuspicious additives:\nE240\n\nToxic additives:\nen:e330\n\nCarcinogenic additives:\nE102\n\n*Disclaimer"))
        english.checkHealthyAdditivesAndNotify(mixed)
        assertTrue(dialogMessages().last().endsWith(":\nE1505\nE300\n"))
        romanian.checkAdditivesAndWarn(listOf("E262", "en:e340ii", "E927b"))
        assertTrue(dialogMessages().last().contains(":\n\nAditivi suspecți:\nE262\nen:e340ii\nE927b\n\n*Disclaimer"))
        english.checkAdditivesAndWarn(listOf("en:e340ii", "E927b"))
        assertTrue(dialogMessages().last().contains(":\n\nSuspicious additives:\nen:e340ii\nE927b\n\n*Disclaimer"))
        // Dialogs pile up across both activities: the mixed list gives two per screen and the two
        // later warnings add two more, while the first call added none.
        assertEquals(6, dialogMessages().size)

        // Normalising drops everything up to the colon and upper-cases the rest, keeping inner
        // spaces.
        for (normalize in listOf(romanian::normalizeAdditiveCode, english::normalizeAdditiveCode)) {
            assertEquals("E150D", normalize("en:e150d"))
            assertEquals("E322I", normalize("e322i"))
            assertEquals("NO CODE", normalize("fr:no code"))
        }

        // Extraction returns null for blank or null text and when its own language marker is
        // missing; otherwise it returns the text after the marker, up to the next marker.
        assertNull(romanian.extractRomanianSection(" "))
        assertNull(romanian.extractRomanianSection("EN Ingredients: sugar"))
        assertEquals("zahăr, cacao", romanian.extractRomanianSection("RO Ingrediente: zahăr, cacao EN Ingredients: sugar"))
        assertNull(english.extractEnglishSection(null))
        assertNull(english.extractEnglishSection("FR Ingrédients: sucre"))
        assertEquals("sugar, cocoa", english.extractEnglishSection("EN Ingredients: sugar, cocoa FR Ingrédients: sucre"))
    }
}
