/*
 * Edits the server base URL kept in prefs.URL_BASE, starting from the current value, and stores it
 * and closes only when the input is accepted as a URL.
 */
package com.ixrebex.sophalcrm

import android.os.Bundle
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.ixrebex.sophalcrm.util.prefs
import com.ixrebex.sophalcrm.util.Utils

class SettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val url = findViewById<EditText>(R.id.url)
        url.setText(prefs.URL_BASE)
        val btn_valider=findViewById<Button>(R.id.btn_valider)
        btn_valider.setOnClickListener {
           val urlLink=url.text.toString()
            if (URLUtil.isValidUrl(urlLink)) {
                prefs.URL_BASE = urlLink
                finish()
            }
            else{
                Utils.showToast(getString(R.string.wrong_url))
            }
        }

    }
}
