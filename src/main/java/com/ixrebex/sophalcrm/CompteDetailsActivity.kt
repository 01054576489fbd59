/*
 * Shows the details of one Compte that the launching intent passes under the "compte" extra. The
 * Compte is read once in onCreate and kept in a field, so the views are filled from it and the
 * locate button can later hand it to MapViewActivity. Each detail view gets one Compte field,
 * except the address, which joins four fields through a string resource. The action bar Up arrow
 * acts as the back button.
 */
package com.ixrebex.sophalcrm

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.ixrebex.sophalcrm.model.Compte

class CompteDetailsActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any view or listener uses it, and read again when the locate button
     * is tapped.
     */
    private lateinit var compte : Compte

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compte_details)

        // Enables AppCompat vector loading from resources before the pin drawable is set on the
        // profile image.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        findViewById<ImageView>(R.id.accountProfileImage).setImageResource(
            R.drawable.ic_baseline_person_blue_pin_24)
        // Precondition: the intent must carry a serializable Compte under "compte", because the
        // non-null cast fails when the extra or the key is missing.
        compte = intent.extras?.getSerializable("compte") as Compte
        supportActionBar!!.title="Détail du compte"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //fill views
        findViewById<LinearLayout>(R.id.headerCuredBg).let {
            it.background = ContextCompat.getDrawable(this, R.drawable.curved_bg)
        }
        findViewById<TextView>(R.id.accountProfileName).let {
            it.text = compte.accountname
        }
        findViewById<TextView>(R.id.accountNumber).let {
            it.text = compte.account_no
        }
        findViewById<TextView>(R.id.accountSpeciality).let {
            it.text = compte.account_type
        }
        findViewById<TextView>(R.id.accountFunctionality).let {
            it.text = compte.industry
        }
        findViewById<TextView>(R.id.accountStructure).let {
            it.text = compte.structure
        }
        findViewById<TextView>(R.id.accountLieu).let {
            it.text = compte.ownership
        }
        findViewById<TextView>(R.id.accountAddress).let {
            // The address_placeholder format receives its arguments in this order: adresse,
            // commune, wilaya, codepostal.
            it.text = getString(R.string.address_placeholder ,
                compte.adresse , compte.commune , compte.wilaya, compte.codepostal)
        }
        findViewById<TextView>(R.id.accountLat).let {
            it.text = compte.lat
        }
        findViewById<TextView>(R.id.accountLong).let {
            it.text = compte.long
        }
        findViewById<Button>(R.id.btn_localiser).setOnClickListener {
            // Passes the same Compte on under the same "compte" key, so the map screen can read it
            // the same way.
            startActivity(Intent(this, MapViewActivity::class.java).putExtra("compte", compte))
        }

    }

    override fun onOptionsItemSelected( item: MenuItem ): Boolean {
        // The Up arrow enabled in onCreate arrives as android.R.id.home and is treated as a back
        // press; all other items go to the superclass.
        if ( item.itemId == android.R.id.home ) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected( item )
    }

}
