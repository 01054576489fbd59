/*
 * Collects the billing address for a grouped sales order before it is stored. The form is only set
 * up when a "groupedsalesOrder" extra is present, and its fields are prefilled from an optional
 * "account" Compte. On validation the address is copied into the first order of the group, and the
 * group is updated if an "editable" extra exists or saved otherwise, after which the screen
 * closes.
 */
package com.ixrebex.sophalcrm

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.GroupedSalesOrder
import com.ixrebex.sophalcrm.util.Utils

class SalesOrderAdressActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_order_adress)
        val bundle = intent.extras
        if (bundle != null) {
            val salesOrder = bundle.getSerializable("groupedsalesOrder")
            if (salesOrder != null) {
                // Without a grouped order the fields stay empty and the validate button gets no
                // listener.
                create()
            }
        }
    }

   private fun create() {
        val bundle = intent.extras
        // The account is optional, so without it the fields start blank but the button is still
        // wired; note that the account's region fills the country field.
        val compte=bundle?.getSerializable("account") as Compte?
       if (compte != null){
        findViewById<EditText>(R.id.billstreet).setText(compte.adresse)
        findViewById<EditText>(R.id.billpobox).setText(compte.pobox)
        findViewById<EditText>(R.id.billcity).setText(compte.commune)
        findViewById<EditText>(R.id.billstate).setText(compte.wilaya)
        findViewById<EditText>(R.id.billcode).setText(compte.codepostal)
        findViewById<EditText>(R.id.billcountry).setText(compte.region)

        }
        findViewById<Button>(R.id.btn_sale_order_adress_valider).setOnClickListener(validerBtnClickListner)
    }

    private val  validerBtnClickListner = View.OnClickListener {


        val adress=findViewById<EditText>(R.id.billstreet).text.toString()
        // The street must be longer than one character, so "A" is rejected and "12 Rue" is
        // accepted; spaces count toward the length.
        if (adress.length>1) {
            val bundle = intent.extras
            val groupedsalesOrder=bundle?.getSerializable("groupedsalesOrder") as GroupedSalesOrder
            // Only the first order of the group receives the address, and first() throws if the
            // list is empty.
            val salesOrder=groupedsalesOrder.salesorders.first()

            salesOrder.billstreet=adress
            salesOrder.billpobox=findViewById<EditText>(R.id.billpobox).text.toString()
            salesOrder.billcity=findViewById<EditText>(R.id.billcity).text.toString()
            salesOrder.billstate=findViewById<EditText>(R.id.billstate).text.toString()
            salesOrder.billcode=findViewById<EditText>(R.id.billcode).text.toString()
            salesOrder.billcountry=findViewById<EditText>(R.id.billcountry).text.toString()
            if (intent.extras != null) {//edit
                val editable = intent.extras?.getSerializable("editable")
                // The mere presence of an "editable" extra, whatever its value, selects update
                // over save.
                if (editable != null ) {
                    groupedsalesOrder.update()
                }
                else{
                    groupedsalesOrder.save()
                }
            }
            else{
                groupedsalesOrder.save()
            }
            finish()


        }

        else{
            Utils.showToast(getString(R.string.no_adress_sales))
        }
    }
}
