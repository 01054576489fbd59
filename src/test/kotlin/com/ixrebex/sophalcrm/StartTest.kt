/*
 * Starts the app as the launcher would with no session, after setting the server address through
 * the settings screen, and checks that it lands on the login form before printing that form's view
 * tree. setUp resets prefs and starts a fresh server for each test; tearDown stops it.
 */
package com.ixrebex.sophalcrm

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: the launcher opens the app, pointed at the CRM stand-in through the app's
 * own setting, and the first screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: TestServer

    @Before
    fun setUp() {
        TestServer.reset()
        server = TestServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Walks visible views depth first, two spaces per level, printing the class name, the resource
     * entry name if any, and a TextView's text and hint; a hidden view hides its whole subtree.
     */
    private fun print(view: View, depth: Int = 0) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it.hint != null) " (${it.hint})" else "" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (if (id != "") " #$id" else "") + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }

    @Test
    fun launcherOpensLoginWithoutASession() {
        server.configure()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The package's launch intent resolves to MainEmptyActivity, which, with no session,
        // starts LoginActivity.
        assertEquals(MainEmptyActivity::class.java.name, launch.component!!.className)
        val start = Robolectric.buildActivity(MainEmptyActivity::class.java, launch).setup().get()
        val next: Intent = shadowOf(start).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById<EditText>(R.id.username))
        assertNotNull(login.findViewById<EditText>(R.id.password))
        assertNotNull(login.findViewById<Button>(R.id.btn_login))
        assertNotNull(login.findViewById<Button>(R.id.setting))
        println("Serveur: ${server.url}")
        println("Écran: ${login.javaClass.simpleName}")
        // Printing starts at the content root, so the window's decor is left out.
        print(login.window.decorView.findViewById(android.R.id.content))
    }
}
