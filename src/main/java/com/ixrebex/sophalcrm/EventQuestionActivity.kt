/*
 * Shows one form question with up to ten answer rows and saves what the user enters. onCreate
 * reads the Formulaire and an account id from the launching intent. edit() fills the question and
 * choice labels and hides rows whose choice is empty, then calls setListners() to set up the ten
 * answer fields by form type and wire the validate button. For the PICKLISTGROSSISTE type, tapping
 * a field opens a searchable dialog of grossiste names. Validation copies every field into a
 * ResultLigneFormulaire, saves it and closes the screen.
 */
package com.ixrebex.sophalcrm

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.Formulaire
import com.ixrebex.sophalcrm.model.ResultLigneFormulaire
import com.ixrebex.sophalcrm.util.prefs

import java.util.Locale

class EventQuestionActivity : AppCompatActivity() {
    /**
     * Set in onCreate before edit() runs; reading it earlier throws because it is lateinit.
     */
    private lateinit var formulaire: Formulaire
    /**
     * Copied into every saved result line, so the answers are tied to this account.
     */
    private lateinit var accountid: String
    /**
     * Read once when the activity object is constructed, before onCreate, and reused by every
     * picker dialog this screen opens.
     */
    private val grossistes = Compte.getGrossistes()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_questions)
        // The caller must put both extras in the intent. Missing extras make the !! throw, and a
        // missing or wrongly typed value makes the cast fail.
        formulaire = this.intent.extras!!.getSerializable("formulaire") as Formulaire
        accountid = this.intent.extras!!.getSerializable("accountid") as String
        // Must run after setContentView and after both fields are set, because edit() and the
        // listeners it installs read them.
        edit()
    }

    private fun edit() {
        val question: TextView = findViewById<TextView>(R.id.question)
        // Upper-cases with the device locale, so the text depends on the phone's language; under a
        // Turkish locale "i" becomes dotted "İ".
        question.text = formulaire.question.uppercase(Locale.getDefault())
        // Choice 1 is always shown, even when its text is empty; only choices 2 to 10 can be
        // hidden.
        var reponse = findViewById<TextView>(R.id.textreponse1)
        reponse.text = formulaire.choix1
        // A row is hidden only when the choice is exactly the empty string; a blank string of
        // spaces still shows an empty-looking row.
        if (!formulaire.choix2.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse2)
            reponse.text = formulaire.choix2
        } else {
            // Hides the whole parent container of the label rather than just the label, so the
            // row's answer field disappears with it. This assumes that parent is a LinearLayout;
            // otherwise the cast throws.
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse2).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix3.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse3)
            reponse.text = formulaire.choix3
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse3).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix4.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse4)
            reponse.text = formulaire.choix4
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse4).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix5.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse5)
            reponse.text = formulaire.choix5
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse5).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix6.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse6)
            reponse.text = formulaire.choix6
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse6).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix7.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse7)
            reponse.text = formulaire.choix7
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse7).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix8.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse8)
            reponse.text = formulaire.choix8
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse8).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix9.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse9)
            reponse.text = formulaire.choix9
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse9).parent as LinearLayout
            layout.visibility = View.GONE
        }
        if (!formulaire.choix10.equals("")) {
            reponse = findViewById<TextView>(R.id.textreponse10)
            reponse.text = formulaire.choix10
        } else {
            val layout: LinearLayout = findViewById<TextView>(R.id.textreponse10).parent as LinearLayout
            layout.visibility = View.GONE
        }
        // Runs after the labels are filled, so the field setup follows the layout already decided
        // above.
        setListners()

    }

    private fun setListners() {
        // For picklist forms, each of the ten fields becomes a button-like field filled from the
        // grossiste dialog, visible or not.
        if (formulaire.type_formulaire.equals("PICKLISTGROSSISTE")) {
            // TYPE_NULL stops the soft keyboard from opening, so the value normally comes only
            // from the dialog selection.
            findViewById<EditText>(R.id.reponse1).setInputType(InputType.TYPE_NULL)
            // Each field passes itself to the dialog, so a selection lands in the field that was
            // tapped.
            findViewById<EditText>(R.id.reponse1).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse1)
                )
            }
            findViewById<EditText>(R.id.reponse2).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse2).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse2)
                )
            }
            findViewById<EditText>(R.id.reponse3).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse3).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse3)
                )
            }
            findViewById<EditText>(R.id.reponse4).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse4).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse4)
                )
            }
            findViewById<EditText>(R.id.reponse5).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse5).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse5)
                )
            }
            findViewById<EditText>(R.id.reponse6).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse6).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse6)
                )
            }
            findViewById<EditText>(R.id.reponse7).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse7).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse7)
                )
            }
            findViewById<EditText>(R.id.reponse8).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse8).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse8)
                )
            }
            findViewById<EditText>(R.id.reponse9).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse9).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse9)
                )
            }
            findViewById<EditText>(R.id.reponse10).setInputType(InputType.TYPE_NULL)
            findViewById<EditText>(R.id.reponse10).setOnClickListener {
                showGrossisteListDialog(
                    findViewById(R.id.reponse10)
                )
            }

        } else if (formulaire.type_formulaire.equals("NOMBRE") or formulaire.type_formulaire.equals(
                "formulaire.type_formulaire == \"NOMBRE\""
            )
        ) {
            // TYPE_CLASS_NUMBER without extra flags gives a digits-only keyboard, with no minus
            // sign and no decimal point. For any other form type, the fields keep the input type
            // set in the layout.
            findViewById<EditText>(R.id.reponse1).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse2).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse3).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse4).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse5).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse6).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse7).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse8).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse9).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<EditText>(R.id.reponse10).inputType = InputType.TYPE_CLASS_NUMBER
        }
        // The validate button is wired for every form type, after the branch above.
        findViewById<Button>(R.id.btn_valider).setOnClickListener(validerBtnClickListner)
    }

    /**
     * Declared as a property, so it is created with the activity object and already exists when
     * setListners() attaches it.
     */
    private val validerBtnClickListner = View.OnClickListener {
        // No validation is done; empty answers are saved as empty strings.
        var resultLigneFormulaire = ResultLigneFormulaire()
        resultLigneFormulaire.id_formulaire = formulaire.id_formulaire
        resultLigneFormulaire.id_ligne_formulaire = formulaire.id_ligne_formulaire
        // All ten fields are read whether or not their row was hidden, so hidden rows contribute
        // whatever text their fields hold.
        resultLigneFormulaire.reponse1 = findViewById<EditText>(R.id.reponse1).text.toString()
        resultLigneFormulaire.reponse2 = findViewById<EditText>(R.id.reponse2).text.toString()
        resultLigneFormulaire.reponse3 = findViewById<EditText>(R.id.reponse3).text.toString()
        resultLigneFormulaire.reponse4 = findViewById<EditText>(R.id.reponse4).text.toString()
        resultLigneFormulaire.reponse5 = findViewById<EditText>(R.id.reponse5).text.toString()
        resultLigneFormulaire.reponse6 = findViewById<EditText>(R.id.reponse6).text.toString()
        resultLigneFormulaire.reponse7 = findViewById<EditText>(R.id.reponse7).text.toString()
        resultLigneFormulaire.reponse8 = findViewById<EditText>(R.id.reponse8).text.toString()
        resultLigneFormulaire.reponse9 = findViewById<EditText>(R.id.reponse9).text.toString()
        resultLigneFormulaire.reponse10 = findViewById<EditText>(R.id.reponse10).text.toString()
        resultLigneFormulaire.accountid = accountid
        // The user id comes from shared app preferences, not from the intent, and is stored as its
        // string form.
        resultLigneFormulaire.userid = prefs.USER_ID.toString()
        // Saving happens before finish(), so the save call is made while this screen is still
        // alive.
        resultLigneFormulaire.ws_db_save()
        // Closes the screen right after the save call, returning to the activity that launched it.
        finish()
    }

    /**
     * Builds a new dialog on every tap; nothing is kept between calls, so the search text starts
     * empty each time.
     */
    private fun showGrossisteListDialog(input: TextView) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_list_view)
        // Names keep the order of grossistes. Only the display name is kept, so duplicate names
        // look the same in the list.
        val names: ArrayList<String> = ArrayList()
        for (grossiste in grossistes) {
            names.add(grossiste.accountname)
        }
        val listView: ListView = dialog.findViewById(R.id.List)
        val arrayAdapter =
            ArrayAdapter(this, R.layout.simple_list_item, names)
        listView.adapter = arrayAdapter
        val editText: EditText = dialog.findViewById(R.id.EditBox)
        // Filter the list as the user types in the search box
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Uses ArrayAdapter's built-in filter, which runs asynchronously and matches the typed
            // text against the start of each name or of its words, ignoring case. An empty query
            // restores the full list.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                arrayAdapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val value: String? = arrayAdapter.getItem(position)
                // Writes only the grossiste name into the field, replacing any earlier choice.
                // That name text is what validation later saves.
                input.text = value
                // Dismissing without a selection (back or outside tap) leaves the field unchanged.
                dialog.dismiss()
            }
        dialog.show()
    }
}
