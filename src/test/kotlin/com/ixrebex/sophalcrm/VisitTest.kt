package com.ixrebex.sophalcrm

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.util.onlyDateParser
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VisitTest : MainScreenTest() {
    private val tomorrow = onlyDateParser.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time)

    @Before
    fun setUp() {
        server.open(main, R.id.nav_gallery)
        TestServer.waitUntil { Event.getEventsDB().size == 4 }
    }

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
        dialog.updateTime(hour, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestServer.idle(100)
    }

    private fun validate(screen: EventActivity): String? {
        screen.findViewById<Button>(R.id.btn_valider).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun visitNeedsAnAccountTimesAndAnEndAfterTheStart() {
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
        val products = Robolectric.buildActivity(EventProductActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        products.findViewById<Button>(R.id.btn_valider).performClick()
        val next = shadowOf(products).nextStartedActivity
        assertEquals(QuestionaryActivity::class.java.name, next.component!!.className)
        assertEquals("Pharmacie", next.getStringExtra("specialiste"))
        assertEquals("101", next.getStringExtra("accountid"))
        TestServer.waitUntil { server.rows("SELECT * FROM events WHERE date_start = '$tomorrow' AND parent_id = '11x101'").length() == 1 }
        val sent = server.rows("SELECT * FROM events WHERE date_start = '$tomorrow'").getJSONObject(0)
        assertEquals("11:00:00", sent.getString("time_end"))
        TestServer.waitUntil { Event.getEvent(sent.getString("id")).startdate == tomorrow }
    }

    @Test
    fun openedVisitIsSentAsAnUpdate() {
        val intent = Intent(main, EventActivity::class.java).putExtra("event", Event.getEvent("18x4"))
        val screen = Robolectric.buildActivity(EventActivity::class.java, intent).setup().get()
        assertEquals("GROSSISTE OUEST MED", screen.findViewById<TextView>(R.id.organisationname).text.toString())
        screen.findViewById<EditText>(R.id.location).setText("Es Senia")
        screen.findViewById<Button>(R.id.btn_valider).performClick()
        val products = Robolectric.buildActivity(EventProductActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        products.findViewById<Button>(R.id.btn_valider).performClick()
        TestServer.waitUntil { server.rows("SELECT location FROM events WHERE id = '18x4'").getJSONObject(0).getString("location") == "Es Senia" }
        assertEquals(5, server.rows("SELECT id FROM events").length())
    }

    @Test
    fun questionnaireRefusesMissingRequiredAnswersThenStoresEachType() {
        val intent = Intent(main, QuestionaryActivity::class.java).putExtra("specialiste", "Pharmacie").putExtra("accountid", "101")
        val screen = Robolectric.buildActivity(QuestionaryActivity::class.java, intent).setup().get()
        TestServer.idle(300)
        val wrapper = screen.findViewById<LinearLayout>(R.id.questionnaire_item_wrapper)
        assertEquals("Enquête officine", ((wrapper.getChildAt(0) as CardView).getChildAt(1) as TextView).text.toString())
        screen.findViewById<Button>(R.id.btn_valider_questionnaire).performClick()
        assertEquals("Veuillez répondre  aux questions obligatoires", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.rows("SELECT * FROM result_lignes_formulaire").length())

        val card = { i: Int -> (wrapper.getChildAt(i) as CardView).getChildAt(0) as LinearLayout }
        ((card(1).getChildAt(1) as LinearLayout).getChildAt(0) as CheckBox).isChecked = true
        ((card(2).getChildAt(1) as RadioGroup).getChildAt(0) as RadioButton).isChecked = true
        (card(3).getChildAt(1) as EditText).setText("12")
        (card(4).getChildAt(1) as EditText).setText("Rien à signaler")
        screen.findViewById<Button>(R.id.btn_valider_questionnaire).performClick()
        assertEquals("Questionnaire enregistrer!", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        TestServer.waitUntil { server.rows("SELECT * FROM result_lignes_formulaire").length() == 5 }
        val answers = server.rows("SELECT id_ligne_formulaire, reponse1 FROM result_lignes_formulaire ORDER BY id_ligne_formulaire")
        assertEquals(listOf("Doliprane", "Oui", "12", "Rien à signaler", "GROSSISTE OUEST MED"),
            (0 until answers.length()).map { answers.getJSONObject(it).getString("reponse1") })
    }
}
