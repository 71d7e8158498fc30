/*
 * Robolectric tests drive MainActivity through its buttons and popup menu, then check the default
 * SharedPreferences it writes: appMode, initialized, appVersion and the principles list, kept as
 * one string joined by a separator. Each test either launches fresh or seeds those preferences
 * first, so the next launch reads the seeded state. Toasts, clipboard and view text are read back
 * after each tap, and trapExit turns the app's exit into a true result.
 */
package com.seltero.dailyprinciples

import android.content.ClipboardManager
import android.content.Context
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private fun array(id: Int) = app.resources.getStringArray(id).toList()
    /**
     * Empty pieces are dropped, so an empty stored string gives an empty list rather than one
     * blank entry.
     */
    private fun stored() = prefs.getString("principles", "")!!.split("‚‗‚").filter { it.isNotEmpty() }
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.tap(id: Int) = findViewById<Button>(id).performClick()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Seeds the same initialized and appVersion values a first launch writes, so the activity
     * keeps the given list. commit writes synchronously, so the next launch sees it.
     */
    private fun inMode21(list: String) = prefs.edit().putInt("appMode", 21).putBoolean("initialized", true)
        .putInt("appVersion", 11).putString("principles", list).commit()

    @Test
    fun firstLaunchStoresModeTwentyAndTheFullList() {
        launch()
        assertEquals(20, prefs.getInt("appMode", 0))
        assertTrue(prefs.getBoolean("initialized", false))
        assertEquals(11, prefs.getInt("appVersion", 0))
        assertEquals(array(R.array.all_principles), stored())
    }

    @Test
    fun pickShowsAndCopiesAPrincipleAndKeepsTheList() {
        val activity = launch()
        activity.tap(R.id.button_main)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val principle = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(principle in array(R.array.all_principles))
        // The shown text is the copied principle uppercased, which is why the elimination test
        // compares stored entries after uppercasing them.
        assertEquals(principle.uppercase(), activity.text(R.id.text_main))
        assertEquals("COPIED", ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.button_exit_text), activity.text(R.id.button_main))
        // In the first-launch mode a pick keeps every entry. Sorting allows the stored order to
        // change.
        assertEquals(array(R.array.all_principles).sorted(), stored().sorted())
    }

    @Test
    fun tapAfterAPickFinishesAndExits() {
        val activity = launch()
        activity.tap(R.id.button_main)
        // The second tap exits, and trapExit reports true only for status 0.
        assertTrue(trapExit { activity.tap(R.id.button_main) })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuOpensOnceWithTheStoredModeChecked() {
        prefs.edit().putInt("appMode", 7).commit()
        val activity = launch()
        activity.tap(R.id.button_menu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(popup.menu.findItem(R.id.mode_step_7).isChecked)
        activity.tap(R.id.button_menu)
        // A second menu tap opens no new popup, so the same instance stays the latest.
        assertSame(popup, ShadowPopupMenu.getLatestPopupMenu())
    }

    @Test
    fun choosingAModeRebuildsTheListAndClosingUnchangedKeepsIt() {
        val activity = launch()
        activity.tap(R.id.button_menu)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.mode_step_3, 0)
        assertEquals(3, prefs.getInt("appMode", 0))
        assertEquals("Step 3", ShadowToast.getTextOfLatestToast())
        assertEquals(array(R.array.stepped_principles_3), stored())

        // Rewrites preferences under the running activity. Dismissing without a choice must leave
        // "Hope" as it is.
        inMode21("Hope")
        activity.tap(R.id.button_menu)
        ShadowPopupMenu.getLatestPopupMenu().dismiss()
        assertEquals(listOf("Hope"), stored())
    }

    @Test
    fun eliminationDropsEachPickAndRefillsWhenEmpty() {
        // With N principles seeded, one pick must leave N - 1, and none of them may match the
        // shown text.
        inMode21(array(R.array.all_principles).joinToString("‚‗‚"))
        var activity = launch()
        activity.tap(R.id.button_main)
        val shown = activity.text(R.id.text_main)
        assertEquals(array(R.array.all_principles).size - 1, stored().size)
        assertFalse(stored().any { it.uppercase() == shown })

        // An empty list makes the next pick refill the full list, and the button keeps its main
        // text instead of switching to exit.
        inMode21("")
        activity = launch()
        activity.tap(R.id.button_main)
        assertEquals("Principles Refilled", ShadowToast.getTextOfLatestToast())
        assertEquals(array(R.array.all_principles), stored())
        assertEquals(app.getString(R.string.button_main_text), activity.text(R.id.button_main))
    }

    @Test
    fun anotherStoredVersionReloadsTheFullList() {
        inMode21("Hope")
        // A stored version of 10 differs from 11, so launch discards "Hope" and reloads the full
        // list.
        prefs.edit().putInt("appVersion", 10).commit()
        launch()
        assertEquals(array(R.array.all_principles), stored())
    }

    @Test
    fun modeAndNarrowedListSurviveARelaunch() {
        inMode21("Hope‚‗‚Faith")
        launch().tap(R.id.button_main)
        val left = stored()
        launch()
        assertEquals(21, prefs.getInt("appMode", 0))
        // Two entries minus one pick leave one, and the relaunch keeps it.
        assertEquals(1, left.size)
        assertEquals(left, stored())
    }
}
