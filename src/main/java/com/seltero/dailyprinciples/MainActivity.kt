/*
 * Shows one randomly chosen principle per launch: a tap on the main button shuffles a stored list,
 * copies the first entry to the clipboard, displays it in upper case and turns the button into an
 * exit button. The list lives in default shared preferences as one joined string, and appInit
 * rebuilds it from a string-array resource chosen by the stored "appMode". A popup menu changes
 * that mode, and closing the popup triggers a rebuild only when the mode really changed. All the
 * helpers are local functions inside onCreate that share the prefs, both buttons and the activity
 * fields.
 */
package com.seltero.dailyprinciples

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

class MainActivity : AppCompatActivity() {
    /**
     * Mode read when the popup opens or after a rebuild; the dismiss listener compares the stored
     * mode against it to decide whether the list must be rebuilt.
     */
    var currMode = 0
    /**
     * Set while a popup is open, so further menu-button taps do not stack a second popup.
     */
    var menuIsShowing = false
    /**
     * Becomes true after a principle is shown; from then on the main button closes the app instead
     * of picking again.
     */
    private var picked = false
    /**
     * Compared with the stored "appVersion" in appInit; any mismatch discards the saved list and
     * reloads it from resources on the next launch.
     */
    private val appVersion = 11
    /**
     * Working copy filled only by appInit; pickPrinciple works on a fresh list read back from
     * prefs, not on this one.
     */
    var principlesList = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val mainButton = findViewById<Button>(R.id.button_main)
        val menuButton = findViewById<Button>(R.id.button_menu)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        fun checkKey(key: String?) {
            if (key.equals(null)) {
                throw NullPointerException()
            }
        }

        // Missing ints read as 0, so a fresh install has appMode 0 and falls into appInit's else
        // branch.
        fun getPrefInt(key: String): Int {

            return prefs.getInt(key, 0)
        }

        // Lists are stored as a single string joined with a separator
        fun getPrefListString(key: String): ArrayList<String> {

            // TextUtils.split returns an empty array for empty text, so a missing or empty stored
            // value yields an empty list, which pickPrinciple treats as exhausted.
            return ArrayList(android.text.TextUtils.split(prefs.getString(key, ""), "‚‗‚").toList())
        }

        fun getPrefBoolean(key: String): Boolean {

            return prefs.getBoolean(key, false)
        }

        fun putPrefInt(key: String, value: Int) {
            checkKey(key)
            prefs.edit().putInt(key, value).apply()
        }

        fun putPrefListString(key: String, value: ArrayList<String>) {
            checkKey(key)
            // Must use the same separator as getPrefListString, or a stored list would come back
            // as a single entry.
            prefs.edit().putString(key, android.text.TextUtils.join("‚‗‚", value.toTypedArray())).apply()
        }

        fun putPrefBoolean(key: String, value: Boolean) {
            checkKey(key)
            prefs.edit().putBoolean(key, value).apply()
        }

        fun removePref(key: String) {
            prefs.edit().remove(key).apply()
        }

        fun appInit() {
            // Rebuilds when the initialized flag is false, which is the case on first run, after a
            // refill and after a mode change, or when the stored version differs from appVersion.
            if (!getPrefBoolean("initialized") || getPrefInt("appVersion") != appVersion) {
                // Clears both the stored list and the in-memory list so the new array fully
                // replaces the old entries instead of being appended to them.
                removePref("principles")
                principlesList.clear()
                var principlesRaw: List<String>? = null
                // Modes 1 to 12 load one stepped array each and 21 loads the full array; 20 and
                // any unknown value, such as the 0 of a fresh install, also load the full array
                // and store 20.
                when (getPrefInt("appMode")) {
                    1 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_1).toList()
                    2 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_2).toList()
                    3 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_3).toList()
                    4 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_4).toList()
                    5 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_5).toList()
                    6 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_6).toList()
                    7 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_7).toList()
                    8 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_8).toList()
                    9 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_9).toList()
                    10 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_10).toList()
                    11 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_11).toList()
                    12 -> principlesRaw = resources.getStringArray(R.array.stepped_principles_12).toList()
                    21 -> principlesRaw = resources.getStringArray(R.array.all_principles).toList()
                    else -> {
                        principlesRaw = resources.getStringArray(R.array.all_principles).toList()
                        // Normalises an unset or unknown mode to 20, so showPopup later finds a
                        // matching menu item to check.
                        putPrefInt("appMode", 20)
                    }
                }

                // The flags are written after the list, so initialized is set only once a list has
                // actually been stored.
                principlesList.addAll(principlesRaw)
                putPrefListString("principles", principlesList)
                putPrefBoolean("initialized", true)
                putPrefInt("appVersion", appVersion)
            }
        }

        // The clipboard service may be missing, so the copy is skipped then, yet the toast and the
        // on-screen text are still updated.
        fun copyShowPrinciple(principle: String) {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("Copied Principle", principle)
            clipboard?.setPrimaryClip(clip)
            Toast.makeText(this, "COPIED", Toast.LENGTH_SHORT).show()
            findViewById<TextView>(R.id.text_main).text = principle.toUpperCase()
        }

        // Works on the list passed in, saves it back after the shuffle, and sets picked only when
        // something was shown.
        fun pickPrinciple(mode: Int, list: ArrayList<String>) {
            if (list.isNotEmpty()) {
                list.shuffle()
                // Mode 21 removes the shown principle so it is not picked again until refilled
                when (mode) {
                    in 1..20 -> copyShowPrinciple(list[0])
                    // Mode 21 example: with 3 stored entries, a pick saves 2. After three launches
                    // with a pick each, the next tap finds an empty list and refills it.
                    21 -> copyShowPrinciple(list.removeAt(0))
                }

                // After this the click handler routes the next tap to closeApp.
                mainButton.setText(R.string.button_exit_text)
                putPrefListString("principles", list)
                picked = true
            } else {
                // Clearing the flag forces appInit to rebuild. picked stays false, so no principle
                // is shown and the user taps again to pick from the refilled list.
                putPrefBoolean("initialized", false)
                Toast.makeText(this, "Principles Refilled", Toast.LENGTH_LONG).show()
                appInit()
                // Keeps currMode in step with the mode appInit may have normalised to 20.
                currMode = getPrefInt("appMode")
            }
        }

        fun closeApp() {
            // Does nothing before a pick, so an exit tap can only follow a shown principle.
            if (picked) {
                // finishAndRemoveTask, which also removes the task from recents, exists only from
                // Lollipop on; older versions just finish, and the process is then ended either
                // way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask()
                } else {
                    finish()
                }
                System.exit(0)
            }
        }

        fun showPopup(anchor: View) {
            val themedContext = ContextThemeWrapper(this, R.style.PopupMenu)
            val popup = PopupMenu(themedContext, anchor)
            popup.inflate(R.menu.popup_menu)
            // Taken at open time, so the dismiss listener can tell whether a mode was selected
            // while the popup was showing.
            currMode = getPrefInt("appMode")
            // Marks the current mode's item as checked. Modes with no branch here, such as 0,
            // leave no item checked.
            when (getPrefInt("appMode")) {
                1 -> popup.menu.findItem(R.id.mode_step_1).isChecked = true
                2 -> popup.menu.findItem(R.id.mode_step_2).isChecked = true
                3 -> popup.menu.findItem(R.id.mode_step_3).isChecked = true
                4 -> popup.menu.findItem(R.id.mode_step_4).isChecked = true
                5 -> popup.menu.findItem(R.id.mode_step_5).isChecked = true
                6 -> popup.menu.findItem(R.id.mode_step_6).isChecked = true
                7 -> popup.menu.findItem(R.id.mode_step_7).isChecked = true
                8 -> popup.menu.findItem(R.id.mode_step_8).isChecked = true
                9 -> popup.menu.findItem(R.id.mode_step_9).isChecked = true
                10 -> popup.menu.findItem(R.id.mode_step_10).isChecked = true
                11 -> popup.menu.findItem(R.id.mode_step_11).isChecked = true
                12 -> popup.menu.findItem(R.id.mode_step_12).isChecked = true
                20 -> popup.menu.findItem(R.id.mode_switch_norm).isChecked = true
                21 -> popup.menu.findItem(R.id.mode_switch_elim).isChecked = true
            }

            // Each item only stores its mode and confirms it with a toast; the list is not rebuilt
            // until the popup is dismissed.
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.mode_step_1 -> {
                        putPrefInt("appMode", 1)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_2 -> {
                        putPrefInt("appMode", 2)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_3 -> {
                        putPrefInt("appMode", 3)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_4 -> {
                        putPrefInt("appMode", 4)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_5 -> {
                        putPrefInt("appMode", 5)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_6 -> {
                        putPrefInt("appMode", 6)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_7 -> {
                        putPrefInt("appMode", 7)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_8 -> {
                        putPrefInt("appMode", 8)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_9 -> {
                        putPrefInt("appMode", 9)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_10 -> {
                        putPrefInt("appMode", 10)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_11 -> {
                        putPrefInt("appMode", 11)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_step_12 -> {
                        putPrefInt("appMode", 12)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_switch_norm -> {
                        putPrefInt("appMode", 20)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                    R.id.mode_switch_elim -> {
                        putPrefInt("appMode", 21)
                        it.isChecked = true
                        Toast.makeText(this, it.title, Toast.LENGTH_SHORT).show()
                    }
                }
                // Returning true marks the click as handled.
                return@setOnMenuItemClickListener true
            }
            popup.show()
            menuIsShowing = true

            // Choosing the mode that was already active changes nothing here, so the current list,
            // including any entries already removed in mode 21, is kept.
            popup.setOnDismissListener {
                menuIsShowing = false
                if (getPrefInt("appMode") != currMode) {
                    // Clears the flag so appInit rebuilds from the newly chosen mode's array.
                    putPrefBoolean("initialized", false)
                    appInit()
                    currMode = getPrefInt("appMode")
                }
            }
        }


        val btnClickListener = View.OnClickListener {
            // Ignores taps while a popup is open; menuIsShowing is cleared only by the dismiss
            // listener.
            if (it.id ==  R.id.button_menu && !menuIsShowing) {
                showPopup(it)
            }
        }

        // Runs before the click listeners are set, so the stored list and mode are ready before
        // any tap can read them.
        appInit()

        menuButton.setOnClickListener(btnClickListener)

        mainButton.setOnClickListener {
            if (!picked) {
                // Reads the list from prefs on each tap rather than using principlesList, so it
                // always sees the last saved state.
                pickPrinciple(getPrefInt("appMode"), getPrefListString("principles"))
            } else {
                closeApp()
            }
        }
    }

}
