/*
 * Shows one product's details from a HashMap passed in the "item" extra. The HashMap supplies the
 * name, form, DCI, product number and four prices as text, and the action bar shows the first word
 * of the name with an up arrow. Picasso loads the product image from the server, and the up arrow
 * behaves like the back button.
 */
package com.ixrebex.sophalcrm

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixrebex.sophalcrm.webapi.EndPoints
import com.squareup.picasso.Picasso

class ProductDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_detail)
        val imageView = findViewById<ImageView>(R.id.imageview_product_detail)
        val productname=findViewById<TextView>(R.id.textview_product_detail_name)
        val productforme=findViewById<TextView>(R.id.textview_product_detail_forme)
        val productdci=findViewById<TextView>(R.id.textview_product_detail_dci)
        val productproductno=findViewById<TextView>(R.id.textview_product_detail_productno)
        val productprixpharmacie=findViewById<TextView>(R.id.textview_product_detail_prixPharmacie)
        val productprixgrossiste=findViewById<TextView>(R.id.textview_product_detail_prixGrossiste)
        val productprixPPA=findViewById<TextView>(R.id.textview_product_detail_prixPPA)
        val productprixTR=findViewById<TextView>(R.id.textview_product_detail_prixTR)

        val bundle = intent.extras
        if (bundle != null) {
            // Without this map nothing is filled in, and the screen keeps its layout defaults.
            val hashmapproduct = bundle.get("item") as HashMap<*, *>?
            if (hashmapproduct != null) {
                val actionBar = supportActionBar!!
                // The title is the first space-separated word of the name, so "Doliprane 500mg"
                // becomes "Doliprane"; because of string templates, a missing name shows as
                // "null".
                actionBar.title = "${hashmapproduct["name"]}".split(" ")[0]
                actionBar.setDisplayHomeAsUpEnabled(true)
                productname.text="${hashmapproduct["name"]}"
                productforme.text="${hashmapproduct["forme"]}"
                productdci.text="${hashmapproduct["dci"]}"
                productproductno.text="${hashmapproduct["productno"]}"
                // An empty price stays blank, and any other value is parsed as a Float and printed
                // back, so "120" shows as "120.0" and "45.50" as "45.5"; the same rule applies to
                // the three prices below.
                productprixpharmacie.text=if(hashmapproduct["prixPharmacie"]=="") "" else "${hashmapproduct["prixPharmacie"]}".toFloat().toString()
                productprixgrossiste.text=if(hashmapproduct["prixGrossiste"]=="") "" else "${hashmapproduct["prixGrossiste"]}".toFloat().toString()
                productprixPPA.text=if(hashmapproduct["prixPPA"]=="") "" else "${hashmapproduct["prixPPA"]}".toFloat().toString()
                productprixTR.text=if(hashmapproduct["prixTR"]=="") "" else "${hashmapproduct["prixTR"]}".toFloat().toString()

                // The image URL is URL_MAIN, a slash, and the item's imagepath, and the product
                // drawable is shown until the image has loaded.
                Picasso.get().load("${EndPoints.URL_MAIN}/${hashmapproduct["imagepath"]}").placeholder(R.drawable.product).into(imageView);
            }
        }


    }
    // override home button action
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // android.R.id.home is the up arrow enabled in onCreate, and routing it to onBackPressed
        // returns to the previous screen.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    }
