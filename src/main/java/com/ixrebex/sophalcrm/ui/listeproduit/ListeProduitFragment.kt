/*
 * Shows the product list as a single-column list, with a search bar that is shown and hidden from
 * the options menu. onCreateView inflates the layout, attaches a ProduitAdapter over
 * Product.getProductsDB() and sends every text change in the search box to the adapter's filter. A
 * tap on a row comes back through onListItemClick. That method packs the product's fields and
 * prices into a map and opens ProductDetailActivity from the instance given by
 * MainActivity.getInstance(). alreadyVisible holds the search bar's state and is flipped on each
 * tap of the filter menu item.
 */
package com.ixrebex.sophalcrm.ui.listeproduit

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.ProductDetailActivity
import com.ixrebex.sophalcrm.R
import com.ixrebex.sophalcrm.model.PriceBookProduct
import com.ixrebex.sophalcrm.model.Product
import com.ixrebex.sophalcrm.util.hideKeyboard

class ListeProduitFragment : Fragment() {

    /**
     * These lateinit views are assigned in onCreateView, so reading them before that call throws.
     */
    private lateinit var searchET:EditText
    private lateinit var listView: RecyclerView
    private lateinit var searchViewHolder: LinearLayout
    /**
     * Starts false, so the first tap on the filter item shows the search bar; only
     * onOptionsItemSelected keeps it in step with the bar's visibility.
     */
    private var alreadyVisible:Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_liste_produit, container, false)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        searchET = root.findViewById(R.id.product_search_query)
        searchViewHolder = root.findViewById(R.id.product_search_query_holder)
        listView = root.findViewById(R.id.produit_listview)
        // A span count of 1 lays the rows out in one column, like a vertical list.
        listView.layoutManager = GridLayoutManager(root.context, 1)
        // The method reference is handed on to each ViewHolder, so a row tap reaches
        // onListItemClick with its position and product.
        listView.adapter =
            ProduitAdapter(Product.getProductsDB(),root.context, ::onListItemClick)

        searchET.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}
            // Each keystroke filters again on the whole current text; clearing the box gives back
            // the full list, because ValueFilter treats empty text as no filter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This cast relies on the ProduitAdapter set in onCreateView.
                val adapter: ProduitAdapter = listView.adapter as ProduitAdapter
                adapter.filter.filter(s)
            }
        })

        return root
    }

    private fun onListItemClick(position: Int, item:Product) {
        // A product with no price book gets an empty map, so every price lookup below returns
        // null.
        val priceList = PriceBookProduct.getPriceBook(item.id) ?: emptyMap()

        // The four prices fall back to "" when their key is absent, while the other fields are
        // passed as they are and may be null; HashMap is Serializable, so it can go in the Intent
        // extra.
        val map:HashMap<String, String?> = hashMapOf(
            "name" to item.productname,
            "dci" to item.dci,
            "forme" to item.forme,
            "imagepath" to item.imagepath,
            "productno" to item.productno,
            "prixPharmacie" to if(priceList["15072"] != null) priceList["15072"] else "",
            "prixGrossiste" to if(priceList["15073"] != null) priceList["15073"] else "",
            "prixPPA" to if(priceList["15094"] != null) priceList["15094"] else "",
            "prixTR" to if(priceList["15095"] != null) priceList["15095"] else ""
        )

        // The Intent is built and started from the instance returned by
        // MainActivity.getInstance(), not from the fragment's own context.
        val intent = Intent(MainActivity.getInstance(), ProductDetailActivity::class.java)
        intent.putExtra("item", map)
        MainActivity.getInstance().startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The inflated search menu supplies action_filter_visite, the item handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.search, menu)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_filter_visite -> {
                // When the bar is showing, it is faded, hidden and the keyboard closed; otherwise
                // it is shown and focused so typing can start at once.
                if (alreadyVisible) {
                    searchViewHolder.animate().setDuration(500).alpha(0f)
                    searchViewHolder.visibility = View.GONE
                    alreadyVisible = !alreadyVisible
                    hideKeyboard(searchET)
                } else {
                    searchViewHolder.animate().setDuration(500).alpha(1f)
                    searchViewHolder.visibility = View.VISIBLE
                    alreadyVisible = !alreadyVisible
                    searchET.requestFocus()
                }
                // Returning true marks the tap as handled, so it is not passed on to other
                // handlers.
                true
            }
            else ->
                super.onOptionsItemSelected(item)

        }

    }

}
