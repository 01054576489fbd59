/*
 * Lets the user attach up to five products with quantities and one "duo" user to an Event received
 * through the intent, then saves it and closes. onCreate reads the Event, edit() copies its values
 * into the views and then wires the click listeners, so it must run after setContentView. The
 * picker dialogs only write the chosen name into a TextView, and those TextViews are the hand-off
 * to the validate listener. That listener turns the names back into prefixed ids and calls
 * event.db_ws(). It may then unblock a DayFragment, may open QuestionaryActivity, and finishes
 * with RESULT_OK.
 */
package com.ixrebex.sophalcrm

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.Formulaire
import com.ixrebex.sophalcrm.model.Product
import com.ixrebex.sophalcrm.model.User
import com.ixrebex.sophalcrm.ui.gallery.DayFragment
import com.ixrebex.sophalcrm.util.TABID

class EventProductActivity : AppCompatActivity() {
    private lateinit var event: Event
    /**
     * Loaded once when the activity is constructed; it is the only source of the names listed in
     * the duo picker dialog.
     */
    private val users : List<User> = User.getAllUsers()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_products)
        val extras = intent.extras
        // The Event must be passed under the key "event"; it has to be assigned before edit(),
        // which reads it to fill the views.
        event = extras?.getSerializable("event") as Event
        edit()
    }
    /**
     * Each of the five product slots is read the same way. A non-empty name becomes the matching
     * produitNId as the PRODUCT prefix plus the product's id, so a name whose product id is 12
     * gives the prefix followed by "12". An empty name leaves the Event's existing id as it was.
     * The quantity is always overwritten with the EditText text, even when that text is empty.
     */
    private val validerBtnClickListner : View.OnClickListener = View.OnClickListener  {
        val prodtextview = findViewById<TextView>(R.id.product1)
        var prod_text = prodtextview.text.toString()
        if (prod_text!= "")
            event.produitId = TABID.PRODUCT.stringvalue +Product.getProductByName(prod_text).id
        prod_text = findViewById<EditText>(R.id.nbrprod1).text.toString()
        event.nbrproduit = prod_text


        val prodtextview2 = findViewById<TextView>(R.id.product2)
        prod_text = prodtextview2.text.toString()
        if (prod_text!= "")
            event.produit2Id = TABID.PRODUCT.stringvalue + Product.getProductByName(prod_text).id
        prod_text = findViewById<EditText>(R.id.nbrprod2).text.toString()
        event.nbrproduit2 = prod_text

        val prodtextview3 = findViewById<TextView>(R.id.product3)
        prod_text = prodtextview3.text.toString()
        if (prod_text!= "")
            event.produit3Id = TABID.PRODUCT.stringvalue +Product.getProductByName(prod_text).id
        prod_text = findViewById<EditText>(R.id.nbrprod3).text.toString()
        event.nbrproduit3 = prod_text

        val prodtextview4 = findViewById<TextView>(R.id.product4)
        prod_text = prodtextview4.text.toString()
        if (prod_text!= "")
            event.produit4Id = TABID.PRODUCT.stringvalue +Product.getProductByName(prod_text).id
        prod_text = findViewById<EditText>(R.id.nbrprod4).text.toString()
        event.nbrproduit4 = prod_text


        val prodtextview5 = findViewById<TextView>(R.id.product5)
        prod_text = prodtextview5.text.toString()
        if (prod_text!= "")
            event.produit5Id = TABID.PRODUCT.stringvalue +Product.getProductByName(prod_text).id
        prod_text = findViewById<EditText>(R.id.nbrprod5).text.toString()
        event.nbrproduit5 = prod_text

        val duoTextView = findViewById<TextView>(R.id.duo)
        val duo_text = duoTextView.text.toString()
        // The duo follows the same rule: an empty duo name keeps the current duoId, and a
        // non-empty one becomes the USER prefix plus the user's id.
        if (duo_text!= "")
            event.duoId = TABID.USER.stringvalue +User.getUserByName(duo_text).id
        // db_ws is called only after every product, quantity and duo field has been assigned, so
        // it sees the values entered here.
        event.db_ws()
        // The primary navigation fragment is looked up through MainActivity's shared instance, not
        // through this activity's own fragment manager.
        val fragment = MainActivity.getInstance().supportFragmentManager.primaryNavigationFragment
        if (fragment != null ) {
            // Only the last child fragment is checked; DayFragment is told
            // nextScreenBlock = false only when it is on top of the primary navigation
            // fragment.
            val last_fragment = fragment.childFragmentManager.fragments.last()
            if (last_fragment is DayFragment){
                last_fragment.nextScreenBlock = false
            }
        }
        // The questionnaire opens only if the account type's form has a non-empty name,
        // isInVisiblePour() is true and notYet() is false. notYet() receives the account id with
        // its ACCOUNT prefix removed; for example, the prefix followed by "42" becomes "42", which
        // is also passed as "accountid".
        val compteType : String = Compte.getCompteType(event.parentid)
        val formulaire = Formulaire.getFormulaire(compteType)
        if (formulaire.nom_formulaire != "" && formulaire.isInVisiblePour()){
            if (!formulaire.notYet(event.parentid.removePrefix(TABID.ACCOUNT.stringvalue))) {
                val intent2 = Intent(MainActivity.getInstance(), QuestionaryActivity::class.java)
                intent2.putExtra("specialiste", compteType)
                intent2.putExtra("accountid", event.parentid.removePrefix(TABID.ACCOUNT.stringvalue))
                startActivity(intent2)
            }
        }
        // This runs whether or not the questionnaire was started, so the caller always gets
        // RESULT_OK with an empty Intent.
        setResult(RESULT_OK,Intent())
        finish()
    }
    /**
     * Lists every user's user_name in the order of users. Typing in the EditBox narrows the list
     * through the adapter's own filter, and a tap writes the chosen name into the duo TextView and
     * closes the dialog.
     */
    private fun showUsersListDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_list_view)
        val data = ArrayList<String>()
        for (user in users) {
            data.add(user.user_name)
        }
        val listView = dialog.findViewById<ListView>(R.id.List)
        val adapter = ArrayAdapter(this, R.layout.simple_list_item, data)
        listView.adapter = adapter
        val editText = dialog.findViewById<EditText>(R.id.EditBox)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                adapter.filter.filter(charSequence)
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        // getItem(i) is read from the adapter, so the position refers to the currently filtered
        // list and the chosen name matches the row that was tapped.
        listView.setOnItemClickListener { adapterView, view, i, l ->
            val item = adapter.getItem(i)
            val txt = findViewById<TextView>(R.id.duo)
            txt.text = item
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The target TextView is a parameter, so this one dialog serves all five product slots and
     * writes the picked name only into the slot that was clicked.
     */
    private fun showProductListDialog(textview: TextView) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_list_view)

        // The names come from Product.filterProductsName with an empty query; any later narrowing
        // is done by the adapter's filter, not by calling that method again.
        val data = Product.filterProductsName("")

        val listView = dialog.findViewById<ListView>(R.id.List)
        val adapter: ArrayAdapter<String> = ArrayAdapter(this, R.layout.simple_list_item, data)
        listView.adapter = adapter
        val editText = dialog.findViewById<EditText>(R.id.EditBox)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                adapter.filter.filter(charSequence)
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
        listView.setOnItemClickListener { _, _, i, _ ->
            val item = listView.adapter.getItem(i) as String
            textview.setText(item)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Called at the end of edit(), after the views already hold the Event's values.
     */
    private fun setListners(){
        // set listners
        findViewById<TextView>(R.id.product1).setOnClickListener { showProductListDialog(it as TextView) }
        findViewById<TextView>(R.id.product2).setOnClickListener { showProductListDialog(it as TextView) }
        findViewById<TextView>(R.id.product3).setOnClickListener { showProductListDialog(it as TextView) }
        findViewById<TextView>(R.id.product4).setOnClickListener { showProductListDialog(it as TextView) }
        findViewById<TextView>(R.id.product5).setOnClickListener { showProductListDialog(it as TextView) }
        findViewById<TextView>(R.id.duo).setOnClickListener { showUsersListDialog() }
        findViewById<Button>(R.id.btn_valider).setOnClickListener(validerBtnClickListner )
    }

    /**
     * Product names go to slots by position, so prod_names[0] fills product1, and so on. With two
     * names, only product1 and product2 are set, and slots 3 to 5 keep their layout text. All five
     * quantity fields are always set from the Event, whatever the size of prod_names.
     */
    private fun edit(){
        // set values if editing
        val prod_names = event.productsNameDB()
        if (prod_names.size>0) findViewById<TextView>(R.id.product1).setText(prod_names[0])
        var nbr = findViewById<EditText>(R.id.nbrprod1)
        nbr.setText(event.nbrproduit)
        if (prod_names.size>1) findViewById<TextView>(R.id.product2).setText(prod_names[1])
        nbr = findViewById<EditText>(R.id.nbrprod2)
        nbr.setText(event.nbrproduit2)
        if (prod_names.size>2) findViewById<TextView>(R.id.product3).setText(prod_names[2])
        nbr = findViewById<EditText>(R.id.nbrprod3)
        nbr.setText(event.nbrproduit3)
        if (prod_names.size>3) findViewById<TextView>(R.id.product4).setText(prod_names[3])
        nbr = findViewById<EditText>(R.id.nbrprod4)
        nbr.setText(event.nbrproduit4)
        if (prod_names.size>4) findViewById<TextView>(R.id.product5).setText(prod_names[4])
        nbr= findViewById<EditText>(R.id.nbrprod5)
        nbr.setText(event.nbrproduit5)
        // The duo view shows the name from duoNameDB(), which the validate listener later turns
        // back into duoId.
        findViewById<TextView>(R.id.duo).setText(event.duoNameDB())
        setListners()
    }
}
