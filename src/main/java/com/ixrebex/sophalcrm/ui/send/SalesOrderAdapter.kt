/*
 * Shows a sales order's product rows in a RecyclerView, followed by one footer row that shows the
 * subtotal, the pack discount and the grand total. Pressing Enter in a row's quantity field calls
 * modifyItem, which refreshes that row and the footer. Binding the footer recomputes totals with
 * setGrandTotal, picks a discount tier from the pack chosen through changeRemiseStatus, then
 * recomputes so the discount is subtracted. Totals are written into the first SalesOrder, so the
 * footer only fills while the list has at least one row. The discount state in remise, remiseperc,
 * offerID and offerNotEmpty is shared across binds.
 */
package com.ixrebex.sophalcrm.ui.send

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.DiscountType
import com.ixrebex.sophalcrm.model.Pack
import com.ixrebex.sophalcrm.model.SalesOrder
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.hideKeyboard

import java.text.DecimalFormat

class SalesOrderAdapter(val context: Context, private val dataSource: MutableList<SalesOrder>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for the footer. Item rows use the default type from super.getItemViewType, which
     * is 0, so the two types stay distinct.
     */
    private val FOOTER_VIEW = 1
    private var offerNotEmpty = false
    /**
     * Discount amount in the same units as the prices. setGrandTotal subtracts it, and the footer
     * shows it; remiseperc holds the matching percentage as text for the footer label.
     */
    private var remise: Float = 0f
    private var remiseperc = "0"
    private var offerID = ""

    /**
     * Totals are recomputed only while rows remain, because setGrandTotal writes into
     * dataSource.first(). itemCount - 1 is the footer's position after the removal.
     */
    fun removeItem(position: Int) {
        dataSource.removeAt(position)
        notifyItemRemoved(position)
        if (dataSource.size != 0) setGrandTotal()
        notifyItemChanged(itemCount - 1)
    }

    /**
     * An empty quantity is stored as "0" so later toFloat calls on it get a number. Both the
     * edited row and the footer are refreshed so the row total and the grand total match.
     */
    fun modifyItem(position: Int, qte: String) {
        val data = getItem(position) as SalesOrder
        if (qte != "") {
            data.quantity = qte
        } else data.quantity = "0"
        notifyItemChanged(position)
        notifyItemChanged(itemCount - 1)
    }

    /**
     * An empty offerID clears the discount at once. Otherwise the tier is chosen the next time the
     * footer binds.
     */
    fun changeRemiseStatus(value:Boolean, offerID:String) {
        this.offerID = offerID
        offerNotEmpty = value
        if(offerID.isEmpty()) {
            remise = 0f
            remiseperc = "0"
        }
        notifyItemChanged(itemCount - 1)
    }

    /**
     * Rows whose price or quantity is empty, or whose price is "null", add nothing. Example: 100×2
     * + 50×3 = 350; with remise 35, grand and pretax totals are "315" and the subtotal is "350".
     * The "##.##" pattern keeps at most two decimals and uses the locale's decimal separator,
     * which the footer turns back into "." before parsing.
     */
    fun setGrandTotal() {
        var total = 0f
        for (salesOrder in dataSource)
            if (salesOrder.listprice != "" && salesOrder.quantity != "" && salesOrder.listprice != "null")
                total += salesOrder.listprice.toFloat() * salesOrder.quantity.toFloat()
        dataSource.first().hdnGrandTotal = DecimalFormat("##.##").format(total - remise)
        dataSource.first().pretaxtotal = DecimalFormat("##.##").format(total-remise)
        dataSource.first().hdnSubTotal = DecimalFormat("##.##").format(total)
    }

    fun getData(): List<SalesOrder> {
        return dataSource
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //Footer view
        if (viewType == FOOTER_VIEW) {
            return FooterViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.list_item_sales_order_footer,
                    parent,
                    false
                )
            )
        }

        //Item view
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.list_item_sales_order,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            //Bind footer row
            if (holder is FooterViewHolder) {
                // This first call gives the subtotal that the discount tiers are tested against.
                // The grand total it writes still uses the previous remise.
                setGrandTotal()
                val total = dataSource.first().hdnSubTotal.replace(",",".").toFloat()
                //Managing discounts here
                //First, we check if a pack has been selected
                if (offerID != "") {
                    //Get Pack
                    val selectedPack =
                        Pack.getPackDB(offerID.removePrefix(TABID.PACK.stringvalue))!!
                    selectAppropriatePack(total, selectedPack)
                    holder.remisePercentage.text =
                        context.getString(R.string.sale_order_discount_placeholder, remiseperc)
                } else {
                    holder.remisePercentage.text =
                        context.getString(R.string.sale_order_discount_placeholder, "0")
                    remise = 0f
                }
                // Called again so hdnGrandTotal subtracts the remise just chosen. Without this
                // call the grand total would lag one bind behind the discount.
                setGrandTotal()
                val grandTotal = dataSource.first().hdnGrandTotal.replace(",",".").toFloat()
                holder.remiseValue.text = "${DecimalFormat("##.##").format(remise)} DZD"

                holder.total.text = "${DecimalFormat("##.##").format(grandTotal)} DZD"
                holder.total_sr.text = "${DecimalFormat("##.##").format(total)} DZD"

                //Spinner and Edit text
                holder.spinner1.adapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_item,
                    DiscountType.getDiscountsDB()
                )
                holder.spinner2.adapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_item,
                    DiscountType.getDiscountsDB()
                )
                // The discount row shows only when a positive discount applies and either the
                // first order has an offre or changeRemiseStatus was last given true.
                if ((dataSource.first().offre != "" && remise > 0f) || (offerNotEmpty && remise > 0f))holder.remiseHolder.visibility = View.VISIBLE
                else holder.remiseHolder.visibility = View.GONE
            } else if (holder is ViewHolder) {
                //Bind item row
                val data = getItem(position) as SalesOrder
                holder.title.text = data.productName()
                // The "##" pattern rounds away any fraction, so "2.0" shows as 2.
                holder.qte.setText(
                    DecimalFormat("##").format(
                        if (data.quantity != "")
                            data.quantity.toFloat()
                        else 0f
                    )
                )
                // The row index is read when the key is pressed, so rows removed above since the
                // bind are taken into account. Returning false lets the EditText still handle the
                // key itself.
                holder.qte.setOnKeyListener { _, _, event ->
                    if (event != null) {
                        if ((event.keyCode == KeyEvent.KEYCODE_ENTER) && (event.action == KeyEvent.ACTION_DOWN)) {
                            modifyItem(holder.layoutPosition, holder.qte.text.toString())
                            holder.qte.hideKeyboard()
                        }
                    }
                    false
                }
                // Row total is unit price times quantity, formatted like the footer amounts. A
                // missing value shows 0 DZD.
                if (data.listprice != "" && data.quantity != "") holder.total.text = "${
                    DecimalFormat("##.##").format(
                        data.listprice.toFloat() * data.quantity.toFloat()
                    )
                }" + " DZD"
                else holder.total.text = "${DecimalFormat("##.##").format(0f)}" + " DZD"
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The seven tiers are checked in order, and each later tier that matches overwrites the
     * earlier result, so the last matching tier sets the discount. A tier is skipped when its
     * threshold or rate is "null" or the rate is not positive. Example: tier 1 is 1000 at 5 and
     * tier 2 is 5000 at 10. A total of 6000 first gives 300, then 600 with remiseperc "10". A
     * total of 800 falls below tier 1 and resets the discount to 0.
     */
    private fun selectAppropriatePack(total: Float, selectedPack: Pack) {
        //First Test
        if ((selectedPack.montant1 != "null" && total < selectedPack.montant1.toFloat()) &&
            (selectedPack.remise1 != "null" && selectedPack.remise1.toFloat() > 0)
        ) {
            remise = 0F
            remiseperc = "0"
        }
        if ((selectedPack.montant1 != "null" && total >= selectedPack.montant1.toFloat()) &&
            (selectedPack.remise1 != "null" && selectedPack.remise1.toFloat() > 0)
        ) {
            remise = (total * selectedPack.remise1.toFloat()) / 100
            remiseperc = selectedPack.remise1
        }
        //Second Test
        if (selectedPack.montant2 != "null" && total >= selectedPack.montant2.toFloat() &&
            (selectedPack.remise2 != "null" && selectedPack.remise2.toFloat() > 0)
        ) {
            remise = (total * selectedPack.remise2.toFloat()) / 100
            remiseperc = selectedPack.remise2
        }
        //Third Test
        if (selectedPack.montant3 != "null" && total >= selectedPack.montant3.toFloat() &&
            (selectedPack.remise3 != "null" && selectedPack.remise3.toFloat() > 0)
        ) {
            remise = (total * selectedPack.remise3.toFloat()) / 100
            remiseperc = selectedPack.remise3
        }
        //Fourth Test
        if (selectedPack.montant4 != "null" && total >= selectedPack.montant4.toFloat() &&
            (selectedPack.remise4 != "null" && selectedPack.remise4.toFloat() > 0)
        ) {
            remise = (total * selectedPack.remise4.toFloat()) / 100
            remiseperc = selectedPack.remise4
        }
        //Fifth Test
        if (selectedPack.montant5 != "null" && total >= selectedPack.montant5.toFloat() &&
            (selectedPack.remise5 != "null" && selectedPack.remise5.toFloat() > 0)
        ) {
            remise = (total * selectedPack.remise5.toFloat()) / 100
            remiseperc = selectedPack.remise5
        }
        //Sixth Test
        if (selectedPack.montant6 != "null" && total >= selectedPack.montant6.toFloat() &&
            (selectedPack.remise6 != "null" && selectedPack.remise6.toFloat() > 0)
        ) {
            remise = (total * selectedPack.remise6.toFloat()) / 100
            remiseperc = selectedPack.remise6
        }
        //Seventh Test
        if (selectedPack.montant7 != "null" && total >= selectedPack.montant7.toFloat() &&
            (selectedPack.remise7 != "null" && selectedPack.remise7.toFloat() > 0)
        ) {
            remise = (total * selectedPack.remise7.toFloat()) / 100
            remiseperc = selectedPack.remise7
        }
    }

    /**
     * The footer always occupies the last position, including when the list is empty.
     */
    override fun getItemCount(): Int {
        //Increment of 1 to account for footer
        return dataSource.size + 1
    }

    /**
     * Ids are positions, so they change for every row after a removal.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Positions past the list, that is the footer, return a bare Any, so callers cast to
     * SalesOrder only for item rows.
     */
    private fun getItem(position: Int): Any {
        return if (position > dataSource.size - 1) Any()
        else dataSource[position]
    }

    //ViewHolders below this point
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
        val qte: EditText = view.findViewById(R.id.qte)
        val total: TextView = view.findViewById(R.id.total)
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val remiseHolder: LinearLayout = view.findViewById(R.id.remise_holder)
        val remisePercentage: TextView = view.findViewById(R.id.remise_total_percentage)
        val remiseValue: TextView = view.findViewById(R.id.remise_total_hdn)
        val total: TextView = view.findViewById(R.id.total_ttc)
        val total_sr: TextView = view.findViewById(R.id.total_SR)
        val bonachat1: EditText = view.findViewById(R.id.bon_achat_1)
        val bonachat2: EditText = view.findViewById(R.id.bon_achat_2)
        val avoir: EditText = view.findViewById(R.id.avoir)
        val spinner1: Spinner = view.findViewById(R.id.spinner_bon_achat_1)
        val spinner2: Spinner = view.findViewById(R.id.spinner_bon_achat_2)
    }

    /**
     * The footer sits at index dataSource.size, one past the last order.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == dataSource.size) {
            return FOOTER_VIEW
        }
        return super.getItemViewType(position)
    }
}
