/*
 * Collects the header of a sales order (account, pack offer, grossiste, order date, status) and a
 * list of product entries, then hands them as one GroupedSalesOrder to SalesOrderAdressActivity.
 * onCreate picks a mode from the launching intent: without a "salesOrder" extra, create() wires up
 * an empty form; with one, edit() prefills the form and list and then calls create() for the same
 * listeners. Accounts, packs and grossistes are chosen in showCompteListDialog and products in
 * showProductListDialog. Account, pack and product choices update the salesorders list and refresh
 * the SalesOrderAdapter in products_listview. offerID and cal carry the chosen pack id and date
 * between these dialogs, the field listeners and the validate handler.
 */
package com.ixrebex.sophalcrm

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.GroupedSalesOrder
import com.ixrebex.sophalcrm.model.Pack
import com.ixrebex.sophalcrm.model.Product
import com.ixrebex.sophalcrm.model.SalesOrder
import com.ixrebex.sophalcrm.model.SalesOrderStatus
import com.ixrebex.sophalcrm.model.SimpleProduct
import com.ixrebex.sophalcrm.ui.send.SalesOrderAdapter
import com.ixrebex.sophalcrm.ui.send.SalesOrderProductAdapter
import com.ixrebex.sophalcrm.ui.send.SwipeLayoutToHideAndShow
import com.ixrebex.sophalcrm.ui.send.SwipeToDeleteCallback
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.onlyDateParser
import com.ixrebex.sophalcrm.util.setupClearButtonWithAction
import kotlinx.android.synthetic.main.activity_sales_order.*
import java.util.Arrays
import java.util.Calendar

class SalesOrderActivity : AppCompatActivity() {
    /**
     * Loaded once when the activity is constructed; showProductListDialog lists these and matches
     * picked names back against productname.
     */
    var products = Product.getProductsDB(true)
    /**
     * Entries of the order, one per product; this list object is passed to each SalesOrderAdapter
     * built here. In edit mode it is replaced by the list carried in the intent.
     */
    var salesorders = mutableListOf<SalesOrder>()
    /**
     * Holds the chosen order date; the picker is built from it in create(), so edit() sets it from
     * the saved date first and the picker opens on that day.
     */
    val cal = Calendar.getInstance()
    /**
     * Id of the chosen pack, taken from packIdsList when a pack is picked and reset to empty when
     * the offer field is cleared; it reaches the entries through setPack.
     */
    var offerID = ""
    var swipeLayoutToHideAndShow = SwipeLayoutToHideAndShow()
    /**
     * Kept so that a later product pick can detach the previous swipe handler before attaching a
     * new one.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Validates the form and moves on to the address step; nothing is passed on if any check
     * fails.
     */
    private val validerBtnClickListner = View.OnClickListener {

        if (products_listview.adapter != null) {
            (products_listview.adapter as RecyclerView.Adapter<*>).notifyDataSetChanged()
            (products_listview.adapter as SalesOrderAdapter).setGrandTotal()
        }
        // The account field holds a label with " / " in it after a pick; only the part before it
        // is used for the lookup, e.g. "Name / Town" gives "Name".
        val compteName = so_organisationname.text.split(" / ")[0]
        val compte = Compte.getCompteByName(compteName)
        // An account with an empty accountid counts as missing, like an empty date, an empty
        // grossiste or an empty list of entries.
        if (so_datebc.text.isEmpty() || so_grossiste.text.isEmpty() || compte.accountid == "" ||
            salesorders.size <=0 ) {
            Utils.showToast(getString(R.string.no_subject_sales))
            return@OnClickListener
        }

        for (salesOrder in salesorders) {
            // Quantities are strings; an entry whose quantity is exactly "0" blocks validation.
            if (salesOrder.quantity == "0") {
                Utils.showToast(getString(R.string.no_qte_sales))
                return@OnClickListener
            }
        }
        val groupedsalesOrder = GroupedSalesOrder()
        // The order's header fields are written only on the first entry; the other entries are
        // left as they are.
        val firstsalesorder = salesorders.first()
        firstsalesorder.subject = ""
        // The spinner shows translated labels, so the selected label is mapped back to the stored
        // status value.
        firstsalesorder.sostatus =
            SalesOrderStatus.reversetranslateSalesOrderStatus(so_status.selectedItem.toString())
        if (compte.accountid != "") {
            // The account id is stored with the TABID.ACCOUNT prefix in front.
            firstsalesorder.accountid = TABID.ACCOUNT.stringvalue + compte.accountid
        }

        firstsalesorder.datebc = so_datebc.text.toString()
        // Only the part before " - " is kept, e.g. "G1 - Town" gives "G1".
        firstsalesorder.grossiste = so_grossiste.text.toString().split(" - ")[0]
        groupedsalesOrder.salesorders = salesorders


        val intent = Intent(MainActivity.getInstance(), SalesOrderAdressActivity::class.java)
        intent.putExtra("groupedsalesOrder",groupedsalesOrder)
        intent.putExtra("account",compte)
        // When this screen was opened on an existing order, the next screen is told so through the
        // "editable" extra.
        if (this.intent.extras != null) {
            val extras = this.intent.extras
            if (extras?.getSerializable("salesOrder") != null) {
                intent.putExtra("editable",true)
            }
        }
        startActivity(intent)
        // Finished so that going back from the address screen does not return to this form.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_order)

        // One column gives a plain vertical list; the decoration draws a divider between rows.
        products_listview.layoutManager = GridLayoutManager(this,  1)
        products_listview.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Only a serializable "salesOrder" extra leads to edit(); an intent with other extras
        // still goes to create().
        if (this.intent.extras == null)
            create()
        else {
            val extras = this.intent.extras
            if (extras?.getSerializable("salesOrder") == null) {
                create()
            }
            else
                edit()
        }
    }

    /**
     * Labels follow the order of getAllSalesOrderStatus; validation reverses a label with
     * reversetranslateSalesOrderStatus and edit() finds the saved status by comparing translated
     * labels, so both depend on these strings.
     */
    private fun setUpStatusSpinner() {
        val arraySpinner = mutableListOf<String>()
        SalesOrderStatus.getAllSalesOrderStatus().forEachIndexed { index, salesOrderStatus ->
            arraySpinner.add(salesOrderStatus.translatedSalesOrderStatus())
        }
        val adapter =
            ArrayAdapter(this, R.layout.simple_list_item, arraySpinner)

        so_status.adapter = adapter
    }

    /**
     * listType selects the list shown: 1 accounts, 2 packs (offers), 3 grossistes. Any other value
     * shows an empty list.
     */
    private fun showCompteListDialog(listType: Int) {
        val listDialog = Dialog(this)
        listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        listDialog.setContentView(R.layout.dialog_list_view)
        // Holds pack ids in the same order as the shown pack names, so a clicked position i maps
        // to packIdsList[i]; it is filled only for listType 2.
        val packIdsList = mutableListOf<String>()
        // An empty filter string yields the full list, kept as mainStringArray so the dialog can
        // restore it when the filter is shortened.
        val mainStringArray = when (listType) {
            1 ->
                Compte.filterComptesName("")
            2 -> {
                // Keys become the pack ids and values the shown names; they come from two separate
                // calls and are used position by position.
                packIdsList.addAll(Pack.filterPacksName("").keys.toMutableList())
                (Pack.filterPacksName("").values.toMutableList())
            }
            3 -> Compte.filterGrossistName("")
            else -> mutableListOf<String>()
        }

        val lvListViewCompte = listDialog.findViewById<ListView>(R.id.List)

        val comptesAdapter = ArrayAdapter(
            this, R.layout.simple_list_item, mainStringArray
        )

        lvListViewCompte.adapter = comptesAdapter

        // Each change swaps in a new adapter rather than filtering the current one.
        listDialog.findViewById<EditText>(R.id.EditBox).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(
                p0: CharSequence?, p1: Int,
                p2: Int, p3: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?, p1: Int,
                p2: Int, p3: Int
            ) {
                val filterList = mutableListOf<String>()
                val string = charSequence.toString()
                // Filtering starts from the third character. Shorter input restores the full list
                // built when the dialog opened, and for packs their ids.
                if (string.length > 2) {
                    when (listType) {
                        1 ->
                            filterList.addAll(
                                Compte.filterComptesName(
                                    string)
                            )
                        2 -> {
                            // The ids are rebuilt together with the filtered names so positions
                            // still match.
                            packIdsList.clear()
                            packIdsList.addAll(
                                Pack.filterPacksName(
                                    string
                                ).keys.toMutableList())
                            filterList.addAll(
                                Pack.filterPacksName(
                                    string
                                ).values.toMutableList())

                        }
                        3 -> filterList.addAll(
                            Compte.filterGrossistName(
                                string))
                    }
                    val comptesAdapter = ArrayAdapter(
                        this@SalesOrderActivity, R.layout.simple_list_item
                        , filterList
                    )
                    lvListViewCompte.adapter = comptesAdapter
                } else {
                    // The full list comes back, and with it the ids of every pack.
                    if (listType == 2) {
                        packIdsList.clear()
                        packIdsList.addAll(Pack.filterPacksName("").keys)
                    }
                    val comptesAdapter = ArrayAdapter(
                        this@SalesOrderActivity, R.layout.simple_list_item
                        , mainStringArray
                    )
                    lvListViewCompte.adapter = comptesAdapter
                }
            }
        })

        // The item is read from whichever adapter is current, filtered or full, so i refers to the
        // visible list.
        lvListViewCompte.onItemClickListener = AdapterView.OnItemClickListener{ adapterView, view, i, l ->

            val string = lvListViewCompte.adapter.getItem(i).toString()

            when (listType) {
                1 -> {
                    so_organisationname.text = string
                    // The account is looked up again from the picked label so every entry is
                    // repriced with its industry.
                    val compteName = so_organisationname.text.split(" / ")[0]
                    val compte = Compte.getCompteByName(compteName)
                    if (products_listview.adapter != null) {
                        for (sales in salesorders) {
                            sales.setPriceBook(compte.industry)
                        }
                        (products_listview.adapter as SalesOrderAdapter).notifyDataSetChanged()
                    }
                }
                2 -> {
                    // Pack labels are split on " - ", filling both the offer and the grossiste
                    // field. Setting so_offer fires the watcher from create() while offerID still
                    // holds the previous pack, so the loop below applies the new one afterwards.
                    so_offer.text = string.split(" - ").get(0)
                    so_grossiste.text = string.split(" - ").get(1)
                    // Correct only while packIdsList is in step with the visible list.
                    offerID = packIdsList.get(i)
                    if (products_listview.adapter != null) {
                        for (sales in salesorders) {
                            sales.setPack(offerID)
                        }
                        (products_listview.adapter as SalesOrderAdapter).changeRemiseStatus(true,offerID)
                    }
                }
                // The grossiste is stored as shown; the part after " - " is dropped only at
                // validation.
                3 ->  so_grossiste.text = string
            }
            listDialog.dismiss()
        }
        listDialog.show()
    }


    private fun showProductListDialog() {

        val listDialog = Dialog(this)
        listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        listDialog.setContentView(R.layout.dialog_list_view)
        // Only names are copied; picked names are matched back to full products below.
        val productList = mutableListOf<SimpleProduct>()
        for (product in products) {
            val simpleProduct = SimpleProduct()
            simpleProduct.productName = product.productname
            productList.add(simpleProduct)
        }
        val circularBtn = listDialog.findViewById<Button>(R.id.fab_add_product)
        val checkBox = listDialog.findViewById<CheckBox>(R.id.dialog_checkbox)
        checkBox.visibility = View.VISIBLE
        val lvListViewproduct = listDialog.findViewById<ListView>(R.id.List)
        val productAdapter = SalesOrderProductAdapter(this, productList, checkBox, circularBtn)
        lvListViewproduct.adapter = productAdapter

        listDialog.findViewById<EditText>(R.id.EditBox).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(
                p0: CharSequence?, p1: Int,
                p2: Int, p3: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?, p1:
                Int, p2: Int, p3: Int
            ) {
                if (charSequence != null) {
                    // The checkbox fades out while filter text is present and comes back when the
                    // field is emptied.
                    if (charSequence.isNotEmpty()) {checkBox.animate().alpha(0f).duration = 500
                        checkBox.visibility = View.INVISIBLE}
                    else {checkBox.animate().alpha(1f).duration = 500
                        checkBox.visibility = View.VISIBLE}
                }
                // Filtering is left to the adapter's own Filter, unlike the account dialog, which
                // swaps adapters.
                productAdapter.filter.filter(charSequence)
            }
        })

        circularBtn.setOnClickListener {

            val compteName = so_organisationname.text.split(" / ")[0]
            val compte = Compte.getCompteByName(compteName)
            // The adapter's item 0 is read as the list of picked product names.
            val productNames = lvListViewproduct.adapter.getItem(0) as MutableList<String>
            for (productName in productNames) {
                for (product in products) {
                    // Every product with a matching name produces an entry, so products sharing a
                    // name are all added.
                    if (product.productname == productName) {
                        val salesOrder = SalesOrder()
                        salesOrder.productid = (TABID.PRODUCT.stringvalue + product.id)
                        // With a known account the price comes from its price book; otherwise the
                        // product's unitprice is used, and "null" or empty become an empty price.
                        if (compte.accountid != "") {
                            salesOrder.setPriceBook((compte.industry))
                        }
                        else
                            salesOrder.listprice = if(product.unitprice == "null" || product.unitprice == "") "" else product.unitprice

                        // A product already in the order is not added twice: its quantity rises by
                        // one, e.g. "2" becomes "3", and the new entry is dropped. toInt() throws
                        // on a quantity that is not a whole number.
                        if (salesorders.any{it.productid == TABID.PRODUCT.stringvalue + product.id}) {
                            for(sorder in salesorders) {
                                if (sorder.productid == TABID.PRODUCT.stringvalue + product.id) {
                                    val quantity = sorder.quantity.toInt()
                                    sorder.quantity = (quantity + 1).toString()
                                }
                            }
                        }
                        else {
                            salesOrder.quantity = "1"
                            salesorders.add(salesOrder)
                        }
                    }
                }
            }
            // A new adapter is built on each pick so the list shows every entry, old and new.
            if (salesorders.size >= 1) {
                val salesOrderAdapter = SalesOrderAdapter(this, salesorders)
                products_listview.adapter = salesOrderAdapter
                if (products_listview.adapter != null) {
                    // Every entry is repriced with the account's industry here, including those
                    // just given a list price above.
                    for (sales in salesorders) {
                        sales.setPriceBook(compte.industry)
                    }
                    (products_listview.adapter as SalesOrderAdapter).notifyDataSetChanged()
                }
                val swipeHandler = object : SwipeToDeleteCallback(this) {
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        // itemCount - 1 == 1 holds when the adapter reports two items before the
                        // swipe; then the row is removed, the list detached, the product panel
                        // folded back and the pull-up handle hidden. Otherwise the row is removed
                        // and the grand total recomputed.
                        if ((products_listview.adapter as SalesOrderAdapter).itemCount - 1 == 1) {
                            (products_listview.adapter as SalesOrderAdapter).removeItem(viewHolder.adapterPosition)
                            products_listview.adapter = null
                            swipeLayoutToHideAndShow.revealBack()
                            swipeLayoutToHideAndShow.cancel()
                            pull_up_view.visibility = View.GONE
                            pull_up_view.animate().alpha(0f).duration = 300

                        }
                        else {
                            (products_listview.adapter as SalesOrderAdapter).removeItem(viewHolder.adapterPosition)
                            (products_listview.adapter as SalesOrderAdapter).setGrandTotal()
                        }
                    }
                }

                // A pack chosen before the products were added is applied to the new adapter too.
                if (so_offer.text.isNotEmpty()) {
                    salesOrderAdapter.changeRemiseStatus(true,offerID)
                }
                // Sets up the info panel to slide away bottom to top over the product panel;
                // reveal() at the end of this branch shows the products.
                swipeLayoutToHideAndShow.initialize(
                    so_info_holder
                    ,so_product_holder
                    , Arrays.asList(SwipeLayoutToHideAndShow.SwipeDirection.bottomToTop)
                    , 50)
                // The handler of an earlier pick is detached so only one acts on the list.
                itemTouchHelper?.attachToRecyclerView(null)
                itemTouchHelper = ItemTouchHelper(swipeHandler)
                itemTouchHelper?.attachToRecyclerView(products_listview)
                pull_up_view.visibility = View.VISIBLE
                pull_up_view.animate().alpha(1f).duration = 300
                swipeLayoutToHideAndShow.reveal()
            }
            else {
                // With no line yet there is no adapter to refresh.
                (products_listview.adapter as SalesOrderAdapter?)?.notifyDataSetChanged()
            }
            listDialog.dismiss()
        }
        listDialog.show()
    }




    private fun create() {
        // The spinner stays disabled in both modes, since edit() also runs this; a new order keeps
        // the spinner's first status, while an edit shows the saved one.
        so_status.isEnabled = false

        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            // Display Selected date in textbox
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Formatted with onlyDateParser, the same formatter edit() parses the saved date with.
            so_datebc.text = onlyDateParser.format(cal.time)
        }

        // Built once from cal's value at this moment, which in edit mode is already the saved
        // date.
        val datePickerDialog = DatePickerDialog(
            this,
            dateSetListener,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )

        setUpStatusSpinner()

        so_organisationname.setOnClickListener {
            showCompteListDialog(1)
        }
        so_offer.setOnClickListener {
            showCompteListDialog(2)
        }
        so_offer.setupClearButtonWithAction()
        so_offer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?, p1: Int, p2:
                Int, p3: Int
            ) {
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Acts only once products are listed; before that there are no entries to update.
                if (products_listview.adapter != null) {
                    // Clearing the field drops the pack: offerID becomes empty and each entry gets
                    // setPack(""). Any other text reapplies the current offerID.
                    if (p0 == null || p0.isEmpty()) {
                        offerID = ""
                        for (sales in salesorders) {
                            sales.setPack(offerID)
                        }
                    }
                    else {
                        for (sales in salesorders) {
                            sales.setPack(offerID)
                        }
                    }
                    (products_listview.adapter as SalesOrderAdapter).changeRemiseStatus(false,offerID)
                }
            }
            override fun afterTextChanged(p0: Editable?) {}
        })

        so_grossiste.setOnClickListener {
            showCompteListDialog(3)
        }

        drop_down_view.setOnClickListener {
            swipeLayoutToHideAndShow.revealBack()
        }
        pull_up_view.setOnClickListener {
            swipeLayoutToHideAndShow.reveal()
        }
        so_datebc.setOnClickListener {
            datePickerDialog.show()
        }
        btn_add.setOnClickListener {
            showProductListDialog()
        }
        // The same validate handler serves both modes.
        btn_sales_order_valider.setOnClickListener(validerBtnClickListner)
    }

    private fun edit() {
        // Entries cannot be added while editing, so the add button is hidden.
        btn_add.visibility = View.GONE
        val extras = this.intent.extras
        // The cast throws if the extra is not a GroupedSalesOrder.
        val groupedsalesOrder = extras?.getSerializable("salesOrder") as GroupedSalesOrder
        // The list from the intent becomes the working list, so validation passes the edited
        // entries on.
        salesorders = groupedsalesOrder.salesorders
        val firstsalesorder = salesorders.first()
        so_organisationname.text = firstsalesorder.compteName()
        so_datebc.text = firstsalesorder.datebc
        if (firstsalesorder.datebc.isNotEmpty())
            // The saved date, in onlyDateParser's format, seeds cal before create() builds the
            // picker; the !! throws if parsing yields null.
            cal.time = onlyDateParser.parse(firstsalesorder.datebc)!!

        // Filled before create() attaches the offer watcher, so this assignment does not call
        // setPack on the entries. offre carries the TABID.PACK prefix, which is stripped for the
        // lookup.
        if (firstsalesorder.offre.isNotEmpty()) {
            val pack = Pack.getPackDB(firstsalesorder.offre.removePrefix(TABID.PACK.stringvalue))
            if (pack != null)
                so_offer.text = pack.potentialname
        }

        swipeLayoutToHideAndShow.initialize(
            so_info_holder
            ,so_product_holder
            , Arrays.asList(SwipeLayoutToHideAndShow.SwipeDirection.bottomToTop)
            , 50)
        pull_up_view.visibility = View.VISIBLE
        pull_up_view.animate().alpha(1f).duration = 300


        so_grossiste.text = firstsalesorder.grossiste

        // Installs the same listeners as for a new order; it runs after the fields are filled, for
        // the reasons noted above.
        create()

        // Selects the row whose label equals the saved status's translation; if none matches, the
        // default selection remains.
        for (i in 0 until so_status.adapter.count) {
            if (so_status.adapter.getItem(i).toString() == SalesOrderStatus.translateSalesOrderStatus(
                    firstsalesorder.sostatus)) {
                so_status.setSelection(i)
            }
        }


        val salesOrderAdapter = SalesOrderAdapter(this, salesorders)
        products_listview.adapter = salesOrderAdapter
        // The pack is taken from the saved offre value, prefix included, not from offerID, which
        // edit() leaves unchanged.
        salesOrderAdapter.changeRemiseStatus(true,firstsalesorder.offre)
    }
}
