/*
 * Android screen for creating or editing an event attached to an account. onCreate picks create()
 * when no "event" extra is present, which prefills the dates from a "starttime" extra. Otherwise
 * edit() restores every field from the serialized Event. Both paths run create_edit(), which fills
 * the three spinners and wires the time pickers, the account search dialog and the validate
 * button. Validation copies the inputs into an Event, closes this screen and starts
 * EventProductActivity from MainActivity.instance with that event and request code 1993.
 */
package com.ixrebex.sophalcrm

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixrebex.sophalcrm.model.ActivityType
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.EventStatus
import com.ixrebex.sophalcrm.model.Taskpriority
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.parser

import kotlinx.android.synthetic.main.activity_event.*

import java.util.Calendar

class EventActivity : AppCompatActivity() {

    /**
     * Debounce flag for the account field: a click sets it, and a Handler clears it 300 ms later,
     * so rapid taps open only one dialog.
     */
    var comptebloque:Boolean = false
    private val calendar = Calendar.getInstance()
    /**
     * HOUR and MINUTE are read once when the activity is built, so both pickers open at that
     * moment's time rather than the current time or the field's value.
     */
    private val HOUR = calendar.get(Calendar.HOUR_OF_DAY)
    private val MINUTE = calendar.get(Calendar.MINUTE)
    private val starttimeOnClickListener = View.OnClickListener {
        val timePickerDialog = TimePickerDialog(this,
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                var minutestr  = minute.toString()
                // Only minutes are zero-padded, so 9 h 5 min shows as "9:05" and 14 h 30 min as
                // "14:30".
                if (minute<10){
                    minutestr = "0$minutestr"
                }
                starttime.text = "$hourOfDay:$minutestr" },HOUR,MINUTE,true
        )
        timePickerDialog.show()
    }
    private val endtimeOnClickListener = View.OnClickListener {
        val timePickerDialog = TimePickerDialog(this,
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                var minutestr  = minute.toString()
                if (minute<10){
                    minutestr = "0$minutestr"
                }
                endtime.text = "$hourOfDay:$minutestr" },HOUR,MINUTE,true
        )
        timePickerDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)
        // A missing extras bundle and a bundle without an "event" entry are both treated as a new
        // event.
        if(intent.extras==null || intent.extras!!.getSerializable("event")==null){
            create()
        }
        else{
            edit()
        }
    }

    private fun showCompteListDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_list_view)
        // The list for an empty query is shown first and is restored whenever the search text is
        // shorter than three characters.
        val mainComptesStringArray : List<String> = Compte.filterComptesName("")
        val listView: ListView = dialog.findViewById(R.id.List)
        var adapter =ArrayAdapter(this, R.layout.simple_list_item,mainComptesStringArray)
        listView.adapter = adapter
        dialog.findViewById<EditText>(R.id.EditBox).addTextChangedListener(object :TextWatcher{
            override fun onTextChanged(chr: CharSequence?, start: Int, before: Int, count: Int) {
                var query: String = chr.toString()
                // A new adapter is built on every keystroke; from three characters on, the list
                // comes from Compte.filterComptesName(query).
                if(query.length> 2){
                    val newcomptes = Compte.filterComptesName(query)
                    val filteredadapter =ArrayAdapter(this@EventActivity, R.layout.simple_list_item,newcomptes)
                    listView.adapter = filteredadapter
                }
                else{
                    val filteredadapter =ArrayAdapter(this@EventActivity, R.layout.simple_list_item,mainComptesStringArray)
                    listView.adapter = filteredadapter
                }
            }
            override fun beforeTextChanged(chr: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(editable: Editable?) {
            }
        })
        listView.setOnItemClickListener { parent, view, position, id ->
            val compte: String = (listView.adapter.getItem(position) as String)
            organisationname.text = compte
            dialog.dismiss()
        }
        dialog.show()
    }
    private fun setUpPrioritySpinner() {
        var taskprioritystringarray = ArrayList<String>()
        for(taskpriority in Taskpriority.getTaskpriorities()){
            taskprioritystringarray.add(taskpriority.translatedTaskpriority())
        }
        priority.adapter = ArrayAdapter(this, R.layout.simple_list_item,taskprioritystringarray)
    }
    private fun setUpTypeSpinner() {
        var typestringarray = ArrayList<String>()
        for(type in ActivityType.activityTypes){
            typestringarray.add(type.translatedActivityType())
        }
        activitytype.adapter = ArrayAdapter(this, R.layout.simple_list_item,typestringarray)
    }
    private fun setUpStatusSpinner() {
        var statusstringarray = ArrayList<String>()
        for(status in EventStatus.getAllEventStatus()){
            statusstringarray.add(status.translatedEventStatus())
        }
        status.adapter = ArrayAdapter(this, R.layout.simple_list_item,statusstringarray)
    }
    /**
     * Parses the "date time" string with parser and formats it back, returning the space-separated
     * tokens, or an empty list when parse gives null.
     */
    private fun reverseconvertdate(date: String): List<String> {
        var dateobject = parser.parse(date)
        dateobject?.let {
            return parser.format(it).split(" ")
        }
        return emptyList()
    }
    private fun convertdate(date: String): List<String> {
        var dateobject = parser.parse(date)
        dateobject?.let {
            return parser.format(it).split(" ")
        }
        return emptyList()
    }
    private fun create(){
        // The "starttime" extra is split on a space: the first token is the date, and the first
        // five characters of the second give the time, so "09:30:00" becomes "09:30". The end date
        // copies the start date, and the end time is left for the user to pick.
        startdate.setText(intent.extras?.get("starttime").toString().split(" ")[0])
        starttime.text=intent.extras?.get("starttime").toString().split(" ")[1].substring(0,5)
        enddate.setText(intent.extras?.get("starttime").toString().split(" ")[0])
        create_edit()
    }
    private fun create_edit(){
        setUpStatusSpinner()
        starttime.setOnClickListener(starttimeOnClickListener)
        endtime.setOnClickListener(endtimeOnClickListener)
        setUpTypeSpinner()
        // Preselects the fourth entry in ActivityType.activityTypes order; edit() overrides it
        // afterwards.
        activitytype.setSelection(3)
        setUpPrioritySpinner()
        organisationname.setOnClickListener {
            if(!comptebloque){
                comptebloque = true
                showCompteListDialog()
                Handler().postDelayed({
                    comptebloque = false
                }, 300L)
            }
        }
        btn_valider.setOnClickListener(validerBtnClickListner)
    }
    private fun edit(){
        val event = intent.extras?.getSerializable("event") as Event
        // Must run before the selection loops below, because the spinner adapters are created in
        // create_edit().
        create_edit()
        // Matches by translated label; if several labels match, the last one stays selected.
        for(i in 0..(status.adapter.count-1)){
            if(status.adapter.getItem(i).toString()==EventStatus.translateEventStatus(event.status)){
                status.setSelection(i)
            }
        }
        // Joins the stored date and time, normalizes them through parser, and reads token 0 as the
        // date and token 1 as the time.
        var temp : List<String> = convertdate(event.startdate+" "+event.starttime)
        startdate.setText(temp[0])
        starttime.text = temp[1]
        temp = convertdate(event.datedue+" "+event.endtime)
        enddate.setText(temp[0])
        endtime.text = temp[1]
        for(i in 0..(activitytype.adapter.count-1)){
            if(activitytype.adapter.getItem(i).toString()==ActivityType.translateActivityType(event.activitytype)){
                activitytype.setSelection(i)
            }
        }
        location.setText(event.location)
        for(i in 0..(priority.adapter.count-1)){
            if(priority.adapter.getItem(i).toString()==Taskpriority.translateTaskpriority(event.priority)){
                priority.setSelection(i)
            }
        }
        organisationname.text = event.compteNameDB()
        description.setText(event.description)
    }
    private var validerBtnClickListner = View.OnClickListener {
        val starttimestr:String = starttime.text.toString()
        val endtimestr:String = endtime.text.toString()
        // Checks run in order: account, then times, then date order, and each failure shows a
        // toast and stops.
        if(organisationname.text.length <1){
            Utils.showToast("Veuillez saisir un compte")
            return@OnClickListener
        }
        // A picked time is always at least four characters, such as "0:00", so two or fewer
        // characters means no time was chosen.
        if(starttimestr.length<=2 ||endtimestr.length<=2 ){
            Utils.showToast(getString(R.string.no_time))
            return@OnClickListener
        }
        // ":00" adds seconds because the time fields hold only hours and minutes.
        val startdatetime = parser.parse(startdate.text.toString()+" "+starttimestr+":00")
        val duedatetime = parser.parse(enddate.text.toString()+" "+endtimestr+":00")
        // Start must be strictly before due; equal instants are rejected too.
        if(startdatetime.time>=duedatetime.time){
            Utils.showToast(getString(R.string.no_subject_date))
            return@OnClickListener
        }
        var eventobject = Event()
        // When editing, the passed Event is reused, so any fields not assigned below keep their
        // values.
        if(intent.extras != null && intent.extras?.getSerializable("event") != null){
            eventobject = intent.extras?.getSerializable("event")  as Event
        }
        eventobject.activitytype = ActivityType.reversetranslateActivityType(activitytype.selectedItem.toString())
        eventobject.location = location.text.toString()
        eventobject.startdate = startdate.text.toString()
        // The stored time is the second token of the reformatted string, so the user's "9:05" is
        // saved in parser's formatting, not as typed.
        eventobject.starttime = reverseconvertdate(startdate.text.toString()+" "+starttimestr+":00")[1]
        eventobject.datedue = enddate.text.toString()
        eventobject.endtime = reverseconvertdate(enddate.text.toString()+" "+endtimestr+":00")[1]
        eventobject.status = EventStatus.reversetranslateEventStatus(status.selectedItem.toString())
        eventobject.priority = Taskpriority.reversetranslateTaskpriority(priority.selectedItem.toString())
        // An account label may carry a " / " suffix; only the part before it is used to look up
        // the account.
        var parentname : String = organisationname.text.split(" / ")[0]
        if(parentname.length>0){
            // parentid is the account tab prefix followed by the account id.
            eventobject.parentid = TABID.ACCOUNT.stringvalue+ Compte.getCompteByName(parentname).accountid
        }
        eventobject.description = description.text.toString()
        // This screen finishes first, and the next one is launched through MainActivity.instance,
        // so the result for request 1993 goes to MainActivity.
        finish()
        val eproduct4event = Intent(MainActivity.instance, EventProductActivity::class.java)
        eproduct4event.putExtra("event", eventobject)
        MainActivity.instance.startActivityForResult(eproduct4event, 1993)
    }
}
