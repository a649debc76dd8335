/*
 * Inflates activity_main without a parent and looks up its six controls by id once, at
 * construction, so the screen reads them as plain properties and must set root as its content
 * view.
 */
package com.dorvalio.daddybusted.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.dorvalio.daddybusted.R

/** View binding for activity_main.xml, written by hand as Gradle's view binding would generate it. */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Each property has a non-null type, so Kotlin checks the lookup: a layout lacking one of
     * these ids makes construction throw instead of yielding a null view.
     */
    val scanButton: Button = root.findViewById(R.id.scanButton)
    val resultTextView: TextView = root.findViewById(R.id.resultTextView)
    val soundToggleButton: ImageButton = root.findViewById(R.id.soundToggleButton)
    val soundStatusText: TextView = root.findViewById(R.id.soundStatusText)
    val languageToggleButton: ImageButton = root.findViewById(R.id.languageToggleButton)
    val languageStatusText: TextView = root.findViewById(R.id.languageStatusText)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
