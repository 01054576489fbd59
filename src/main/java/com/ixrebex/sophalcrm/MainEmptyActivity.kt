/*
 * Acts as the launch router. It hands the application context to App, then opens MainActivity when
 * Utils.token is non-empty and LoginActivity otherwise. It finishes at once so it never stays on
 * the back stack.
 */
package com.ixrebex.sophalcrm

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixrebex.sophalcrm.util.App
import com.ixrebex.sophalcrm.util.Utils

class MainEmptyActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.instance.setAppContext(this.applicationContext)
        if(Utils.token != ""){
            val wsintent = Intent(applicationContext, MainActivity::class.java)
            startActivity(wsintent)
        }else{
            val wsintent = Intent(applicationContext, LoginActivity::class.java)
            startActivity(wsintent)
        }
        finish()
    }
}
