/*
 * Builds a settings screen from intent extras: four formatted info lines, a button that opens the
 * parentsUrl extra, and one row per key of a JSON settings extra. A boolean gets a switch and any
 * other value gets a text field. Every change is written at once to the preferences file named by
 * ResourceUtil. If the JSON fails to parse, the error view is shown and any rows already added
 * stay.
 */
package com.renratia.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.renratia.Logging
import com.renratia.R
import com.renratia.extensions.isDouble
import com.renratia.extensions.isInteger
import com.renratia.utils.ResourceUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Lists the game's settings and writes each edit to Unity's player prefs, where the game reads them.
 */
class TocaSettingsActivity : Activity() {

    companion object {
        private val TAG = TocaSettingsActivity::class.java.simpleName
    }

    /**
     * Lazy, so the preferences are opened only on the first edit, after the activity has a
     * context.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences(ResourceUtil.getSharedPreferenceName(this), Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toca_settings)

        showExtra(R.id.settings_growtool_version, R.string.settings_growtool_version, "growtoolVersion")
        showExtra(R.id.settings_sdk, R.string.settings_sdk, "sdk")
        showExtra(R.id.settings_crosspromo_mode, R.string.settings_crosspromo_mode, "crosspromoMode")
        showExtra(R.id.settings_analytics_mode, R.string.settings_analytics_mode, "analyticsMode")

        findViewById<View>(R.id.settings_parents_button)!!.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("parentsUrl"))))
        }

        val rows = findViewById<LinearLayout>(R.id.settings_rows)!!
        try {
            val settings = JSONObject(intent.getStringExtra("com.renratia.settings.json"))
            for (key in settings.keys()) {
                // get returns the parsed JSON type; only Boolean gets a switch, so numbers,
                // strings and nested objects all become text through toString.
                rows.addView(createRow(key, settings.get(key)))
            }
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "Could not parse settings", e)
            findViewById<View>(R.id.settings_error)!!.visibility = View.VISIBLE
        }
    }

    private fun showExtra(viewId: Int, stringId: Int, extra: String) {
        findViewById<TextView>(viewId)!!.text = getString(stringId, intent.getStringExtra(extra))
    }

    private fun createRow(key: String, value: Any): View {
        val row = LinearLayout(this)
        val label = TextView(this)
        label.text = key
        row.addView(label)

        // A JSON 0 or 1 is a number, not a Boolean, so it gets a text field rather than a switch.
        if (value is Boolean) {
            val toggle = Switch(this)
            toggle.isChecked = value
            // Unity keeps booleans as ints
            toggle.setOnCheckedChangeListener { _, checked ->
                prefs.edit().putInt(key, if (checked) 1 else 0).apply()
            }
            row.addView(toggle)
        } else {
            val field = EditText(this)
            field.setText(value.toString())
            field.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Runs on every edit, so partial text is stored too: typing 12 writes 1 and
                    // then 12. The stored type can change between keystrokes.
                    store(key, s.toString())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
            // Width 0 with weight 1 lets the field take all the row width the label leaves.
            row.addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }

    private fun store(key: String, value: String) {
        Logging.log(TAG, "store($key, $value)")
        val editor = prefs.edit()
        // The integer test comes first, so text that passes it is stored with putInt, even if it
        // would also pass the decimal test.
        when {
            value.isInteger() -> editor.putInt(key, value.toInt())
            // The value is narrowed to float, so precision beyond a float is lost.
            value.isDouble() -> editor.putFloat(key, value.toFloat())
            else -> editor.putString(key, value)
        }
        // apply writes to disk in the background without blocking the UI thread.
        editor.apply()
    }
}
