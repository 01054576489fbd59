/*
 * Covers the visit screens and the questionnaire: the checks EventActivity runs before saving, a
 * new visit and an edited one reaching the server, a server change coming back to the local
 * calendar, the questionnaire's required answers and each answer type, unsent answers surviving a
 * refresh, and dictation into a comment field. setUp opens the calendar and waits for the four
 * seeded events. The helpers build screens from intents and work their dialogs, cards and bars the
 * way a user would.
 */
package com.ixrebex.sophalcrm

import android.Manifest
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.ResultLigneFormulaire
import com.ixrebex.sophalcrm.util.prefs
import com.ixrebex.sophalcrm.webapi.WebService
import com.ixrebex.sophalcrm.util.onlyDateParser
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VisitTest : MainScreenTest() {
    /**
     * Computed once per test instance, in the same date format the server's date_start holds.
     */
    private val tomorrow = onlyDateParser.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)

    @Before
    fun setUp() {
        server.open(main, R.id.nav_gallery)
        TestServer.waitUntil { Event.getEventsDB().size == 4 }
    }

    /**
     * The starttime extra carries the date and time together, as in "$tomorrow 10:00:00".
     */
    private fun newVisit(start: String) = Robolectric.buildActivity(EventActivity::class.java,
        Intent(main, EventActivity::class.java).putExtra("starttime", start)).setup().get()

    private fun pickAccount(screen: EventActivity, name: String) {
        screen.findViewById<TextView>(R.id.organisationname).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.List)
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == name }, 0)
    }

    private fun pickEnd(screen: EventActivity, hour: Int) {
        screen.findViewById<TextView>(R.id.endtime).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The end is always set to a whole hour, minute 0.
        dialog.updateTime(hour, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestServer.idle(100)
    }

    private fun questionnaire(): QuestionaryActivity {
        val intent = Intent(main, QuestionaryActivity::class.java).putExtra("specialiste", "Pharmacie").putExtra("accountid", "101")
        // The short idle lets the cards be built before the test reads them.
        return Robolectric.buildActivity(QuestionaryActivity::class.java, intent).setup().get().also { TestServer.idle(300) }
    }

    /**
     * Each question is a CardView whose first child is a LinearLayout, and child 1 of that holds
     * the answer widgets.
     */
    private fun card(screen: QuestionaryActivity, i: Int) =
        (screen.findViewById<LinearLayout>(R.id.questionnaire_item_wrapper).getChildAt(i) as CardView).getChildAt(0) as LinearLayout

    /** Drags the bar of a percentage card's choice to a value, as a finger would. */
    private fun drag(card: LinearLayout, choice: Int, to: Int) {
        // Reaches the SeekBar inside the chosen choice row of a share card.
        val bar = (((card.getChildAt(1) as LinearLayout).getChildAt(choice) as LinearLayout).getChildAt(1) as LinearLayout).getChildAt(0) as SeekBar
        // The listener is read through reflection so the test can wrap the progress change in
        // start and stop tracking calls, as a real drag does.
        val listener = SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener").apply { isAccessible = true }.get(bar) as SeekBar.OnSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = to
        listener.onStopTrackingTouch(bar)
    }

    private fun count(sql: String) = main.db.rawQuery(sql, null).use { it.count }

    private fun validate(screen: EventActivity): String? {
        screen.findViewById<Button>(R.id.btn_valider).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun visitNeedsAnAccountTimesAndAnEndAfterTheStart() {
        // Checks come in turn: no account, then no end time (no_time), then an end at 9:00 before
        // the 10:00 start (no_subject_date); none of them opens the next screen.
        val screen = newVisit("$tomorrow 10:00:00")
        assertEquals("Veuillez saisir un compte", validate(screen))
        pickAccount(screen, "PHARMACIE EL AMEL")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_time), validate(screen))
        pickEnd(screen, 9)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_subject_date), validate(screen))
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun newVisitIsStoredSentAndOpensTheQuestionnaire() {
        val screen = newVisit("$tomorrow 10:00:00")
        pickAccount(screen, "PHARMACIE EL AMEL")
        pickEnd(screen, 11)
        screen.findViewById<Button>(R.id.btn_valider).performClick()
        // A valid visit goes on to EventProductActivity, started from MainActivity, and then to
        // the questionnaire for the account's type.
        val products = Robolectric.buildActivity(EventProductActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        products.findViewById<Button>(R.id.btn_valider).performClick()
        val next = shadowOf(products).nextStartedActivity
        assertEquals(QuestionaryActivity::class.java.name, next.component!!.className)
        assertEquals("Pharmacie", next.getStringExtra("specialiste"))
        // The extra holds 101, while the server's parent_id is 11x101.
        assertEquals("101", next.getStringExtra("accountid"))
        TestServer.waitUntil { server.rows("SELECT * FROM events WHERE date_start = '$tomorrow' AND parent_id = '11x101'").length() == 1 }
        val sent = server.rows("SELECT * FROM events WHERE date_start = '$tomorrow'").getJSONObject(0)
        assertEquals("11:00:00", sent.getString("time_end"))
        // The local event is found by the server's id, so the reply was stored against the new
        // visit.
        TestServer.waitUntil { Event.getEvent(sent.getString("id")).startdate == tomorrow }
    }

    @Test
    fun openedVisitIsSentAsAnUpdate() {
        // An event already stored locally opens for editing and takes the same path through the
        // products screen.
        val intent = Intent(main, EventActivity::class.java).putExtra("event", Event.getEvent("18x4"))
        val screen = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        assertEquals("GROSSISTE OUEST MED", screen.findViewById<TextView>(R.id.organisationname).text.toString())
        screen.findViewById<EditText>(R.id.location).setText("Es Senia")
        screen.findViewById<Button>(R.id.btn_valider).performClick()
        val products = Robolectric.buildActivity(EventProductActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        products.findViewById<Button>(R.id.btn_valider).performClick()
        // The wholesaler's form runs today only, and opens all the same.
        assertEquals("Grossiste", shadowOf(products).nextStartedActivity.getStringExtra("specialiste"))
        TestServer.waitUntil { server.rows("SELECT location FROM events WHERE id = '18x4'").getJSONObject(0).getString("location") == "Es Senia" }
        // The server's total of five events is checked after the edit, so a duplicate record would
        // show.
        assertEquals(5, server.rows("SELECT id FROM events").length())
    }

    @Test
    fun serverChangesToAStoredVisitReachTheCalendar() {
        Thread.sleep(1100)
        server.update("Events", JSONObject().put("id", "18x4").put("location", "Es Senia"))
        // Reopening the calendar entry is what pulls the server's change into the local event.
        server.open(main, R.id.nav_gallery)
        TestServer.waitUntil { Event.getEvent("18x4").location == "Es Senia" }
    }

    @Test
    fun questionnaireRefusesMissingRequiredAnswersThenStoresEachType() {
        val screen = questionnaire()
        val wrapper = screen.findViewById<LinearLayout>(R.id.questionnaire_item_wrapper)
        assertEquals("Enquête officine", ((wrapper.getChildAt(0) as CardView).getChildAt(1) as TextView).text.toString())
        // A press with nothing answered is refused and sends nothing.
        screen.findViewById<Button>(R.id.btn_valider_questionnaire).performClick()
        assertEquals("Veuillez répondre  aux questions obligatoires", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.rows("SELECT * FROM result_lignes_formulaire").length())

        // Cards 1 to 4 take a checkbox, a radio button, a number and free text, while card 5, a
        // required share question, is still left alone.
        val card = { i: Int -> card(screen, i) }
        ((card(1).getChildAt(1) as LinearLayout).getChildAt(0) as CheckBox).isChecked = true
        ((card(2).getChildAt(1) as RadioGroup).getChildAt(0) as RadioButton).isChecked = true
        (card(3).getChildAt(1) as EditText).setText("12")
        (card(4).getChildAt(1) as EditText).setText("Rien à signaler")
        // The required share question is still untouched.
        screen.findViewById<Button>(R.id.btn_valider_questionnaire).performClick()
        assertEquals("Veuillez répondre  aux questions obligatoires", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // Each share question has its own 100 %; the optional one, touched after a press, is saved too.
        drag(card(5), 0, 100)
        drag(card(7), 0, 40)
        screen.findViewById<Button>(R.id.btn_valider_questionnaire).performClick()
        assertEquals("Questionnaire enregistrer!", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        // Seven answers reach the server, sorted by question line, including 'GROSSISTE OUEST MED'
        // for card 6, which the test does not set.
        TestServer.waitUntil { server.rows("SELECT * FROM result_lignes_formulaire").length() == 7 }
        val answers = server.rows("SELECT id_ligne_formulaire, reponse1 FROM result_lignes_formulaire ORDER BY id_ligne_formulaire")
        assertEquals(listOf("Doliprane", "Oui", "12", "Rien à signaler", "100", "GROSSISTE OUEST MED", "40"),
            (0 until answers.length()).map { answers.getJSONObject(it).getString("reponse1") })

        // An answer that could not be sent outlives the answers the server sends back.
        TestServer.waitUntil { count("SELECT * FROM result_lignes_formulaire WHERE synchronise = '0'") == 0 }
        val url = prefs.URL_BASE
        // With the address unreachable, ws_db_save keeps this answer with synchronise = '0'.
        prefs.URL_BASE = "http://127.0.0.1:9"
        ResultLigneFormulaire().apply { id_formulaire = "1"; id_ligne_formulaire = "3"; reponse1 = "7"; accountid = "102"; userid = prefs.USER_ID.toString() }.ws_db_save()
        prefs.URL_BASE = url
        // Blanking the sent answers lets the refresh prove it writes them back: Doliprane returns,
        // and the one unsent row is still there.
        main.db.execSQL("UPDATE result_lignes_formulaire SET reponse1 = '' WHERE synchronise = '1'")
        WebService.getInstance().getQuestionnaires()
        TestServer.waitUntil { count("SELECT * FROM result_lignes_formulaire WHERE reponse1 = 'Doliprane'") == 1 }
        assertEquals(1, count("SELECT * FROM result_lignes_formulaire WHERE synchronise = '0'"))
    }

    @Test
    @Config(qualifiers = "ar")
    fun dictationStartsFromTheMicAndEndsWithItsSession() {
        // The comment field is child 2 of the first question's card.
        val comment = card(questionnaire(), 1).getChildAt(2) as EditText
        // The device reads right to left (Arabic), the app's screens do not: the mic stays at the right end.
        val tap = { x: Float -> comment.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10f, 0)) }
        // tap sends only an ACTION_UP, and its x decides whether the touch lands on the mic, one
        // pixel in from the right edge.
        val mic = comment.width - 1f
        // Recording permission is granted first, so the mic tap can start a recognizer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(comment.width / 2f)
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        tap(mic)
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The recognizer is asked for French whatever the device language.
        assertEquals("fr-FR", shadowOf(first).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadowOf(first).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Stock suffisant")) })
        assertEquals("Stock suffisant", comment.text.toString())
        // The session ended with its results, so the next tap starts another.
        tap(mic)
        // The next mic tap destroys the ended recognizer and creates a new one.
        assertTrue(shadowOf(first).isDestroyed)
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
}
