/*
 * Shared by the scan tests: these helpers feed a scanner answer to a screen, wait for its result
 * text and read back every dialog shown so far.
 */
package com.dorvalio.daddybusted

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Taps the scan button and hands back what the scanner would: the barcode, or a cancel when null. */
fun scan(activity: Activity, barcode: String?): Intent {
    activity.findViewById<TextView>(R.id.scanButton).performClick()
    val started = shadowOf(activity).nextStartedActivityForResult
    val result = barcode?.let { Intent().putExtra("SCAN_RESULT", it) }
    // The launch intent is answered with RESULT_OK and SCAN_RESULT for a barcode, or with
    // RESULT_CANCELED and no data for null.
    shadowOf(activity).receiveResult(started.intent, if (barcode != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
    return started.intent
}

/** The result text once the lookup has written it, waiting for a network answer if needed. */
fun resultText(activity: Activity): CharSequence {
    val view = activity.findViewById<TextView>(R.id.resultTextView)
    // Polls up to 200 rounds of 50 ms, about ten seconds, running posted main-thread work each
    // round; text that is still empty after that is returned as it is.
    for (i in 0 until 200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (view.text.isNotEmpty()) break
        Thread.sleep(50)
    }
    return view.text
}

fun dialogMessages(): List<String> =
    ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).message.toString() }
