/*
 * Hosts a tabbed pager of calendar screens and fetches events through WebService. onCreateView
 * shows the progress overlay with empty text at once. A delayed task then builds the
 * SectionsPagerAdapter, links the tabs and calls getEventsWS with the success and error callbacks.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.ixrebex.sophalcrm.LoginActivity
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.webapi.WebService

class GalleryFragment : Fragment() {

    private lateinit var viewPager : ScrollDisabledViewpager
    /**
     * Passed to getEventsWS; the adapter, cast back to SectionsPagerAdapter, is given the pager
     * itself.
     */
    val success : () -> Unit = {
        val adapt = viewPager.adapter as SectionsPagerAdapter
        adapt.success(viewPager)
    }
    /**
     * A failed request sends the user to LoginActivity instead.
     */
    val error : () -> Unit = {
        startActivity(Intent(MainActivity.getInstance(), LoginActivity::class.java))
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Overlay changes are posted to the main activity's UI thread.
        MainActivity.getInstance().runOnUiThread {
            WebService.getInstance().progressText.text = ""
            Utils.animateView(MainActivity.getInstance(), WebService.getInstance().progressOverlay, View.VISIBLE, 0.4f, 200)
        }
        val view: View = inflater.inflate(R.layout.fragment_gallery, container, false)

        // Building the pager and calling the web service wait 300 ms after inflation, while the
        // progress overlay shown above stays visible; success must not run before viewPager is
        // assigned here. A screen left in the meantime only hides the overlay.
        Handler().postDelayed({
            if (fragmentManager == null) {
                Utils.animateView(MainActivity.getInstance(), WebService.getInstance().progressOverlay, View.GONE, 0f, 200)
                return@postDelayed
            }
            // The FragmentManager checked just above is the one the adapter gets.
            val sectionsPagerAdapter = SectionsPagerAdapter(fragmentManager!!)
            viewPager  = view.findViewById(R.id.view_pager)
            viewPager.adapter = sectionsPagerAdapter
            val tabs: TabLayout = view.findViewById(R.id.tabs)
            tabs.setupWithViewPager(viewPager)
            WebService.getInstance().getEventsWS(success, error)
        }, 300)
        return view
    }

}
