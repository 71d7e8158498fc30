package com.seltero.dailyprinciples

import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.TextView
import java.security.Permission
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric and plays the taps given in -Dtaps, comma-separated: main,
 * menu, close (the popup, without a choice), relaunch, or a popup item's title. Not a test: the
 * default test run leaves it out; README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (tap in System.getProperty("taps", "").split(',').filter { it.isNotEmpty() }) {
            when (tap) {
                "main" -> if (trapExit { activity.findViewById<Button>(R.id.button_main).performClick() }) {
                    println("exit: System.exit(0)")
                    return
                }
                "menu" -> activity.findViewById<Button>(R.id.button_menu).performClick()
                "close" -> ShadowPopupMenu.getLatestPopupMenu().dismiss()
                "relaunch" -> activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                else -> ShadowPopupMenu.getLatestPopupMenu().menu.run {
                    performIdentifierAction((0 until size()).map(::getItem).first { it.title.toString() == tap }.itemId, 0)
                }
            }
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            println("$tap: text_main=${activity.findViewById<TextView>(R.id.text_main).text} | " +
                "button_main=${activity.findViewById<Button>(R.id.button_main).text} | " +
                "toast=${ShadowToast.getTextOfLatestToast()} | clipboard=${clipboard.primaryClip?.getItemAt(0)?.text}")
        }
    }
}

/** Runs [tap], turning the app's System.exit(0) into a return of true, as the process would end there. */
fun trapExit(tap: () -> Unit): Boolean {
    System.setSecurityManager(object : SecurityManager() {
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
        override fun checkPermission(perm: Permission) {}
    })
    try {
        tap()
        return false
    } catch (e: SecurityException) {
        if (e.message != "exit 0") throw e
        return true
    } finally {
        System.setSecurityManager(null)
    }
}
