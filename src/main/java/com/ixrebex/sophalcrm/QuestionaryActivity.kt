/*
 * Builds a questionnaire screen from the question rows that Formulaire.getFormulaires returns for
 * the specialiste passed in the intent. On Validate it saves one ResultLigneFormulaire per
 * question through ws_db_save. onCreate walks the rows once and adds a card per question through
 * QuestionnaireViews, chosen by type_formulaire. Under a key that joins id_formulaire and
 * id_ligne_formulaire with "-", it records the widget or running answer holding each reply, the id
 * of the comment field and, for required questions, the id of the card. The Validate handler reads
 * these maps in a fixed type order, saves each question, marks it done and stops at the first
 * required question left blank; the screen closes only when every listed question is done.
 * dispatchTouchEvent drops focus and hides the keyboard when a drag moves away from a text field.
 */
package com.ixrebex.sophalcrm

import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.generateViewId
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.Formulaire
import com.ixrebex.sophalcrm.model.ResultLigneFormulaire
import com.ixrebex.sophalcrm.util.QuestionnaireViews
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.prefs

/**
 * The answers gathered so far live only in the locals of onCreate that the listeners capture, and
 * savedInstanceState is passed on to the superclass and used nowhere else.
 */
class QuestionaryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questionary)
        supportActionBar?.title = "Questionnaires"
        val bundle: Bundle? = intent.extras

        // specialiste selects which question rows are loaded.
        val specialiste = bundle?.getString("specialiste")
        // accountid is copied into every saved row, and an empty string is used when the extra is
        // absent.
        val accountid = bundle?.getString("accountid")


        // The caller must pass the specialiste extra, because the !! throws here if it is missing.
        val formulairesList = Formulaire.getFormulaires(specialiste!!)

        // For each multiple-choice key, a map from the position of a checkbox to its text while
        // checked, or to "" once unchecked.
        val multipleChoicesMap = LinkedHashMap<String, MutableMap<Int, String>>()
        // The RadioGroup itself is kept, because its checked button is read only when Validate is
        // pressed.
        val oneChoiceMap = LinkedHashMap<String, RadioGroup>()
        val numberMap = LinkedHashMap<String, EditText>()
        val paragraphMap = LinkedHashMap<String, EditText>()
        // Holds the text of the spinner item last reported as selected, and gains an entry only
        // from the selection listener.
        val picklistMap = LinkedHashMap<String, String>()
        // For each percentage key, the values of all its bars in the order of the choices, or an
        // empty list for a required question whose bars are untouched.
        val percentageMap = LinkedHashMap<String, List<Int>>()
        // Holds the view id of each question's comment EditText, so that saving can fetch the
        // field with findViewById.
        val commentsMap = LinkedHashMap<String, Int>()
        // Holds the card id of each required question that is not yet saved, and saving removes
        // the key again.
        val requiredViewsMap = LinkedHashMap<String, Int>()

        val wrapper = findViewById<LinearLayout>(R.id.questionnaire_item_wrapper)
        // The id of the last form that got a heading. A heading is added each time a row's form id
        // differs from the row before it, so the rows of one form must come one after another. For
        // example, forms A, A, B, A give three headings.
        var title = ""

        for (formulaire in formulairesList) {

            if (title != formulaire.id_formulaire) {
                val titledView =
                    QuestionnaireViews.titleView(View.generateViewId(), formulaire.nom_formulaire, this)
                wrapper.addView(titledView)
                title = formulaire.id_formulaire
            }

            // Each row has one type, so at most one of these type blocks runs for it. A row of any
            // other type adds no card.
            if (formulaire.type_formulaire == "CHOIXMULTIPLES") {
                val cardView =
                    QuestionnaireViews.multiChoiceView(View.generateViewId(), formulaire.question, this)
                // The card's child 0 is a LinearLayout. Inside it, child 1 holds the answers,
                // child 2 is the comment field and child 3 is the required notice, and every cast
                // below depends on this layout.
                val linearLayout = cardView.getChildAt(0) as LinearLayout

                // The map is put into multipleChoicesMap before any box is ticked. This way every
                // multiple-choice question has a key and is listed on the first press of Validate.
                val maps = mutableMapOf<Int, String>()
                multipleChoicesMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = maps

                for (answer in formulaire.choicesList) {
                    val checkbox = CheckBox(this)
                    checkbox.id = View.generateViewId()
                    checkbox.text = answer
                    checkbox.layoutParams =
                        LinearLayout.LayoutParams(
                            MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    // The position is read at event time with indexOfChild. Checkboxes are added
                    // in choice order, so the position equals the choice index. For example,
                    // ticking the second choice stores maps[1] = its text, and unticking it stores
                    // maps[1] = "".
                    checkbox.setOnCheckedChangeListener { _, isChecked ->
                        val checkbox_choice =
                            (linearLayout.getChildAt(1) as LinearLayout).indexOfChild(
                                checkbox
                            )

                        // Store the checkbox text at its position if checked, else an empty string
                        if (isChecked)
                            maps.put(checkbox_choice, checkbox.text.toString())
                        else
                            maps.put(checkbox_choice, "")
                        // This writes the same map object back under its key, which is already
                        // present.
                        multipleChoicesMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] =
                            maps
                    }
                    (linearLayout.getChildAt(1) as LinearLayout).addView(checkbox)
                }

                val comments = linearLayout.getChildAt(2) as EditText
                // A fresh id lets the save step find this comment field again with findViewById.
                comments.id = generateViewId()
                commentsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = comments.id

                // Only the string "1" marks a question as required; any other value leaves it
                // optional.
                if (formulaire.obligatoire == "1") {
                    val obligatoire = linearLayout.getChildAt(3) as TextView
                    obligatoire.visibility = View.VISIBLE
                    // The card id is stored so that a failed check can ask that card for focus.
                    requiredViewsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = cardView.id
                }


                wrapper.addView(cardView)
            }

            if (formulaire.type_formulaire == "CHOIXUNIQUE") {
                val cardView =
                    QuestionnaireViews.oneChoiceView(
                        View.generateViewId(),
                        formulaire.question,
                        this
                    )
                val linearLayout = cardView.getChildAt(0) as LinearLayout
                // Radio buttons go straight into this group, so the group tracks which single
                // button is checked.
                val radioGroup = linearLayout.getChildAt(1) as RadioGroup

                for (answer in formulaire.choicesList) {
                    val radioBtn = RadioButton(this)
                    radioBtn.id = View.generateViewId()
                    radioBtn.text = answer
                    radioBtn.layoutParams =
                        LinearLayout.LayoutParams(
                            MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                        )
                    radioGroup.addView(radioBtn)
                }

                // The key is set at creation, so every single-choice question is listed on the
                // first press, even when nothing is checked.
                oneChoiceMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = radioGroup

                val comments = linearLayout.getChildAt(2) as EditText
                comments.id = generateViewId()
                commentsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = comments.id

                if (formulaire.obligatoire == "1") {
                    val obligatoire = linearLayout.getChildAt(3) as TextView
                    obligatoire.visibility = View.VISIBLE
                    requiredViewsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = cardView.id
                }

                wrapper.addView(cardView)
            }

            if (formulaire.type_formulaire == "NOMBRE") {
                val cardView =
                    QuestionnaireViews.numberView(View.generateViewId(), formulaire.question, this)
                val linearLayout = cardView.getChildAt(0) as LinearLayout
                val editText = linearLayout.getChildAt(1) as EditText
                // The EditText is kept rather than its text, so the value is read only when
                // Validate is pressed.
                numberMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = editText

                val comments = linearLayout.getChildAt(2) as EditText
                comments.id = generateViewId()
                commentsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = comments.id

                if (formulaire.obligatoire == "1") {
                    val obligatoire = linearLayout.getChildAt(3) as TextView
                    obligatoire.visibility = View.VISIBLE
                    requiredViewsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = cardView.id
                }
                wrapper.addView(cardView)
            }

            if (formulaire.type_formulaire == "PARAGRAPHE") {
                val cardView =
                    QuestionnaireViews.paragraphView(
                        View.generateViewId(),
                        formulaire.question,
                        this
                    )
                val linearLayout = cardView.getChildAt(0) as LinearLayout
                val editText = linearLayout.getChildAt(1) as EditText
                // Every paragraph key exists from creation, so each paragraph question is listed
                // on the first press.
                paragraphMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = editText

                // Paragraph questions get no comment entry, so the required notice is their third
                // child.
                if (formulaire.obligatoire == "1") {
                    val obligatoire = linearLayout.getChildAt(2) as TextView
                    obligatoire.visibility = View.VISIBLE
                    requiredViewsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = cardView.id
                }
                wrapper.addView(cardView)
            }

            if (formulaire.type_formulaire == "POURCENTAGE") {
                val cardView =
                    QuestionnaireViews.percentageView(
                        View.generateViewId(),
                        formulaire.question,
                        this
                    )
                val linearLayout = cardView.getChildAt(0) as LinearLayout

                // Maps the id of each bar to its progress. mutableMapOf keeps insertion order, so
                // the values come out in choice order.
                val seekBarValues = mutableMapOf<Int, Int>()
                // Remainder of the 100 percent not yet given to a bar of this question. Every bar
                // listener of the question reads and writes it.
                var seekBarPercent = 100

                for (answer in formulaire.choicesList) {

                    // SEEK INSIDE ITS OWN HORIZONTAL LINEAR LAYOUT
                    val llh = LinearLayout(this)
                    llh.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // llh stacks vertically, with the choice title above the horizontal row that
                    // holds the bar and its percent label.
                    llh.orientation = LinearLayout.VERTICAL

                    val title = TextView(this)
                    title.text = answer
                    val tparams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    tparams.setMargins(
                        0,
                        QuestionnaireViews.getDPSize(16f, this),
                        0,
                        QuestionnaireViews.getDPSize(16f, this)
                    )
                    title.layoutParams = tparams


                    val linearLayoutH = LinearLayout(this)
                    linearLayoutH.id = generateViewId()
                    linearLayoutH.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    linearLayoutH.orientation = LinearLayout.HORIZONTAL

                    val seekbar = SeekBar(this)
                    seekbar.id = generateViewId()
                    seekbar.layoutParams = LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        QuestionnaireViews.getDPSize(40f, this),
                        2f
                    )

                    // Each bar starts with a range of 0 to 100. The max is later narrowed so that
                    // the bars of a question never add up to more than 100.
                    seekbar.max = 100

                    val seekBarPercentText = TextView(this)
                    seekBarPercentText.gravity = Gravity.CENTER
                    seekBarPercentText.id = generateViewId()

                    val pparams = LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        8f
                    )
                    pparams.setMargins(
                        QuestionnaireViews.getDPSize(4f, this),
                        0,
                        0,
                        QuestionnaireViews.getDPSize(16f, this)
                    )
                    seekBarPercentText.layoutParams = pparams

                    // Each bar is registered at 0, so the sums below count every bar and each
                    // saved list has one value per choice.
                    seekBarValues[seekbar.id] = 0
                    seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seek: SeekBar,
                                                       progress: Int, fromUser: Boolean) {
                            // percentageMap is rebuilt from all bars on every change. For example,
                            // three bars at 60, 30 and 0 give [60, 30, 0].
                            seekBarValues[seekbar.id] = progress
                            percentageMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] =
                                seekBarValues.values.toMutableList()
                            // The label shows the bar's current value, for example "60 %".
                            seekBarPercentText.text = "$progress %"
                        }

                        override fun onStartTrackingTouch(seek: SeekBar) {
                            // Before a drag starts, the bar's max is capped at its own value plus
                            // what is left of 100. For example, a bar at 0 with 40 left can reach
                            // 40.
                            if (seekBarPercent > 0) {
                                seekbar.max = seekbar.progress + seekBarPercent
                            }
                            else{
                                // When nothing is left, max equals progress, so the bar can only
                                // move down.
                                seekbar.max = seekbar.progress
                            }
                        }

                        override fun onStopTrackingTouch(seek: SeekBar) {
                            // The remainder is recomputed from all bars after the drag. For
                            // example, bars at 60, 30 and 0 leave 10.
                            seekBarPercent = 100 - seekBarValues.values.sum()
                            // Every bar of the question is widened or narrowed to its own value
                            // plus the new remainder. For example, 60, 30 and 0 with 10 left get
                            // maxes of 70, 40 and 10.
                            updateSeekBarsMax(seekBarValues.keys)
                        }

                        // Bars are looked up by the ids that are keys of seekBarValues, so each bar
                        // must keep the id it was given when it was created.
                        private fun updateSeekBarsMax(keys: Set<Int>) {
                            for (id in keys) {
                                // findViewById searches the activity's content view, which holds
                                // every bar by the time a drag can happen.
                                val element = findViewById<SeekBar>(id)
                                element.max = element.progress + seekBarPercent
                            }
                        }
                    })


                    // The bar and its percent label share one horizontal row.
                    linearLayoutH.addView(seekbar)
                    linearLayoutH.addView(seekBarPercentText)

                    llh.addView(title)
                    llh.addView(linearLayoutH)

                    (linearLayout.getChildAt(1) as LinearLayout).addView(llh)
                }

                val comments = linearLayout.getChildAt(2) as EditText
                comments.id = generateViewId()
                commentsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = comments.id

                if (formulaire.obligatoire == "1") {
                    val obligatoire = linearLayout.getChildAt(3) as TextView
                    obligatoire.visibility = View.VISIBLE
                    // A required percentage question is entered here with no values, so it is in the
                    // list built for saving and refused until a bar is moved.
                    percentageMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = listOf()
                    requiredViewsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = cardView.id
                }

                wrapper.addView(cardView)

            }

            if (formulaire.type_formulaire == "PICKLISTGROSSISTE") {
                val cardView =
                    QuestionnaireViews.picklistView(
                        View.generateViewId(),
                        formulaire.question,
                        this
                    )
                val linearLayout = cardView.getChildAt(0) as LinearLayout
                val spinner = linearLayout.getChildAt(1) as Spinner

                // The spinner's entries are the names returned by Compte.getGrossistesNames, in
                // that order.
                val data = Compte.getGrossistesNames()

                val spinnerAdapter = ArrayAdapter(
                    applicationContext,
                    android.R.layout.simple_spinner_item,
                    data
                )
                spinner.adapter = spinnerAdapter

                spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parentView: AdapterView<*>?,
                        selectedItemView: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Stores the text of the chosen item under the key. A pick-list question
                        // is listed for saving only once this entry exists.
                        picklistMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = spinner.selectedItem.toString()
                    }

                    // When nothing is selected, any earlier value in picklistMap is kept.
                    override fun onNothingSelected(parentView: AdapterView<*>?) {}
                })

                val comments = linearLayout.getChildAt(2) as EditText
                comments.id = generateViewId()
                commentsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = comments.id

                if (formulaire.obligatoire == "1") {
                    val obligatoire = linearLayout.getChildAt(3) as TextView
                    obligatoire.visibility = View.VISIBLE
                    requiredViewsMap[formulaire.id_formulaire + "-" + formulaire.id_ligne_formulaire] = cardView.id
                }

                wrapper.addView(cardView)

            }
        }

        val validateBtn = findViewById<Button>(R.id.btn_valider_questionnaire)
        val cancelBtn = findViewById<Button>(R.id.btn_annuler_questionnaire)

        // List of every question key that has a saving branch, grouped by type in the order of
        // these maps; each press of the button adds the keys that appeared since (a pick list's
        // choice, a percentage question touched). A percentage question that is neither required
        // nor touched has no key in percentageMap, so it is not in this list and is not saved.
        // Each saved entry is overwritten with "done", and a key is listed only once, so a later
        // press of the button skips what was already saved.
        val questionKeys = mutableListOf<String>()
        // questionKeys entries are overwritten with "done", so they cannot tell whether a key was
        // listed. listedKeys remembers every key ever added, so that each key enters questionKeys
        // once.
        val listedKeys = mutableSetOf<String>()

        // Cancel only closes the screen. Rows already saved by earlier presses of Validate stay
        // saved.
        cancelBtn.setOnClickListener { finish() }

        validateBtn.setOnClickListener {
            // Keys are gathered in this fixed type order: multiple choice, single choice, number,
            // paragraph, percentage, pick list. Saving and the search for a blank required
            // question follow this order, not the order on screen. For example, a blank required
            // number question shown first still lets every multiple-choice question be saved
            // before the loop stops on it.
            for (key in concatenate(multipleChoicesMap.keys.toList(), oneChoiceMap.keys.toList(), numberMap.keys.toList(), paragraphMap.keys.toList(), percentageMap.keys.toList(), picklistMap.keys.toList()))
                if (listedKeys.add(key)) questionKeys.add(key)
            // Every real key contains "-", so a "done" entry matches no map and is skipped without
            // being saved again.
            for ((index, c) in questionKeys.withIndex()) {

                // Each question gets a new row object, so no answer carries over from one question
                // to the next.
                val detail = ResultLigneFormulaire()

                // A required question stays in requiredViewsMap until it is saved. Its answer is
                // checked before anything is written for it.
                if (requiredViewsMap.containsKey(c)){

                    if (multipleChoicesMap.keys.contains(c)) {
                        // The map stays empty until a checkbox is toggled. Unchecking stores an
                        // empty string, so only a non-empty value counts as answered.
                        if (multipleChoicesMap[c]!!.values.all { it.isEmpty() }) {
                            Utils.showToast("Veuillez répondre  aux questions obligatoires")

                            // The card of the first blank required question is asked for focus.
                            val scrollingView = findViewById<CardView>(requiredViewsMap[c]!!)
                            scrollingView.requestFocus()

                            // break ends this press of Validate. Questions later in the list wait
                            // for the next press, and the all-done check below fails, so the
                            // screen stays open.
                            break
                        }

                        // The two ids are recovered by splitting the key on "-" and taking its
                        // first two pieces. For the ids to come back whole, neither may itself
                        // contain "-".
                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        // List of 10 empty values, one per answer slot
                        val finalList = MutableList(10) { "" }
                        // Going through the map and inserting the values at their position in the list which corresponds to the answers array
                        for ((i, str) in multipleChoicesMap[c]!!){
                            // i is the position of the checkbox, so only positions 0 to 9 have a
                            // slot and a question can use at most ten choices.
                            finalList[i] = str
                        }

                        // For example, choices A, B and C where B was ticked and C was ticked and
                        // then unticked give the map {1: "B", 2: ""}. That sets reponse2 to "B"
                        // and leaves the other nine fields as "".
                        detail.reponse1 = finalList[0]
                        detail.reponse2 = finalList[1]
                        detail.reponse3 = finalList[2]
                        detail.reponse4 = finalList[3]
                        detail.reponse5 = finalList[4]
                        detail.reponse6 = finalList[5]
                        detail.reponse7 = finalList[6]
                        detail.reponse8 = finalList[7]
                        detail.reponse9 = finalList[8]
                        detail.reponse10 = finalList[9]

                        // The comment is read through the id stored in commentsMap when the card
                        // was built.
                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""
                        detail.accountid = accountid ?: ""
                        // userid comes from prefs, converted to a string.
                        detail.userid = prefs.USER_ID.toString()

                        // Saving happens as soon as this question passes its check, before later
                        // questions are examined.
                        detail.ws_db_save()

                        // Removing the key means this question is no longer treated as required.
                        requiredViewsMap.remove(c)
                        // "done" marks the question as saved so it is not saved twice
                        questionKeys[index] = "done"
                    }

                    if (oneChoiceMap.keys.contains(c)) {
                        // checkedRadioButtonId is the id of the button ticked in this group.
                        val groupId = oneChoiceMap[c]!!.checkedRadioButtonId
                        // View.NO_ID is what RadioGroup gives when no button is checked.
                        if (groupId == View.NO_ID) {
                            Utils.showToast("Veuillez répondre  aux questions obligatoires")

                            val scrollingView = findViewById<CardView>(requiredViewsMap[c]!!)
                            scrollingView.requestFocus()

                            break
                        }

                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        // Fill the 10 positions of reponse with the answer corresponding to the chosen RadioButton
                        val radioButton = findViewById<RadioButton>(groupId)
                        // Only the field at the checked button's position gets its text. For
                        // example, when the third button is checked, reponse3 holds its text and
                        // the other nine are "".
                        detail.reponse1 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 0) radioButton.text.toString() else ""
                        detail.reponse2 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 1) radioButton.text.toString() else ""
                        detail.reponse3 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 2) radioButton.text.toString() else ""
                        detail.reponse4 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 3) radioButton.text.toString() else ""
                        detail.reponse5 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 4) radioButton.text.toString() else ""
                        detail.reponse6 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 5) radioButton.text.toString() else ""
                        detail.reponse7 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 6) radioButton.text.toString() else ""
                        detail.reponse8 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 7) radioButton.text.toString() else ""
                        detail.reponse9 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 8) radioButton.text.toString() else ""
                        detail.reponse10 = if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 9) radioButton.text.toString() else ""

                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()
                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()

                        requiredViewsMap.remove(c)
                        // "done" marks the question as saved
                        questionKeys[index] = "done"

                    }

                    if (numberMap.keys.contains(c)) {
                        // Only a field with no characters counts as blank, so text made only of
                        // spaces passes.
                        if (numberMap[c]?.text.toString().isEmpty()) {
                            Utils.showToast("Veuillez répondre  aux questions obligatoires")

                            val scrollingView = findViewById<CardView>(requiredViewsMap[c]!!)
                            scrollingView.requestFocus()

                            break
                        }

                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        // The text is stored as typed. It is not parsed as a number.
                        detail.reponse1 = numberMap[c]?.text.toString()

                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()
                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()

                        requiredViewsMap.remove(c)
                        // "done" marks the question as saved
                        questionKeys[index] = "done"
                    }

                    if (percentageMap.keys.contains(c)) {
                        // The list is empty only while no bar of the question has moved. Once any
                        // bar moves, the list holds a value for every bar and passes this check.
                        if (percentageMap[c]!!.isEmpty()) {
                            Utils.showToast("Veuillez répondre  aux questions obligatoires")

                            val scrollingView = findViewById<CardView>(requiredViewsMap[c]!!)
                            scrollingView.requestFocus()

                            break
                        }

                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        val list = percentageMap[c]!!.map {it.toString()}.toMutableList()
                        // The list is padded with "" up to ten entries. For example, three bars
                        // [60, 30, 10] get seven empty strings added. A list longer than ten is
                        // not padded, and only its first ten entries are used.
                        if (percentageMap[c]!!.size <= 9) for( i in percentageMap[c]!!.size..9) list.add("")

                        detail.reponse1 = list[0]
                        detail.reponse2 = list[1]
                        detail.reponse3 = list[2]
                        detail.reponse4 = list[3]
                        detail.reponse5 = list[4]
                        detail.reponse6 = list[5]
                        detail.reponse7 = list[6]
                        detail.reponse8 = list[7]
                        detail.reponse9 = list[8]
                        detail.reponse10 = list[9]

                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()
                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()

                        requiredViewsMap.remove(c)
                        // "done" marks the question as saved
                        questionKeys[index] = "done"
                    }

                    if (picklistMap.keys.contains(c)) {
                        // Only an empty selected text is rejected. A question with no entry in
                        // picklistMap never reaches this check, because it is not in questionKeys.
                        if(picklistMap[c]!!.isEmpty()){
                            Utils.showToast("Veuillez répondre  aux questions obligatoires")

                            val scrollingView = findViewById<CardView>(requiredViewsMap[c]!!)
                            scrollingView.requestFocus()

                            break
                        }

                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        detail.reponse1 = picklistMap[c]!!

                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()
                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()

                        requiredViewsMap.remove(c)
                        // "done" marks the question as saved
                        questionKeys[index] = "done"
                    }

                }
                else {

                    // Optional questions are saved with whatever they hold, and nothing stops the
                    // loop.
                    if (multipleChoicesMap.keys.contains(c)) {

                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        // When no box was ever toggled, no reponse field is assigned, and the row
                        // is saved with the comment, account and user only.
                        if (multipleChoicesMap[c]!!.isNotEmpty()) {
                            // List of 10 empty values, one per answer slot
                            val finalList = MutableList(10) { "" }
                            // Going through the map and inserting the values at their position in the list which corresponds to the answers array
                            for ((i, str) in multipleChoicesMap[c]!!){
                                finalList[i] = str
                            }

                            detail.reponse1 = finalList[0]
                            detail.reponse2 = finalList[1]
                            detail.reponse3 = finalList[2]
                            detail.reponse4 = finalList[3]
                            detail.reponse5 = finalList[4]
                            detail.reponse6 = finalList[5]
                            detail.reponse7 = finalList[6]
                            detail.reponse8 = finalList[7]
                            detail.reponse9 = finalList[8]
                            detail.reponse10 = finalList[9]
                        }
                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()
                        detail.ws_db_save()
                        // Optional keys were never in requiredViewsMap, so marking the question
                        // done is enough.
                        questionKeys[index] = "done"
                    }

                    if (oneChoiceMap.keys.contains(c)) {
                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        val groupId = oneChoiceMap[c]!!.checkedRadioButtonId
                        // When a button is checked, the same position rule fills the one matching
                        // field and blanks the rest.
                        if (groupId != View.NO_ID) {
                            val radioButton = findViewById<RadioButton>(groupId)

                            detail.reponse1 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 0) radioButton.text.toString() else ""
                            detail.reponse2 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 1) radioButton.text.toString() else ""
                            detail.reponse3 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 2) radioButton.text.toString() else ""
                            detail.reponse4 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 3) radioButton.text.toString() else ""
                            detail.reponse5 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 4) radioButton.text.toString() else ""
                            detail.reponse6 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 5) radioButton.text.toString() else ""
                            detail.reponse7 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 6) radioButton.text.toString() else ""
                            detail.reponse8 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 7) radioButton.text.toString() else ""
                            detail.reponse9 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 8) radioButton.text.toString() else ""
                            detail.reponse10 =
                                if (oneChoiceMap[c]!!.indexOfChild(radioButton) == 9) radioButton.text.toString() else ""
                        }
                        else {
                            // When no button is checked, all ten answer fields are saved as empty
                            // strings.
                            detail.reponse1 = ""
                            detail.reponse2 = ""
                            detail.reponse3 = ""
                            detail.reponse4 = ""
                            detail.reponse5 = ""
                            detail.reponse6 = ""
                            detail.reponse7 = ""
                            detail.reponse8 = ""
                            detail.reponse9 = ""
                            detail.reponse10 = ""

                        }
                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()

                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()
                        questionKeys[index] = "done"

                    }

                    if (numberMap.keys.contains(c)) {
                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        // An optional number question may be saved with an empty answer.
                        detail.reponse1 = numberMap[c]?.text.toString()
                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()

                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()
                        questionKeys[index] = "done"
                    }

                    // An optional percentage question has a key, and so reaches this branch, only
                    // after one of its bars has moved.
                    if (percentageMap.keys.contains(c)){

                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        val list = percentageMap[c]!!.map { it.toString() }.toMutableList()
                        if (percentageMap[c]!!.size <= 9) for( i in percentageMap[c]!!.size..9) list.add("")


                        detail.reponse1 = list[0]
                        detail.reponse2 = list[1]
                        detail.reponse3 = list[2]
                        detail.reponse4 = list[3]
                        detail.reponse5 = list[4]
                        detail.reponse6 = list[5]
                        detail.reponse7 = list[6]
                        detail.reponse8 = list[7]
                        detail.reponse9 = list[8]
                        detail.reponse10 = list[9]

                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()

                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()
                        questionKeys[index] = "done"
                    }

                    if (picklistMap.keys.contains(c)) {
                        detail.id_formulaire = c.split("-")[0]
                        detail.id_ligne_formulaire = c.split("-")[1]

                        // The key is known to exist here; the "" fallback is used only if the map
                        // has no value for it.
                        detail.reponse1 = picklistMap[c] ?: ""
                        detail.accountid = accountid ?: ""
                        detail.userid = prefs.USER_ID.toString()

                        detail.autres = findViewById<EditText>(commentsMap[c]!!).text?.toString() ?: ""

                        detail.ws_db_save()
                        questionKeys[index] = "done"
                    }

                }

                // Paragraphs are handled outside the required/optional split because they make
                // their own required check. They have no comment field, so autres is not set.
                if (paragraphMap.keys.contains(c)) {
                    // A required paragraph with no text stops the loop, just as a blank required
                    // question of the other types does.
                    if (requiredViewsMap.containsKey(c) && paragraphMap[c]!!.text.isEmpty()) {
                        Utils.showToast("Veuillez répondre  aux questions obligatoires")
                        findViewById<CardView>(requiredViewsMap[c]!!).requestFocus()
                        break
                    }
                    detail.id_formulaire = c.split("-")[0]
                    detail.id_ligne_formulaire = c.split("-")[1]
                    detail.reponse1 = paragraphMap[c]!!.text.toString()
                    detail.accountid = accountid ?: ""
                    detail.userid = prefs.USER_ID.toString()
                    detail.ws_db_save()
                    requiredViewsMap.remove(c)
                    questionKeys[index] = "done"
                }
            }
            // The screen closes only when every listed question is done. With no questions at all,
            // questionKeys is empty, all() is true and the first press closes the screen.
            if (questionKeys.all { it == "done" }){
                Utils.showToast("Questionnaire enregistrer!")
                finish()
            }
        }

    }

    // On a scroll event outside the focused EditText, clears its focus and hides the keyboard
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only moves (a finger scrolling the form) are handled. Every event, taps included, goes on
        // unchanged to the usual dispatch.
        if (ev?.action == MotionEvent.ACTION_MOVE) {
            // The focused view is taken from the activity and may be null.
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                // getGlobalVisibleRect fills outRect in screen coordinates, which is the same
                // space as rawX and rawY.
                view.getGlobalVisibleRect(outRect)
                // The focused field keeps its focus when the drag stays inside its visible area.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    view.clearFocus()
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hides the keyboard for the window of the field that just lost focus, with no
                    // extra flags.
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            } else view?.clearFocus()
        }
        // The event is always passed on, so the usual touch handling, including scrolling, still
        // happens.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Joins the lists in argument order and keeps duplicates. For example, concatenate([a], [b,
     * c]) gives [a, b, c]. The Validate handler removes repeated keys itself through listedKeys.
     */
    fun <T> concatenate(vararg lists: List<T>): List<T> {
        return listOf(*lists).flatten()
    }
}
