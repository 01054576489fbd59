/*
 * The fragment fills a one-column list with Compte.getTopComptes through PlanificationAdapter,
 * then builds a selection tracker keyed by Long over that list and hands it to the adapter. Each
 * change to the search field goes to the adapter's filter, and the filter menu item shows or hides
 * that field. The extended button calls plan, which reads the tracker's selection only once the
 * user confirms a date. The tracker is set in onCreateView, so plan must never run before the view
 * exists.
 */
package com.ixrebex.sophalcrm.ui.planification

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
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
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.ixrebex.sophalcrm.DayVisitsActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.hideKeyboard
import com.ixrebex.sophalcrm.util.onlyDateParser
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The user's accounts; a tap selects one, and the button plans a visit for each selected account
 * on the day the user picks, then shows that day.
 */
class PlanificationFragment : Fragment() {
    private lateinit var listView: RecyclerView
    private lateinit var searchET: EditText
    private lateinit var searchViewHolder: LinearLayout
    /**
     * Starts false, so the first tap on the filter item shows the search row and the next tap
     * hides it again.
     */
    private var alreadyVisible = false
    /**
     * Set in onCreateView; being lateinit, any use before then throws.
     */
    private lateinit var tracker: SelectionTracker<Long>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_planification, container, false)
        // Without this, onCreateOptionsMenu is never called and the filter item never appears.
        setHasOptionsMenu(true)
        searchET = root.findViewById(R.id.search_query)
        searchViewHolder = root.findViewById(R.id.search_query_holder)
        val fab = root.findViewById<ExtendedFloatingActionButton>(R.id.fab)
        listView = root.findViewById(R.id.compte_listview)
        // A span count of 1 lays the accounts out in a single column.
        listView.layoutManager = GridLayoutManager(root.context, 1)
        val adapter = PlanificationAdapter(Compte.getTopComptes(), root.context, fab)
        listView.adapter = adapter
        // The cast is unchecked because the key type is not stated by MyItemKeyProvider here; the
        // keys are read back in plan as the account ids.
        @Suppress("UNCHECKED_CAST")
        tracker = SelectionTracker.Builder("planification", listView,
            MyItemKeyProvider(listView) as ItemKeyProvider<Long>, Lookup(listView)).build()
        // The adapter gets the tracker only after the tracker is built, and the tracker is built
        // only after the adapter is already on the list.
        adapter.setTracker(tracker)
        searchET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke is filtered, including the change to an empty field.
                adapter.filter.filter(s)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        fab.setOnClickListener { plan() }
        return root
    }

    /**
     * One planned visit of half an hour a selected account, one after the other from 9:00.
     */
    private fun plan() {
        // With nothing selected, the user gets a toast and no date dialog opens.
        if (!tracker.hasSelection()) {
            Utils.showToast(getString(R.string.no_selection))
            return
        }
        // Starts at now, so the dialog opens on today's date.
        val day = Calendar.getInstance()
        DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
            day.set(year, month, dayOfMonth, 9, 0, 0)
            // The events advance a copy of the time, so day stays at 9:00 for the activity started
            // afterwards. With two accounts selected, the first visit runs 09:00:00–09:30:00 and
            // the second 09:30:00–10:00:00.
            val time = day.clone() as Calendar
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            for (accountid in tracker.selection) {
                val event = Event()
                event.activitytype = "Meeting"
                event.status = "Planned"
                event.priority = "Medium"
                // The parent id is the account tab prefix followed directly by the selected key.
                event.parentid = TABID.ACCOUNT.stringvalue + accountid
                event.startdate = onlyDateParser.format(time.time)
                event.starttime = timeFormat.format(time.time)
                // The step comes between start and end, so each visit ends where the next one
                // starts.
                time.add(Calendar.MINUTE, 30)
                // The due date is taken after the step, so a slot that crosses midnight gets the
                // next day as its due date.
                event.datedue = onlyDateParser.format(time.time)
                event.endtime = timeFormat.format(time.time)
                event.db_ws()
            }
            // The extra is the Calendar at 9:00 on the chosen day, not the advanced time.
            startActivity(Intent(requireContext(), DayVisitsActivity::class.java).putExtra("date", day))
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the filter item is handled here; any other item goes to the default handling.
        if (item.itemId == R.id.action_filter_visite) {
            alreadyVisible = !alreadyVisible
            searchViewHolder.visibility = if (alreadyVisible) View.VISIBLE else View.GONE
            // On show the field takes focus; on hide the keyboard is dismissed.
            if (alreadyVisible) searchET.requestFocus() else searchET.hideKeyboard()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
