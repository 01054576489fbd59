package com.ixrebex.sophalcrm

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.ixrebex.sophalcrm.model.Formulaire
import com.ixrebex.sophalcrm.model.Product
import com.ixrebex.sophalcrm.util.prefs
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the CRM stand-in (stubs/crm_server.py) on a free loopback port with a fresh seed, and
 * drives the app's own screens to reach it.
 */
class TestServer {
    /**
     * Port 0 lets the server take a free port. stderr is merged into stdout, so the first line
     * read must be the PORT line.
     */
    private val process: Process = ProcessBuilder("python3", File("stubs/crm_server.py").absolutePath, "--port", "0")
        .redirectErrorStream(true).start()
    val url: String

    init {
        // Blocks until the server prints "PORT <n>". Any other first line gives a broken url.
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
        url = "http://127.0.0.1:" + line.removePrefix("PORT ").trim()
    }

    /**
     * Each test starts its own server process and stops it here.
     */
    fun stop() = process.destroy()

    /** Rows the server holds, read through its /query endpoint with the app's session. */
    fun rows(sql: String): JSONArray {
        val query = URLEncoder.encode(sql, "UTF-8")
        // Uses the session stored by the login, so it only works once logged in.
        val reply = URL("$url/query?sessionName=${prefs.SESSION_NAME}&query=$query").readText()
        return JSONObject(reply).getJSONArray("result")
    }

    /** Changes a record on the server, as another user of the CRM would. */
    fun update(elementType: String, element: JSONObject) {
        val json = URLEncoder.encode(element.toString(), "UTF-8")
        URL("$url/webservice.php?operation=update&sessionName=${prefs.SESSION_NAME}&elementType=$elementType&element=$json").readText()
    }

    /** Opens a drawer entry of MainActivity and lets the new screen settle. */
    fun open(main: MainActivity, item: Int) {
        // Calls the activity's menu handler directly instead of opening the drawer and tapping.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
        idle(500)
    }

    /** Sets the server through SettingActivity, as a user would. */
    fun configure() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<EditText>(R.id.url).setText(url)
        setting.findViewById<Button>(R.id.btn_valider).performClick()
    }

    /** Logs in through LoginActivity and returns the intent it started (MainActivity's). */
    fun login(user: String = "pharma", password: String = "pharma123"): Intent? {
        configure()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username).setText(user)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        var started: Intent? = null
        // The login reply arrives asynchronously, so the started intent is polled until one
        // appears.
        waitUntil { started = shadowOf(login).nextStartedActivity; started != null }
        return started
    }

    /** Logs in, opens MainActivity and waits for its first loads to be stored. */
    fun openMain(user: String = "pharma", password: String = "pharma123"): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, login(user, password)).setup().get()
        // Tests start only once products and the Pharmacie forms are stored locally.
        waitUntil { Product.getProductsDB().isNotEmpty() && Formulaire.getFormulaires("Pharmacie").isNotEmpty() }
        return main
    }

    companion object {
        /** Fresh preferences for each test (the app keeps one Prefs for the process). */
        fun reset() {
            // Robolectric makes a new Application for each test, so the app's context is set again
            // before the preferences are cleared.
            com.ixrebex.sophalcrm.util.App.instance.setAppContext(RuntimeEnvironment.getApplication())
            prefs.clearAll()
            // What the platform does with the provider the manifest declares: Picasso takes its context there.
            Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        }

        /**
         * Advances the main looper's clock by millis and runs what falls due. No real time passes.
         */
        fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

        /** Runs the main looper until the condition holds, while replies arrive from the server. */
        fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
            // Real time is used because replies come from another process on other threads, which
            // the looper clock does not drive.
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                // Leaves the network threads time to post their results between looper runs.
                Thread.sleep(20)
            }
            // Fails the test after the timeout, 15 s by default.
            throw AssertionError("condition not met within $seconds s")
        }
    }
}

/**
 * A test against a fresh stand-in, logged in as the pharmacy visitor with MainActivity open.
 */
abstract class MainScreenTest {
    protected lateinit var server: TestServer
    protected lateinit var main: MainActivity

    @Before
    fun openMain() {
        // Preferences are cleared before the server starts and the login runs.
        TestServer.reset()
        server = TestServer()
        main = server.openMain()
    }

    @After
    fun stopServer() = server.stop()
}
