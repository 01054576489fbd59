/*
 * These Robolectric tests cover the settings screen, login, the stored session, logout and
 * profile-based menus. Each test starts from TestServer.reset and a new TestServer, and the server
 * is stopped afterwards. Tests that need the main screen get it from server.openMain, optionally
 * with other credentials. Started activities are checked through Robolectric's shadows rather than
 * launched.
 */
package com.ixrebex.sophalcrm

import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.util.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: TestServer

    @Before
    fun setUp() {
        TestServer.reset()
        server = TestServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Toast texts are compared against the app's own string resources.
     */
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun settingsStoreOnlyAValidUrl() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Text that is not a URL gives the wrong_url toast, and URL_BASE stays empty.
        setting.findViewById<EditText>(R.id.url).setText("pas une adresse")
        setting.findViewById<Button>(R.id.btn_valider).performClick()
        assertEquals(string(R.string.wrong_url), ShadowToast.getTextOfLatestToast())
        assertEquals("", prefs.URL_BASE)
        // A valid URL is stored and the settings screen finishes.
        setting.findViewById<EditText>(R.id.url).setText(server.url)
        setting.findViewById<Button>(R.id.btn_valider).performClick()
        assertEquals(server.url, prefs.URL_BASE)
        assertTrue(setting.isFinishing)
    }

    @Test
    fun loginRefusesEmptyFieldsAndAsksForTheServerFirst() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With no server URL stored yet, login first opens the settings screen.
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Once the URL is set, empty fields give a toast and start nothing.
        server.configure()
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(string(R.string.no_username_pwd), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun goodLoginStoresTheUserAndLoadsItsData() {
        // A good login returns the intent for MainActivity and stores the user's id, role and
        // email.
        val next = server.login()
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals("5", prefs.USER_ID)
        assertEquals("H7", prefs.USER_ROLE)
        assertEquals("pharma@sophal.test", prefs.USER_EMAIL)
        server.openMain()
        // Opening the main screen loads the four accounts from the server.
        assertEquals(setOf("GROSSISTE OUEST MED", "PHARMACIE EL AMEL", "PHARMACIE ENNOUR", "DR BENALI"),
            Compte.getTopComptes().map { it.accountname }.toSet())
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndStays() {
        server.configure()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username).setText("pharma")
        login.findViewById<EditText>(R.id.password).setText("faux")
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The server's refusal arrives asynchronously, so the test waits for the toast.
        TestServer.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Nom d'utilisateur ou mot de passe invalide", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        // The session stays empty after a refused login.
        assertEquals("", prefs.SESSION_NAME)
    }

    @Test
    fun storedSessionOpensMainAndLogoutReturnsToLogin() {
        val main = server.openMain()
        // With a stored session, the start activity goes straight to MainActivity.
        val start = Robolectric.buildActivity(MainEmptyActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Logout clears the session and opens LoginActivity.
        main.onNavigationItemSelected(menu.findItem(R.id.logout))
        assertEquals("", prefs.SESSION_NAME)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun doctorProfileHasNoSalesOrders() {
        // With the doctor profile the sales-order entry is hidden, while the calendar entry stays
        // visible.
        val main = server.openMain("medecin", "medecin123")
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals(false, menu.findItem(R.id.nav_send).isVisible)
        assertEquals(true, menu.findItem(R.id.nav_gallery).isVisible)
    }

    @Test
    fun expiredSessionSendsBackToLogin() {
        val main = server.openMain()
        // An unknown session name makes the next data load fail, which sends the user back to
        // LoginActivity.
        prefs.SESSION_NAME = "expiree"
        server.open(main, R.id.nav_gallery)
        TestServer.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
