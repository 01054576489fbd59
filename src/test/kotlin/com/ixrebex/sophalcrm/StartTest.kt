package com.ixrebex.sophalcrm

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherWithoutSessionOpensLogin() {
        val start = Robolectric.buildActivity(MainEmptyActivity::class.java).setup().get()
        val next = shadowOf(start).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById<EditText>(R.id.username))
        assertNotNull(login.findViewById<EditText>(R.id.password))
        assertNotNull(login.findViewById<Button>(R.id.btn_login))
        assertNotNull(login.findViewById<Button>(R.id.setting))
    }
}
