/*
 * Shows the account list screen with a search field that can be toggled on and off. onCreateView
 * inflates the layout and shows the shared progress overlay at 0.4 alpha. After a 300 ms delay it
 * attaches a one-column grid and a CompteAdapter over the top accounts, wires the search field so
 * each text change runs the adapter's filter, and hides the overlay again. The options menu item
 * toggles the search bar, and alreadyVisible records which state the bar is in.
 */
package com.ixrebex.sophalcrm.ui.listecompte

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.hideKeyboard
import com.ixrebex.sophalcrm.webapi.WebService

class ListeCompteFragment : Fragment() {
    /**
     * Assigned only inside the delayed block in onCreateView, so it is uninitialized for the first
     * 300 ms after the view is created.
     */
    lateinit var listView: RecyclerView
    private lateinit var searchET: EditText
    private lateinit var searchViewHolder: LinearLayout
    /**
     * Tracks whether the search bar is shown; it flips on every press of the filter menu item.
     */
    private var alreadyVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_liste_compte, container, false)
        MainActivity.getInstance().runOnUiThread {
            Utils.animateView(
                MainActivity.getInstance(), WebService.getInstance().progressOverlay,
                View.VISIBLE, 0.4f, 200)
        }
        setHasOptionsMenu(true)
        searchET = view.findViewById(R.id.search_query)
        searchViewHolder = view.findViewById(R.id.search_query_holder)
        // Created on the thread running onCreateView, which is the main thread, so the delayed
        // block also runs there.
        val handler = Handler()
        handler.postDelayed({
            listView = view.findViewById(R.id.compte_listview)
            listView.layoutManager = GridLayoutManager(view.context,1)
            // Filtering builds new lists and never changes Compte.getTopComptes() itself.
            listView.adapter = CompteAdapter(Compte.getTopComptes(), view.context)
            searchET.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // do nothing
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    (listView.adapter as CompteAdapter).filter.filter(s)
                }

                override fun afterTextChanged(s: Editable?) {
                    // do nothing
                }
            })
            MainActivity.getInstance().runOnUiThread {
                Utils.animateView(
                    MainActivity.getInstance(),
                    WebService.getInstance().progressOverlay,
                    View.GONE, 0f, 200
                )
            }
        }, 300)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter_visite) {
            // If the bar is shown, fade it, hide it and close the keyboard; if it is hidden,
            // reveal it and focus the field so typing starts at once.
            if (alreadyVisible) {
                searchViewHolder.animate().alpha(0.0f).duration = 500
                searchViewHolder.visibility = View.GONE
                alreadyVisible = !alreadyVisible
                searchET.hideKeyboard()
            } else {
                searchViewHolder.animate().alpha(1.0f).duration = 500
                searchViewHolder.visibility = View.VISIBLE
                alreadyVisible = !alreadyVisible
                searchET.requestFocus()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
