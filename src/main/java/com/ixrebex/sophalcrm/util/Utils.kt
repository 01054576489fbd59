package com.ixrebex.sophalcrm.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date and time as stored with seconds, e.g. "2024-01-01 14:30:00".
 */
val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE)
/**
 * The date alone, e.g. "2024-01-01"; startdate and datedue use this form.
 */
val onlyDateParser = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE)
/**
 * The date shown to the user, e.g. "01/12/2024".
 */
val parserDate = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

/**
 * A date typed the shown way ("01/12/2024", or "01/12") becomes the stored form ("2024-12-01",
 * "12-01"); any other text is returned as it is.
 */
@JvmName("inverseDate")
fun String.inverseIfDate(): String =
    if (Regex("\\d{2}/\\d{2}(/\\d{4})?").matches(this)) split("/").reversed().joinToString("-") else this

/**
 * This has the same JVM signature as the extension above, which is why that extension carries its
 * own JvmName.
 */
fun inverseIfDate(text: String): String = text.inverseIfDate()

fun hideKeyboard(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * The JvmName keeps this extension from clashing with hideKeyboard(View) above, since both would
 * compile to the same signature.
 */
@JvmName("hideViewKeyboard")
fun View.hideKeyboard() = hideKeyboard(this)

/**
 * Shows a clear icon at the end of the field while it holds text; a tap on the icon empties it.
 */
@SuppressLint("ClickableViewAccessibility")
fun TextView.setupClearButtonWithAction() {
    // Icon 0 removes the drawable, so an empty field shows no icon.
    val showIcon = {
        val icon = if (text.isNotEmpty()) android.R.drawable.ic_menu_close_clear_cancel else 0
        setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
    }
    // Called once here so that text set before the watcher was added already shows the icon.
    showIcon()
    addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: android.text.Editable?) = showIcon()
    })
    setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_UP && text.isNotEmpty() && event.x >= width - totalPaddingRight) {
            text = ""
            return@setOnTouchListener true
        }
        // Other touches fall through to the field's normal handling, such as cursor placement.
        false
    }
}

object Utils {
    /**
     * A missing session reads as "", never null; username works the same way.
     */
    val token: String
        get() = prefs.SESSION_NAME ?: ""
    val username: String
        get() = prefs.USER_NAME ?: ""

    fun showToast(message: String) {
        Toast.makeText(App.instance.context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Fades the view to the given alpha when it is shown, and out before it is hidden.
     */
    fun animateView(activity: AppCompatActivity, view: View?, toVisibility: Int, toAlpha: Float, duration: Int) {
        if (view == null) return
        val show = toVisibility == View.VISIBLE
        if (show) {
            // The view starts fully transparent before it becomes visible, so the fade-in does not
            // flash at full alpha.
            view.alpha = 0f
            view.visibility = View.VISIBLE
        }
        view.animate().setDuration(duration.toLong()).alpha(if (show) toAlpha else 0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The visibility is applied at the end, so a view being hidden stays visible
                    // while it fades out.
                    view.visibility = toVisibility
                }
            })
    }

    /**
     * Server text whose UTF-8 bytes were read as Latin-1 ("GÃ©nÃ©raliste") is read back as UTF-8
     * ("Généraliste"); text that is not of that form is returned as it is.
     */
    fun fixEncoding(text: String): String {
        // A character above 0xFF cannot come from a Latin-1 reading, so the text is already
        // correct as it is.
        if (text.any { it.code > 0xFF }) return text
        val fixed = String(text.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        // U+FFFD means the bytes were not valid UTF-8; a lone "é" (byte 0xE9), for example, keeps
        // the original text.
        return if (fixed.contains('\uFFFD')) text else fixed
    }
}
