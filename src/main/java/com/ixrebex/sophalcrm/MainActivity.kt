/*
 * Hosts the post-login screen: a drawer, a toolbar and a navigation host fragment whose child
 * fragment manager holds the visible screen. onCreate stores the activity in the companion
 * `instance` before `setNavigation`, because that method reaches every view through
 * `getInstance()`. Drawer taps are routed to `onNavigationItemSelected`, which swaps fragments in
 * the host's child manager directly rather than navigating through the NavController. On each
 * resume the WebService singleton is pointed back at this activity and its progress views. On the
 * first resume only, users, accounts for the stored region, and questionnaires are requested;
 * `refreshData` repeats these requests on demand.
 */
package com.ixrebex.sophalcrm

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import com.ixrebex.sophalcrm.db.DatabaseHandler
import com.ixrebex.sophalcrm.ui.gallery.DayFragment
import com.ixrebex.sophalcrm.ui.gallery.GalleryFragment
import com.ixrebex.sophalcrm.ui.gallery.ListFragment
import com.ixrebex.sophalcrm.ui.home.HomeFragment
import com.ixrebex.sophalcrm.ui.listecompte.ListeCompteFragment
import com.ixrebex.sophalcrm.ui.listeproduit.ListeProduitFragment
import com.ixrebex.sophalcrm.ui.planification.PlanificationFragment
import com.ixrebex.sophalcrm.ui.send.SendFragment
import com.ixrebex.sophalcrm.ui.share.ShareFragment
import com.ixrebex.sophalcrm.util.prefs
import com.ixrebex.sophalcrm.webapi.WebService
import android.database.sqlite.SQLiteDatabase
import java.util.Locale

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Filled by `setAppBarConfiguration` from `setNavigation` during onCreate;
     * `onSupportNavigateUp` reads it, so onCreate must have run first.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    lateinit var db: SQLiteDatabase
    /**
     * Ensures the initial data load runs once per activity instance, even though onResume runs
     * again after every return to this screen.
     */
    private var firstLoadDone = false
    /**
     * Set by drawer selection and read by onBackPressed to choose between the default Back
     * behaviour and a return to the home screen.
     */
    var inHome = true

    /**
     * Failure callback for `getAccounts`: it opens the login screen but leaves this activity on
     * the stack.
     */
    val error : () -> Unit ={
        val wsintent = Intent(applicationContext, LoginActivity::class.java)
        startActivity(wsintent)
    }
    val success : () -> Unit = {
        supportFragmentManager.getPrimaryNavigationFragment()
    }

    private var dataloaded = false

    fun getDataloaded(): Boolean {
        return dataloaded
    }

    fun setDataloaded(dataloaded: Boolean) {
        this.dataloaded = dataloaded
    }

    /**
     * The rebinding happens on every resume because the WebService singleton holds one activity
     * and overlay at a time, and LoginActivity sets its own.
     */
    override fun onResume() {
        super.onResume()
        WebService.getInstance().activity = this
        WebService.getInstance().progressOverlay = findViewById<View>(R.id.progress_overlay)
        WebService.getInstance().progressText = findViewById<TextView>(R.id.progressText)
        if(!firstLoadDone) {
            firstLoadDone = true
            WebService.getInstance().getUsers()
            WebService.getInstance().getAccounts(prefs.region(),success,error)
            WebService.getInstance().getQuestionnaires()
        }
    }
    /**
     * Redraws the four home charts only when HomeFragment is the visible screen, then reissues the
     * same three requests made on first resume.
     */
    fun refreshData(){
        val currentFragment = supportFragmentManager.getPrimaryNavigationFragment()
        if(currentFragment != null) {
            // The activity's primary navigation fragment is the nav host; the screen actually
            // shown is the host's own primary child.
            val homeFragment = currentFragment.childFragmentManager.getPrimaryNavigationFragment()
            if (homeFragment is HomeFragment) {
                homeFragment.setUpPieChartData()
                homeFragment.setUpBarChartData()
                homeFragment.setUpVisitsPieChartData()
                homeFragment.setUpRadarChartData()
            }
        }
        WebService.getInstance().getUsers()
        WebService.getInstance().getAccounts(prefs.region(),success,error)
        WebService.getInstance().getQuestionnaires()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Changes the JVM-wide default locale, so later default formatting of dates and numbers in
        // the process uses French conventions.
        Locale.setDefault(Locale.FRANCE);
        // This must come before `setNavigation`, which only reaches views through `getInstance()`.
        instance = this

        db = DatabaseHandler(applicationContext).writableDatabase
        // Lets the connection keep up to 99 compiled statements in its prepared-statement cache.
        db.setMaxSqlCacheSize(99)
        db.setMaximumSize(5_000_000_000_000_000_000)
        db.pageSize = 5_120
        setNavigation()
        // Header view 0 of the drawer shows the session's user name and email from prefs.
        val header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val username = header.findViewById<TextView>(R.id.usernamenhm)
        username!!.text = prefs.USER_NAME
        val email = header.findViewById<TextView>(R.id.email)
        email!!.text = prefs.USER_EMAIL

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // A blank Fragment stays in place for any id not matched below, including logout.
        var fragment = Fragment()

        when (item.itemId) {
            R.id.nav_home -> {
                fragment = HomeFragment()
                inHome = true
            }
            R.id.nav_gallery -> {
                fragment = GalleryFragment()
                inHome = false
            }
            R.id.nav_tools -> {
                fragment = ListeCompteFragment()
                inHome = false
            }
            R.id.nav_send -> {
                fragment = SendFragment()
                inHome = false
            }
            R.id.nav_produits -> {
                fragment = ListeProduitFragment()
                inHome = false
            }
            R.id.nav_tournee -> {
                fragment = DayFragment.newInstance(2,true)
                inHome = false
            }
            R.id.nav_planification -> {
                fragment = PlanificationFragment()
                inHome = false
            }
            R.id.synch -> {
                fragment = ShareFragment()
                inHome = false
            }
            R.id.logout -> {
                // Logout clears the stored session, returns to login and finishes this activity.
                prefs.clearSession()
                val wsintent = Intent(applicationContext, LoginActivity::class.java)
                startActivity(wsintent)
                finish()
            }
        }

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title=item.title
        replaceFragment(fragment)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(Gravity.START)
        // Returning false tells NavigationView not to display the tapped item as selected.
        return false
    }


    /**
     * Back always closes the drawer first. On the home screen, Back is handled by the default
     * behaviour. On any other screen, the fragment list is cleared and HomeFragment is swapped in
     * with the home title.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(Gravity.START)
        val currentFragment = supportFragmentManager.getPrimaryNavigationFragment()
        if(currentFragment != null) {
            if (inHome) super.onBackPressed()
            else {
                if (currentFragment.fragmentManager != null) {
                    for (f: Fragment in currentFragment.fragmentManager!!.fragments) {
                        currentFragment.fragmentManager!!.fragments.remove(f)
                    }
                }
                val toolbar: Toolbar = findViewById(R.id.toolbar)
                toolbar.title = getString(R.string.menu_home)
                replaceFragment(HomeFragment())
            }
        }
    }

    fun setAppBarConfiguration(appBarConfiguration: AppBarConfiguration) {
        this.appBarConfiguration = appBarConfiguration
    }

    /**
     * Holds the most recently created MainActivity; because it is lateinit, `getInstance()` throws
     * before the first onCreate has run.
     */
    companion object {
        internal lateinit var instance : MainActivity
        fun getInstance(): MainActivity{
            return instance
        }

        /**
         * The seven ids in the set are top-level destinations, so the toolbar shows the drawer
         * icon instead of an Up arrow on them.
         */
        private fun setNavigation() {
            val drawer = getInstance().findViewById<DrawerLayout>(R.id.drawer_layout)
            val navigationView = getInstance().findViewById<NavigationView>(R.id.nav_view)
            val navController = getInstance().findNavController(R.id.nav_host_fragment)
            val appBarConfiguration = AppBarConfiguration.Builder(
                    setOf(
                            R.id.nav_home, R.id.nav_gallery,
                            R.id.nav_planification,
                            R.id.nav_tools, R.id.nav_send,
                            R.id.nav_produits, R.id.nav_tournee
                    )
            ).setDrawerLayout(drawer)
                    .setFallbackOnNavigateUpListener {
                        false
                    }
                    .build()
            getInstance().setAppBarConfiguration(appBarConfiguration)
            getInstance().setupActionBarWithNavController(navController, getInstance().appBarConfiguration)
            navigationView.setupWithNavController(navController)
            // Set after `setupWithNavController`, so this activity replaces the listener that call
            // installed and handles every drawer tap itself.
            navigationView.setNavigationItemSelectedListener(getInstance())
            navigationView.menu.findItem(R.id.nav_home).isChecked = false
            // Users for whom prefs report `isMedecin()` do not see the nav_send entry.
            if(prefs.isMedecin()) navigationView.menu.findItem(R.id.nav_send).isVisible = false
        }
    }

    /**
     * When there is no primary navigation fragment, nothing is replaced. `commit` only schedules
     * the transaction, so the new fragment is not attached when this returns.
     */
    private fun replaceFragment(fragment: Fragment) {
        val currentFragment = supportFragmentManager.getPrimaryNavigationFragment()
        if(currentFragment != null) {
            currentFragment.childFragmentManager.beginTransaction().replace(R.id.nav_host_fragment, fragment).commit()
        }
        Runtime.getRuntime().gc()
    }

    /**
     * Only the child fragment at index 2 is checked; the size check prevents an index error when
     * fewer than three children exist.
     */
    fun refreshCalendarFragment() {
        val currentFragment = supportFragmentManager.getPrimaryNavigationFragment()
        if(currentFragment != null) {
            if (currentFragment.childFragmentManager.fragments.size > 2
                && currentFragment.childFragmentManager.fragments.get(2) is DayFragment
            ) {
                (currentFragment.childFragmentManager.fragments[2]as DayFragment).handle_events()
            }
        }
    }

    /**
     * For this request code with RESULT_OK, and only when the nav host has at least two children,
     * every child that is a ListFragment reloads its data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 1993) {
            if (resultCode == RESULT_OK) {
                val currentFragment = supportFragmentManager.getPrimaryNavigationFragment()
                if (currentFragment != null) {
                    if (currentFragment.childFragmentManager.fragments.size > 1){
                        for(f: Fragment in currentFragment.childFragmentManager.fragments) {
                            if(f is ListFragment){
                                f.updateData()
                            }
                        }

                    }
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // For top-level destinations, navigating up with this configuration opens the drawer;
        // otherwise it falls back to the default handling.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true shows the options menu, but no items are added to it.
        return true
    }
}
