/*
 * Lists stored sales orders grouped by id, with a search field that filters the list and a toolbar
 * item that toggles the search field. The adapter is built from the groups made when the fragment
 * is constructed. onCreateView starts web service requests with success as the callback. success
 * rebuilds the groups and refills the adapter's data in place, and onResume also runs it after a
 * 200 ms delay. Tapping a row opens SalesOrderActivity with that group as the "salesOrder" extra,
 * while the fab opens it with no extra.
 */
package com.ixrebex.sophalcrm.ui.send

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.SalesOrderActivity
import com.ixrebex.sophalcrm.model.GroupedSalesOrder
import com.ixrebex.sophalcrm.model.SalesOrder
import com.ixrebex.sophalcrm.util.hideKeyboard
import com.ixrebex.sophalcrm.webapi.WebService

class SendFragment : Fragment() {


    private lateinit var listView : ListView
    private var alreadyVisible : Boolean = false

    /**
     * Built when the fragment is constructed, before any view exists, from the orders stored at
     * that moment.
     */
    private var salesOrdersListItems: MutableList<GroupedSalesOrder> = getAllSalesOrders()

    private lateinit var searchET: EditText
    private lateinit var searchViewHolder: LinearLayout

    override fun onResume() {
        super.onResume()
        // Handler() uses the looper of the calling thread, here the main thread, so success
        // touches the ListView on that thread.
        Handler().postDelayed({success()}, 200)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.fragment_send, container, false)

        listView = root.findViewById<ListView>(R.id.commande_listview)
        val adapter = CommandeAdapter(root.context, salesOrdersListItems)
        listView.adapter = adapter

        listView.onItemClickListener = listViewClickListener
        this.setHasOptionsMenu(true)

        searchET = root.findViewById(R.id.search_query)
        searchViewHolder = root.findViewById(R.id.search_query_holder)

        searchET.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {


            }

            // Each text change hands the full current text to the adapter's filter, which replaces
            // the shown rows when it publishes.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                (listView.adapter as CommandeAdapter).filter.filter(p0)
            }
        })

        // The singleton is given the activity and progress overlay before the two requests below
        // are started.
        WebService.getInstance().activity = MainActivity.instance
        WebService.getInstance().progressOverlay = MainActivity.instance.findViewById<View>(R.id.progress_overlay)
        WebService.getInstance().progressText.text = ""
        WebService.getInstance().getSalesOrders(success)
        WebService.getInstance().getPacks()

        val fab = root.findViewById<View>(R.id.fab)
        fab.setOnClickListener {
            val intent = Intent(MainActivity.instance, SalesOrderActivity::class.java)
            startActivity(intent)

        }
        return root
    }

    /**
     * Needs listView, so it works only after onCreateView has run. It clears and refills the
     * adapter's own data list rather than giving it a new list.
     */
    var success = {

        salesOrdersListItems = getAllSalesOrders()
        (listView.adapter as CommandeAdapter).data.clear()
        (listView.adapter as CommandeAdapter).data.addAll(salesOrdersListItems)
        listView.onItemClickListener = listViewClickListener
        (listView.adapter as CommandeAdapter).notifyDataSetChanged()

    }


    private var listViewClickListener = AdapterView.OnItemClickListener {
            _,
            _,
            position,
            _ ->

        val selectedItem = listView.adapter.getItem(position) as GroupedSalesOrder




        val intent = Intent(MainActivity.instance, SalesOrderActivity::class.java)
        intent.putExtra("salesOrder", selectedItem)
        startActivity(intent)

    }

    // Groups the stored sales orders by id, keeping the order of first appearance
    private fun getAllSalesOrders(): MutableList<GroupedSalesOrder> {

        val data: MutableList<GroupedSalesOrder> = mutableListOf()


        val salesOrders = SalesOrder.getSalesOrders()

        // Linear search over the groups built so far, which makes the grouping quadratic in the
        // number of orders.
        fun find(id: String) : Boolean {

            for (x in data) {
                if (x.id == id)
                    return true
            }

            return false
        }


        // For ids A, B, A, C the result is A with orders at 0 and 2, then B, then C. At index 2,
        // find("A") is true, so that order is not grouped again.
        salesOrders.indices.forEach {

            val so = salesOrders[it]
            if (!find(so.id)) {

                val gso = GroupedSalesOrder()
                gso.id = so.id
                gso.salesorders.add(salesOrders[it])
                (it + 1..salesOrders.size-1).forEach { i ->

                    if (salesOrders[i].id == so.id)
                        gso.salesorders.add(salesOrders[i])

                }
                data.add(gso)
            }

        }
        return data
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_filter_visite -> {
                // alreadyVisible records whether the search bar is shown; each tap flips it and
                // either hides the bar and keyboard or shows it and focuses the field.
                if (alreadyVisible) {
                    searchViewHolder.animate().translationY(0f).alpha(0f).setDuration(500)
                    searchViewHolder.visibility = View.GONE
                    alreadyVisible = !alreadyVisible
                    hideKeyboard(searchET)
                }
                else {
                    searchViewHolder.animate().translationY(1f).alpha(1f).setDuration(500)
                    searchViewHolder.visibility = View.VISIBLE
                    alreadyVisible = !alreadyVisible
                    searchET.requestFocus()
                }


                return true
            }


        }

        // Any other menu item is handed to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
