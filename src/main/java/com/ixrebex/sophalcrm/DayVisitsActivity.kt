/*
 * Hosts a DayFragment that shows the visits of the single day passed as a Calendar under the
 * "date" extra. The fragment is created and attached only when that extra is present. Once it is
 * attached, onPostCreate moves the fragment to the passed day. The action bar Up arrow acts as the
 * back button.
 */
package com.ixrebex.sophalcrm

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.ixrebex.sophalcrm.ui.gallery.DayFragment
import java.util.Calendar

class DayVisitsActivity : AppCompatActivity() {

    private lateinit var dayFragment : DayFragment
    private lateinit var cal : Calendar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_visits)

        supportActionBar!!.title=getString(R.string.menu_tournee)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (intent.extras != null) {
            if (intent.extras?.get("date") != null) {
                cal = intent.extras?.getSerializable("date") as Calendar

                // This is the only place where dayFragment and cal are set, and they are set
                // together, so onPostCreate's isInitialized check also tells it that cal is set.
                dayFragment = DayFragment.newInstance(2 , true)

                supportFragmentManager
                    .beginTransaction().replace(R.id.day_holder_fragment ,
                        dayFragment).commit()
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        // Runs after onCreate has attached the fragment, so it can jump to the passed day; without a
        // "date" extra there is no fragment and nothing to jump to.
        if (::dayFragment.isInitialized) dayFragment.gotoDate(cal)
        super.onPostCreate(savedInstanceState)
    }

    /**
     * Up is handled as back, leaving this screen; other menu items go to the superclass.
     */
    override fun onOptionsItemSelected( item: MenuItem ): Boolean {
        if ( item.itemId == android.R.id.home ) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected( item )
    }
}
