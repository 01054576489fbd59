/*
 * Shows the login form and sends the entered credentials to the shared WebService, which calls
 * back `success` to open MainActivity. The stored username from Utils is filled in on start. The
 * login button does nothing but open SettingActivity while EndPoints.URL_MAIN is empty. Before
 * each `challenge` call, the WebService singleton is given this activity and its progress overlay.
 */
package com.ixrebex.sophalcrm

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.hideKeyboard
import com.ixrebex.sophalcrm.webapi.EndPoints
import com.ixrebex.sophalcrm.webapi.WebService
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        username.setText(Utils.username)
        // When a username was restored, focus moves straight to the password field.
        if(username.text.toString() != "") password.requestFocus()
        findViewById<Button>(R.id.btn_login).setOnClickListener(login_btn_listener)
        findViewById<Button>(R.id.setting).setOnClickListener(setting_btn_listener)
    }
    // Passed to `challenge` as the completion callback; `finish` drops the login screen so Back
    // from MainActivity does not return here.
    val success : () -> Unit ={
        val wsintent = Intent(applicationContext, MainActivity::class.java)
        startActivity(wsintent)
        finish()
    }
    val login_btn_listener = View.OnClickListener() {it ->
        if(EndPoints.URL_MAIN == ""){
            startActivity(Intent(applicationContext,SettingActivity::class.java))
        }else {
            hideKeyboard(it)
            // Both fields must be non-empty; otherwise only a toast is shown and no request is
            // made.
            if (username.text.toString() != "" && password.text.toString() != "") {
                WebService.getInstance().activity = this
                WebService.getInstance()
                    .progressOverlay = findViewById<FrameLayout>(R.id.progress_overlay)
                WebService.getInstance().challenge(
                    username.text.toString(),
                    password.text.toString(),
                    success
                )
            } else {
                Utils.showToast(getString(R.string.no_username_pwd))
            }
        }
    }

    val setting_btn_listener = View.OnClickListener() {
        startActivity(Intent(applicationContext,SettingActivity::class.java))
    }
}
