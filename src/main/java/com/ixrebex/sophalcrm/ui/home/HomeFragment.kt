/*
 * Builds a home dashboard of four MPAndroidChart charts from lists of events and accounts that are
 * read when the view is created. onCreateView loads both lists, sets up pull-to-refresh, and posts
 * a task 100 ms later. If the fragment is still visible then, the task fills the visits pie, the
 * geolocation pie, the visit-status bar chart and the rating radar chart, and marks MainActivity
 * as loaded and at home. The visits pie is the only chart with date controls: two date pickers
 * change the shared strtCal and endCal window, recount events by status and redraw through
 * updateDataInChart. Every chart method finds its widgets through the fragment's view, so it can
 * run only after onCreateView has returned and while that view still exists.
 */
package com.ixrebex.sophalcrm.ui.home

import android.app.DatePickerDialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.data.RadarDataSet
import com.github.mikephil.charting.data.RadarEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.util.CustomPieChartRenderer
import com.ixrebex.sophalcrm.util.onlyDateParser
import com.ixrebex.sophalcrm.util.parserDate
import java.util.Calendar

class HomeFragment : Fragment() {

    /**
     * Holds the last toast shown by the radar chart's touch listener, so the next touch cancels it
     * at once instead of queuing behind it.
     */
    private var toast: Toast? = null
    /**
     * Assigned in onCreateView; every chart method reads this list or comptes, so none of them may
     * run before onCreateView.
     */
    private lateinit var events: List<Event>
    private lateinit var  comptes: List<Compte>
    /**
     * Both calendars start at the moment the fragment is created. Later code only sets their year,
     * month, day or day of year, so that time of day stays in every date comparison below.
     */
    private val strtCal = Calendar.getInstance()
    private val endCal = Calendar.getInstance()
    /**
     * Truncates each value toward zero for the pie charts' count labels: 3.0 becomes "3" and 2.7
     * becomes "2".
     */
    private val formatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return (value.toInt()).toString()
            }
        }

    /**
     * Calendar is lenient by default, so the start date can move back past the first day of the
     * year: on day 10, setting day -20 rolls into the previous year and lands on December 11, 30
     * days earlier. Both lists are then read once, so every chart built from this view uses that
     * snapshot.
     */
    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
//        set the Calendar date to 30 days before
        strtCal.set(Calendar.DAY_OF_YEAR, endCal.get(Calendar.DAY_OF_YEAR)-30)
        events = Event.getEventsDB()
        comptes = Compte.getTopComptes()
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val refresh = root.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        // The spinner is hidden as soon as refreshData returns; this listener does not reassign
        // events or comptes.
        refresh.setOnRefreshListener {
            MainActivity.getInstance().refreshData()
            refresh.isRefreshing = false
        }
        // Fragment.view is still null inside onCreateView, and every setUp method dereferences it,
        // so the charts are filled after this method returns. The isVisible check skips the work
        // if the fragment was hidden or removed within those 100 ms.
        Handler().postDelayed({
            if (isVisible) {
                setUpVisitsPieChartData()
                setUpPieChartData()
                setUpBarChartData()
                setUpRadarChartData()
                // These flags are set only after all four charts have been drawn.
                MainActivity.getInstance().setDataloaded(true)
                MainActivity.getInstance().inHome = true
            }
        }, 100)
        return root
    }

    /**
     * Splits comptes into those whose lat is non-null and non-empty and all the rest. For example,
     * 10 comptes with 7 located give slices of 7 and 3. The colours are listed in the same order
     * as the custom legend entries, and that order is what pairs each legend label with its slice.
     */
    fun setUpPieChartData() {
        var count = 0f
        for (compte in comptes) {
            if (compte.lat != null && compte.lat != "" ) {
                count++
            }
        }
        val entries = ArrayList<PieEntry>()
        entries.add(PieEntry(count))
        entries.add(PieEntry(comptes.size - count))
        val dataSet = PieDataSet(entries, "").apply{
            val colors = ArrayList<Int>()
            colors.add(ContextCompat.getColor (context!!, R.color.colorAccent))
            colors.add(ContextCompat.getColor(context!!, R.color.mic_disabled_color))
            setColors(colors)
        }
        val pieData = PieData(dataSet)
        pieData.setValueTextSize(18f)
        pieData.setValueTextColor(Color.WHITE)
        pieData.setValueFormatter(formatter)

        val legend = arrayOf<LegendEntry>(
            LegendEntry().apply {
                label = "Geolocalise"
                form = Legend.LegendForm.CIRCLE
                formSize = 10f
                formLineWidth = 2f
                formLineDashEffect = null
                formColor = ContextCompat.getColor(context!!, R.color.colorAccent)
            },
            LegendEntry().apply {
                label = "Non Geolocalise"
                form = Legend.LegendForm.CIRCLE
                formSize = 10f
                formLineWidth = 2f
                formLineDashEffect = null
                formColor = ContextCompat.getColor (context!!, R.color.mic_disabled_color)
            }
        )
        // setCustom replaces the generated legend, which would otherwise be empty because the data
        // set label is "".
        view?.findViewById<PieChart>(R.id.pieChart)!!.legend.setCustom(legend)

        view?.findViewById<PieChart>(R.id.pieChart)!!.data = pieData
        view?.findViewById<PieChart>(R.id.pieChart)!!.description.text = "Nombre des comptes Géolocalisé"
        view?.findViewById<PieChart>(R.id.pieChart)!!.description.textSize = 16f
        view?.findViewById<PieChart>(R.id.pieChart)!!.invalidate()
    }

    /**
     * Counts comptes by rating and draws one radar axis per distinct rating, with the count as the
     * value on that axis. Comptes with an empty rating are skipped.
     */
    fun setUpRadarChartData(){
//        creating the entries for Chart and the RadarDataSet
        val ratingsCount = mutableMapOf<String,Float>()
        // mutableMapOf keeps insertion order, so the keys and values read below line up index for
        // index. Ratings A, B, A and "" give {A=2, B=1}, labels [A, B] and entries [2, 1].
        for (compte in comptes){
            if (compte.rating != "") {
                if (ratingsCount[compte.rating] == null)
                    ratingsCount[compte.rating] = 1f
                else
                    ratingsCount[compte.rating] = ratingsCount[compte.rating]!! + 1
            }
        }
        val labels = ratingsCount.keys.toList()
        val xAxis = view!!.findViewById<RadarChart>(R.id.ratingRadarChart).xAxis
        xAxis.xOffset = 10f
        xAxis.yOffset = 10f
        xAxis.textSize = 16f
        // The modulo wraps any axis value back into the label list. The guard avoids dividing by
        // zero when no rating exists and leaves the default formatter in place.
        if (labels.isNotEmpty()){
            xAxis.valueFormatter = object : ValueFormatter() {
                        override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
                            return labels[(value % labels.size).toInt()]
                        }
                }
        }
        val yAxis =  view!!.findViewById<RadarChart>(R.id.ratingRadarChart).yAxis
        yAxis.textColor = ContextCompat.getColor (context!!, R.color.colorAccent)
        yAxis.yOffset = 10f
        yAxis.xOffset = 10f

        // Entries are added in the map's order, so entry i belongs to labels[i].
        val values =  ArrayList<RadarEntry>().apply {
                            for (value in ratingsCount.values)
                                this.add(RadarEntry(value))
        }
        val dataSet = RadarDataSet(values, "").apply {
            valueTextColor = ContextCompat.getColor(context!!, R.color.colorAccent)
            setDrawValues(false)
            val colors = ArrayList<Int>()
            colors.add(ContextCompat.getColor(context!!, R.color.colorAccent))
            setColors(colors)
            setDrawFilled(true)
        }
        val radarData = RadarData(dataSet)
        radarData.setValueTextSize(18f)
        view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.setOnChartValueSelectedListener(
            object : OnChartValueSelectedListener{
                override fun onNothingSelected() {
                }
                // h.x is the entry's index, so it picks the same label as the axis. With the
                // example above, touching the second point shows "(B) -> 1".
                override fun onValueSelected(e: Entry, h: Highlight) {
                    val value = "(${labels[h.x.toInt()]}) -> ${e.y.toInt()}"
                    toast?.cancel()
                    toast = Toast.makeText(context, value, Toast.LENGTH_SHORT)
                    toast!!.show()
                }

            }
        )
        // With no rated comptes, no data is set and the else branch shows the no-data text
        // instead.
        if (ratingsCount.isNotEmpty()) {
            view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.data = radarData
            val legend = view!!.run {
                findViewById<RadarChart>(R.id.ratingRadarChart).legend
            }
            legend.setCustom(
                arrayOf(
                    LegendEntry().apply {
                        // The total is the sum of all counts; {A=2, B=1} gives 3.
                        label =
                            "Total de ${ratingsCount.values.sum().toInt()} prospects classifiers"
                        form = Legend.LegendForm.CIRCLE
                        formSize = 10f
                        formLineWidth = 2f
                        formLineDashEffect = null
                        formColor = ContextCompat.getColor(context!!, R.color.colorAccent)
                    }
                )
            )
            view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.animateXY(1400,1400,
                Easing.EaseInOutQuad, Easing.EaseInOutQuad)
            view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.description.isEnabled = false
            view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.invalidate()
        }
        else {
            view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.setNoDataText("données indisponibles")
            view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.invalidate()
            // clear() removes any data set by an earlier call, so the chart falls back to the
            // no-data text set above.
            view?.findViewById<RadarChart>(R.id.ratingRadarChart)!!.clear()
        }
    }

    /**
     * Shows the window's bounds, sets up the two date pickers and makes the first count of events
     * by status within the window. held, planned and notHeld are locals captured by both
     * listeners. Each listener resets them to zero before recounting, and every path ends in
     * updateDataInChart.
     */
    fun setUpVisitsPieChartData(){
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val screenLayout = context!!.resources.configuration.screenLayout
        // Only the size bits of screenLayout are compared: an extra-large screen (4) enlarges the
        // chart.
        if ((screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
            // Converts 700 dp to pixels, rounding to the nearest pixel: a density of 2.0 gives 700
            // * 2 + 0.5 = 1400.5, which truncates to 1400.
            val factor = displayMetrics.density
            val ht = (700 * factor + 0.5f).toInt()
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.layoutParams.height = ht
        }
        var held = 0f
        var planned = 0f
        var notHeld = 0f

        view?.findViewById<TextView>(R.id.visitsDateStart)!!.text = parserDate.format(strtCal.time)
        view?.findViewById<TextView>(R.id.visitsDateEnd)!!.text = parserDate.format(endCal.time)

//        updating the start date
        val dateSetListenerStrt = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            strtCal.set(Calendar.YEAR, year)
            strtCal.set(Calendar.MONTH, monthOfYear)
            strtCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            view?.findViewById<TextView>(R.id.visitsDateStart)!!.text = parserDate.format(strtCal.time)

            // Resetting is needed because the captured counters still hold the previous window's
            // totals.
            held = 0f
            planned = 0f
            notHeld = 0f

            // This recount uses strict after and before, as the first count does, so an event
            // whose parsed date exactly equals either bound is not counted.
            for (event in events){
                if (event.status == "Held") {
                    if (onlyDateParser.parse(event.startdate).after(strtCal.time)
                        && onlyDateParser.parse(event.startdate).before(endCal.time)) {
                        held++
                    }
                }
                if (event.status == "Planned") {
                    if (onlyDateParser.parse(event.startdate).after(strtCal.time)
                        && onlyDateParser.parse(event.startdate).before(endCal.time)) {
                        planned++
                    }
                }
                if (event.status == "Not Held"){
                    if (onlyDateParser.parse(event.startdate).after(strtCal.time)
                        && onlyDateParser.parse(event.startdate).before(endCal.time)) {
                        notHeld++
                    }
                }
            }
            updateDataInChart(held, planned, notHeld)
        }
        // The dialog opens on whatever start date strtCal holds when this method runs.
        val datePickerDialogStrt = DatePickerDialog(context!!, dateSetListenerStrt,strtCal.get (Calendar.YEAR),
            strtCal.get(Calendar.MONTH),strtCal.get(Calendar.DAY_OF_MONTH))
//        setting the max range of start date
        datePickerDialogStrt.datePicker.maxDate = endCal.timeInMillis
        view?.findViewById<TextView>(R.id.visitsDateStart)!!.setOnClickListener {
            datePickerDialogStrt.show()
        }

        val dateSetListenerEnd = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            endCal.set(Calendar.YEAR, year)
            endCal.set(Calendar.MONTH, monthOfYear)
            endCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            view?.findViewById<TextView>(R.id.visitsDateEnd)!!.text = parserDate.format(endCal.time)

            held = 0f
            planned = 0f
            notHeld = 0f

            // This recount is inclusive, unlike the start-date one. Date.compareTo returns -1, 0
            // or 1, so "0 or 1" means on or after the start and "0 or -1" means on or before the
            // end. Only the three listed statuses are counted.
            for (event in events){
                if (onlyDateParser.parse(event.startdate).compareTo(strtCal.time) == 0
                    || onlyDateParser.parse(event.startdate).compareTo(strtCal.time) == 1) {
                    if (onlyDateParser.parse(event.startdate).compareTo(endCal.time) == 0
                        || onlyDateParser.parse(event.startdate).compareTo(endCal.time) == -1){
                        if (event.status == "Held") {
                            held++
                        }
                        if (event.status == "Planned") {
                            planned++
                        }
                        if (event.status == "Not Held"){
                            notHeld++
                        }
                    }
                }
            }
            updateDataInChart(held, planned, notHeld)
        }
        // The dialog opens on endCal's date as it stands when this method runs.
        val datePickerDialogEnd = DatePickerDialog(context!!, dateSetListenerEnd,endCal.get (Calendar.YEAR),
            endCal.get(Calendar.MONTH),endCal.get(Calendar.DAY_OF_MONTH))
        view?.findViewById<TextView>(R.id.visitsDateEnd)!!.setOnClickListener {
            datePickerDialogEnd.show()
        }
        // First count over the default 30-day window, using the same strict bounds as the
        // start-date listener.
        for (event in events){
            if (event.status == "Held") {
                if (onlyDateParser.parse(event.startdate).after(strtCal.time)
                    && onlyDateParser.parse(event.startdate).before(endCal.time)) {
                    held++
                }
            }
            if (event.status == "Planned") {
                if (onlyDateParser.parse(event.startdate).after(strtCal.time)
                    && onlyDateParser.parse(event.startdate).before(endCal.time)) {
                    planned++
                }
            }
            if (event.status == "Not Held"){
                if (onlyDateParser.parse(event.startdate).after(strtCal.time)
                    && onlyDateParser.parse(event.startdate).before(endCal.time)) {
                    notHeld++
                }
            }
        }
        updateDataInChart(held, planned, notHeld)
    }
    /**
     * The counts arrive by value, so the touch listener set up below works out percentages from
     * this call's totals even after the captured counters change. When all three are zero, the
     * chart is cleared and shows the no-period message instead.
     */
    private fun updateDataInChart(held: Float, planned: Float, notHeld: Float){

        if (held == 0f && planned == 0f && notHeld == 0f){
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setNoDataText("aucune visite programmé dans cette periode")
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.invalidate()
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.clear()
        }
        else{
            // The entry order (held, planned, not held) fixes each slice's index, and the colour
            // list, the legend and the listener's when all depend on it.
            val entries = ArrayList<PieEntry>()
            entries.add(PieEntry(held))
            entries.add(PieEntry(planned))
            entries.add(PieEntry(notHeld))
            val dataSet = PieDataSet(entries, "").apply{
                val colors = ArrayList<Int>()
                colors.add(ContextCompat.getColor (context!!, R.color.colorAccent))
                colors.add(ContextCompat.getColor(context!!, R.color.orange))
                colors.add(ContextCompat.getColor(context!!, R.color.mic_disabled_color))
                setColors(colors)
                yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
                // Each value label is drawn outside its slice, in the slice's colour, at the end
                // of a leader line.
                setValueTextColors(colors)
                valueLinePart1Length = 0.6f
                valueLinePart2Length = 0.3f
                valueLineWidth = 2f
                valueLinePart1OffsetPercentage = 115f
                isUsingSliceColorAsValueLineColor = true
                valueTypeface = Typeface.DEFAULT_BOLD
            }
            val pieData = PieData(dataSet)
            pieData.setValueTextSize(10f)
            pieData.setValueFormatter(formatter)

            val legend = arrayOf<LegendEntry>(
                LegendEntry().apply {
                    label = "A eu lieu"
                    form = Legend.LegendForm.CIRCLE
                    formSize = 10f
                    formLineWidth = 2f
                    formLineDashEffect = null
                    formColor = ContextCompat.getColor(context!!, R.color.colorAccent)
                },
                LegendEntry().apply {
                    label = "Planifiée"
                    form = Legend.LegendForm.CIRCLE
                    formSize = 10f
                    formLineWidth = 2f
                    formLineDashEffect = null
                    formColor = ContextCompat.getColor (context!!, R.color.orange)
                },
                LegendEntry().apply {
                    label = "N'a pas eu lieu"
                    form = Legend.LegendForm.CIRCLE
                    formSize = 10f
                    formLineWidth = 2f
                    formLineDashEffect = null
                    formColor = ContextCompat.getColor (context!!, R.color.mic_disabled_color)
                }
            )
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.legend.setCustom(legend)

            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setDragDecelerationFrictionCoef(0.9f)
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.rotationAngle = -30f
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setRenderer(
                CustomPieChartRenderer(
                    view?.findViewById<PieChart>(R.id.visitsPieChart)!!, 10f))
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setExtraOffsets(20f,0f,20f,0f)
            // Every slice gets at least 5 degrees, so a very small count stays visible and can
            // still be touched.
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setMinAngleForSlices(5f)
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.data = pieData
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setCenterTextSize(18f)
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setCenterText("")
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setOnChartValueSelectedListener(
                object : OnChartValueSelectedListener{
                    override fun onNothingSelected() {
                        view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setCenterText("")
                    }

                    override fun onValueSelected(e: Entry?, h: Highlight?) {
                        // Shows the slice's share of the total. With held 3, planned 1 and not
                        // held 0, touching the held slice shows "75.00 %". The total cannot be
                        // zero here because the all-zero case never reaches this branch.
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setCenterText(("%.2f".format(e?.let { (it.y/(held+planned+notHeld))*100 }))+" %")
                        when (h?.x?.toInt()) {
                            // The colour is chosen by the slice's index, in the order held,
                            // planned, not held, so equal counts keep their own colour.
                            0 -> {
                                view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setCenterTextColor(ContextCompat.getColor(context!!, R.color.colorAccent))
                            }
                            1 -> {
                                view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setCenterTextColor(ContextCompat.getColor(context!!, R.color.orange))
                            }
                            2 -> {
                                view?.findViewById<PieChart>(R.id.visitsPieChart)!!.setCenterTextColor(ContextCompat.getColor(context!!, R.color.mic_disabled_color))
                            }
                        }
                    }
                }
            )
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.description.isEnabled = false
            view?.findViewById<PieChart>(R.id.visitsPieChart)!!.invalidate()
        }
    }

    /**
     * Splits all events, not only those in the date window, into percentages. The third bar covers
     * everything that is neither Held nor Planned, which includes Not Held and any other status.
     * For example, 10 events with 4 held and 3 planned give 40, 30 and 30.
     */
    fun setUpBarChartData(){
        var held = 0f
        var planned = 0f
        for (event in events){
            if (event.status == "Held") {
                held++
            }
            if (event.status == "Planned") {
                planned++
            }
        }

        val entries = ArrayList<BarEntry>()
        entries.apply {
            // With no events each division is 0/0 and gives NaN. Those entries are never shown,
            // because the check below then takes the no-data branch.
            add(BarEntry(0f, (held/events.size)*100))
            add(BarEntry(1f, (planned/events.size)*100))
            add(BarEntry(2f, ((events.size-held-planned)/events.size)*100))
        }
        val dataSet = BarDataSet(entries, "").apply {
        val colors = ArrayList<Int>()
        colors.add(ContextCompat.getColor (context!!, R.color.colorAccent))
        colors.add(ContextCompat.getColor(context!!, R.color.orange))
        colors.add(ContextCompat.getColor(context!!, R.color.mic_disabled_color))
        setColors(colors)
        }
        val barData = BarData(dataSet)
        barData.barWidth = 0.4f
        barData.setValueTextSize(18f)
        // The values are already scaled to 0–100 above, and PercentFormatter adds the percent
        // sign.
        barData.setValueFormatter(PercentFormatter())

        val legend = arrayOf(
            LegendEntry().apply {
                label = "A eu lieu"
                form = Legend.LegendForm.CIRCLE
                formSize = 10f
                formLineWidth = 2f
                formLineDashEffect = null
                formColor = ContextCompat.getColor(context!!, R.color.colorAccent)
            },
            LegendEntry().apply {
                label = "Planifiée"
                form = Legend.LegendForm.CIRCLE
                formSize = 10f
                formLineWidth = 2f
                formLineDashEffect = null
                formColor = ContextCompat.getColor (context!!, R.color.orange)
            },
            LegendEntry().apply {
                label = "N'a pas eu lieu"
                form = Legend.LegendForm.CIRCLE
                formSize = 10f
                formLineWidth = 2f
                formLineDashEffect = null
                formColor = ContextCompat.getColor (context!!, R.color.mic_disabled_color)
            }
        )

        // held and planned can never exceed events.size, so this condition is true only when
        // events is empty.
        if (held == 0f && planned == 0f && events.size - held - planned == 0f){
            view?.findViewById<BarChart>(R.id.barChart)!!.setNoDataText("aucune visite trouvé synchroniser vos visites")
            view?.findViewById<BarChart>(R.id.barChart)!!.invalidate()
            view?.findViewById<BarChart>(R.id.barChart)!!.clear()
        }
        else {
            view?.findViewById<BarChart>(R.id.barChart)!!.legend.setCustom(legend)
            view?.findViewById<BarChart>(R.id.barChart)!!.data = barData
            view?.findViewById<BarChart>(R.id.barChart)!!.description.text = "Mes Visites"
            view?.findViewById<BarChart>(R.id.barChart)!!.description.textSize = 16f
            // The right-axis labels and the x-axis labels are hidden; the custom legend names the
            // three bars instead.
            view?.findViewById<BarChart>(R.id.barChart)!!.axisRight.setDrawLabels(false)
            view?.findViewById<BarChart>(R.id.barChart)!!.xAxis.setDrawLabels(false)
            view?.findViewById<BarChart>(R.id.barChart)!!.invalidate()
        }
    }
}
