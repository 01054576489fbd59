/*
 * Shows the visits stored between two dates as a one-column list, with a filter panel that the
 * floating button shows and hides. The start and end calendars hold the range, which defaults to
 * the last 60 days, and each date picker checks a picked day against the other end and a 60-day
 * limit before applying it. Every accepted change runs updateData, which refills the list shared
 * with VisiteListAdapter from Event.getEventsDBBetween and filters it again. The three checkboxes
 * and the search box only change the adapter's filter state. onCreateView must run before
 * updateData, because updateData uses the views and the list it sets up.
 */
package com.ixrebex.sophalcrm.ui.gallery

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.EventSimple
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.onlyDateParser
import com.ixrebex.sophalcrm.util.parserDate
import com.ixrebex.sophalcrm.webapi.WebService
import java.util.ArrayList
import java.util.Calendar

class ListFragment : Fragment() {

    /**
     * All three calendars are created together, so they share roughly the same time of day, and
     * the pickers only change year, month and day. This keeps the day differences close to whole
     * numbers.
     */
    private val strtCal = Calendar.getInstance()
    private val endCal: Calendar = Calendar.getInstance()
    /**
     * Scratch calendar used by both pickers to test a date before it is copied into strtCal or
     * endCal.
     */
    private val tempCal: Calendar = Calendar.getInstance()
    private lateinit var visitAdapter: VisiteListAdapter
    private lateinit var listView: RecyclerView
    lateinit var searchET : EditText
    lateinit var cbPlanned : CheckBox
    lateinit var cbHeld : CheckBox
    lateinit var cbNotHeld : CheckBox
    lateinit var filterlayout : LinearLayout
    /**
     * Tracks whether the filter panel is shown; the floating button flips it on each tap.
     */
    var alreadyVisible = false
    /**
     * The same list object is cleared and refilled by updateData, then the adapter is notified.
     */
    private lateinit var events: MutableList<EventSimple>
    private lateinit var fab : FloatingActionButton

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Below, strtCal is moved back 60 days from today. With day-of-year 100 it becomes day 40.
        // A value of 0 or less rolls back into the previous year, because Calendar is lenient by
        // default.
        val root = inflater.inflate(R.layout.fragment_list_visite, container, false)
        // Filter: default range covers the last 60 days
        strtCal.set(Calendar.DAY_OF_YEAR, endCal.get(Calendar.DAY_OF_YEAR) - 60)
        filterlayout = root.findViewById(R.id.filter_holder)
        searchET = root.findViewById(R.id.visite_search)
        cbPlanned = root.findViewById(R.id.visit_planned_cb)
        cbHeld = root.findViewById(R.id.visit_held_cb)
        cbNotHeld = root.findViewById(R.id.visit_notHeld_cb)

            fab = root.findViewById(R.id.visit_fab)
            // Visibility changes at once while alpha animates over 500 ms. Showing the panel also
            // moves focus to the search box.
            fab.setOnClickListener {
                if(!alreadyVisible){

                    filterlayout.animate().alpha(1f).setDuration(500)
                    filterlayout.visibility = View.VISIBLE
                    alreadyVisible = !alreadyVisible
                    searchET.requestFocus()

                }else {

                    filterlayout.animate().alpha(0f).setDuration(500)
                    filterlayout.visibility = View.GONE
                    alreadyVisible = !alreadyVisible

                }
            }
        listView = root.findViewById(R.id.visite_listview)
        listView.layoutManager = GridLayoutManager( root.context,1)


        root.findViewById<TextView>(R.id.vl_visitsDateStart).text = parserDate.format(strtCal.time)
        root.findViewById<TextView>(R.id.vl_visitsDateEnd).text = parserDate.format(endCal.time)

        val dateSetListenerStrt = DatePickerDialog.OnDateSetListener {
            _: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            // Validate the picked date before applying it to the range
            tempCal.set(Calendar.YEAR, year)
            tempCal.set(Calendar.MONTH, monthOfYear)
            tempCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // The difference is cut to whole days. With the end on 10 March, picking 1 March gives
            // 9 and is accepted. Picking 1 January gives 68 and is rejected. A pick a few hours
            // after the end still gives 0 and passes.
            val duration = (endCal.timeInMillis - tempCal.timeInMillis) / 1000//second
            val day = duration / 60L / 60L / 24L
            if (day < 0) {
                Utils.showToast( "Date début ne peut pas être superieur à la date fin")
            } else if (day > 60) {
                Utils.showToast( "Vous pouvez visualiser jusqu'à 60 jours seulement!")
            } else {
                strtCal.set(Calendar.YEAR, year)
                strtCal.set(Calendar.MONTH, monthOfYear)
                strtCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                root.findViewById<TextView>(R.id.vl_visitsDateStart).text = parserDate.format(strtCal.time)
                updateData()
            }
        }

        val datePickerDialogStrt = DatePickerDialog(
                context!!,
                dateSetListenerStrt,
                strtCal.get(Calendar.YEAR),
                strtCal.get(Calendar.MONTH),
                strtCal.get(Calendar.DAY_OF_MONTH)
        )
        // The limit is read from endCal once, when the dialog is built.
        datePickerDialogStrt.datePicker.maxDate = endCal.timeInMillis

        root.findViewById<TextView>(R.id.vl_visitsDateStart).setOnClickListener { datePickerDialogStrt.show() }

        val dateSetListenerEnd = DatePickerDialog.OnDateSetListener {
            _: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            // Validate the picked date before applying it to the range
            tempCal.set(Calendar.YEAR, year)
            tempCal.set(Calendar.MONTH, monthOfYear)
            tempCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Same day count as the start picker but measured from strtCal, so a negative value
            // means the end would fall before the start.
            val duration = (tempCal.timeInMillis - strtCal.timeInMillis) / 1000//second
            val day = duration / 60L / 60L / 24L
            if (day < 0) {
                Utils.showToast( "Date fin ne peut pas être inferieur à la date début")
            } else if (day > 60) {
                Utils.showToast( "Vous pouvez visualiser jusqu'à 60 jours seulement!")
            } else {
                endCal.set(Calendar.YEAR, year)
                endCal.set(Calendar.MONTH, monthOfYear)
                endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                root.findViewById<TextView>(R.id.vl_visitsDateEnd).text = parserDate.format(endCal.time)
                updateData()
            }
        }

        val datePickerDialogEnd = DatePickerDialog(
                context!!,
                dateSetListenerEnd,
                endCal.get(Calendar.YEAR),
                endCal.get(Calendar.MONTH),
                endCal.get(Calendar.DAY_OF_MONTH)
        )
        root.findViewById<TextView>(R.id.vl_visitsDateEnd).setOnClickListener { datePickerDialogEnd.show() }

        //End Filter
        events = ArrayList()
        // The adapter is given the list that updateData later refills.
        visitAdapter = VisiteListAdapter(
                events,
                root.context
        )
        listView.adapter = visitAdapter

        // Applies the filter once at setup, before any data has been loaded.
        visitAdapter.filter.filter( "-1")

        // Each checkbox sets its flag on the adapter, then filters again with "-1" followed by the
        // current search text.
        cbPlanned.setOnCheckedChangeListener { _, isChecked ->
            visitAdapter.plannedChecked = isChecked
            visitAdapter.filter.filter( "-1" + searchET.text.toString())
        }
        cbHeld.setOnCheckedChangeListener { _, isChecked ->
            visitAdapter.heldChecked = isChecked
            visitAdapter.filter.filter("-1" + searchET.text.toString())
        }
        cbNotHeld.setOnCheckedChangeListener { _, isChecked ->
            visitAdapter.notHeldChecked = isChecked
            visitAdapter.filter.filter("-1" + searchET.text.toString())
        }

       searchET.addTextChangedListener(object : TextWatcher {
           // Passes the typed text on as it is, without the "-1" prefix that the other filter
           // calls add.
           override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
               visitAdapter.filter.filter(sequence)
           }

           override fun afterTextChanged(p0: Editable?) {
           }

           override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
           }
       })

        // A Handler built with no Looper uses the current thread's one, so the first load runs on
        // the main thread 300 ms after the view is created.
        Handler().postDelayed({updateData()}, 300)
        return root
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateData() {
        // When called on the UI thread, runOnUiThread runs the action at once. The overlay is
        // therefore shown before the query and hidden after the list is refilled.
        MainActivity.getInstance().runOnUiThread {
            Utils.animateView(
                    MainActivity.getInstance(),
                    WebService.getInstance().progressOverlay,
                    View.VISIBLE,
                    0.4f,
                    200
            )
        }
        events.clear()
        val start = onlyDateParser.format(strtCal.time)
        val end = onlyDateParser.format(endCal.time)
        // Both bounds are formatted with onlyDateParser, so only the date part of each calendar
        // reaches the query.
        events.addAll(Event.getEventsDBBetween(start, end, true))
        listView.adapter!!.notifyDataSetChanged()
        // Filters again so the new rows follow the current checkboxes and search text.
        visitAdapter.filter.filter("-1"+searchET.text.toString())
        MainActivity.getInstance().runOnUiThread {
            Utils.animateView(
                    MainActivity.getInstance(),
                    WebService.getInstance().progressOverlay, View.GONE, 0f, 200)
        }
    }

    companion object {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private const val ARG_SECTION_NUMBER = "3"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int): ListFragment {
            val fragment =
                    ListFragment()
            val args = Bundle()
            // The section number is stored in the arguments under the key ARG_SECTION_NUMBER.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
