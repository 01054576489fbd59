/*
 * Builds questionnaire question cards in code and adds a speech-to-text microphone to their
 * comment fields. Each public builder takes a card from getCardView and fills a padded vertical
 * layout in a fixed order: a bold question, an answer widget or an empty container, usually a
 * comment field, and a hidden "required" notice. Tapping a comment field's mic icon goes through
 * onDrawableEndClick, then checkAudioPermission, then startSpeechToText, whose listener writes the
 * recognized text back into that field. The object holds one recognizer plus the listening,
 * granted and oldText flags, and every comment field shares them, so only one dictation runs at a
 * time.
 */
package com.ixrebex.sophalcrm.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.R

import java.util.Locale

object QuestionnaireViews {
    /**
     * Holds the text the dictated field had when its latest session became ready, and a manual
     * stop writes it back. There is one value for all fields.
     */
    var oldText : String = ""
    /**
     * Becomes true only when checkAudioPermission finds RECORD_AUDIO already held. Nothing in this
     * object sets it back to false.
     */
    private var granted : Boolean = false
    /**
     * Sent with the permission request so that the activity's result callback can tell this
     * request apart from others.
     */
    private const val REQUEST_CODE: Int = 1993
    /**
     * Holds the latest recognizer and is assigned only by startSpeechToText. The stop branch of
     * the mic tap runs only after listening was set, which happens in that same method, so the
     * recognizer is initialized by then.
     */
    internal lateinit var speechRecognizer : SpeechRecognizer
    /**
     * True from the start of a session until the mic is tapped again or the session ends on its
     * own with results or an error.
     */
    internal var listening : Boolean = false


    /**
     * Builds a section header card rather than a question card. It repeats the setup of
     * getCardView and adds a strip in the accent color and a centered bold 18sp title. The
     * returned card carries viewID as its id.
     */
    fun titleView(viewID:Int, title:String, context: Context): CardView {
        val cardView = CardView(context)
        cardView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = getDPSize(6f, context)
        (cardView.layoutParams as LinearLayout.LayoutParams).setMargins(margin, margin, margin, margin)
        cardView.id = viewID
        cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
        // Both elevations go through getDPSize, so 8dp and 10dp become pixels for the current
        // screen.
        cardView.cardElevation = getDPSize(8f, context).toFloat()
        cardView.maxCardElevation = getDPSize(10f, context).toFloat()
        cardView.preventCornerOverlap = true
        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true

        //View
        val view = FrameLayout(context)
        // The strip height of 48 is in raw pixels and does not go through getDPSize like the other
        // sizes here.
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))

        //Title Text
        val titleText = TextView(context)
        titleText.text = title
        titleText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (titleText.layoutParams as LinearLayout.LayoutParams).setMargins(0,getDPSize(24f, context), 0, getDPSize(16f, context))
        titleText.setTextColor(ContextCompat.getColor(context, R.color.black))
        titleText.textSize = 18f
        titleText.setTypeface(titleText.typeface, Typeface.BOLD)
        titleText.gravity = Gravity.CENTER
        // The explicit indexes put the strip first and the title second, so the card draws the
        // title after the strip.
        cardView.addView(view, 0)
        cardView.addView(titleText, 1)
        return cardView
    }

    /**
     * Builds a card for a question with several answers. The vertical container is left empty
     * here, and it can be found by its generated id. The children are ordered question, container,
     * comment, required.
     */
    fun multiChoiceView(viewID:Int, question:String, context: Context): CardView {
        val cardView = getCardView(viewID, context)
        val linearLayout = getLinearLayout(context)

        //Question
        val questionView = getQuestionView(question, context)

        //Container
        val container = LinearLayout(context)
        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        container.orientation = LinearLayout.VERTICAL
        // generateViewId gives an id that no other generated id uses, so several cards of this
        // kind on one screen do not clash.
        container.id = View.generateViewId()

        //Comment
        val commentView = getCommentView(context)

        //Required
        val requiredView = getRequiredView(context)

        linearLayout.addView(questionView)
        linearLayout.addView(container)
        linearLayout.addView(commentView)
        linearLayout.addView(requiredView)
        cardView.addView(linearLayout)
        return cardView
    }

    /**
     * Builds a free-text question card with a field of five to seven lines as the answer. Unlike
     * the other question cards it has no comment field, and so no mic.
     */
    fun paragraphView(viewID:Int, question:String, context: Context):CardView {
        val cardView = getCardView(viewID, context)
        val linearLayout = getLinearLayout(context)

        //Question
        val questionView = getQuestionView(question, context)

        //Answer
        val answerView = EditText(context)
        answerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (answerView.layoutParams as LinearLayout.LayoutParams).setMargins(getDPSize(16f, context), getDPSize(24f, context), getDPSize(16f, context), getDPSize(16f, context))
        answerView.id = View.generateViewId()
        // setEms sets the width only for wrap-content sizing; here the MATCH_PARENT width takes
        // precedence.
        answerView.setEms(10)
        answerView.hint = "Reponse..."
        // Multi-line text.
        answerView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        answerView.minLines = 5
        answerView.maxLines = 7
        // Turned off so that long lines wrap inside the box instead of scrolling sideways.
        answerView.setHorizontallyScrolling(false)

        //Required
        val requiredView = getRequiredView(context)

        linearLayout.addView(questionView)
        linearLayout.addView(answerView)
        linearLayout.addView(requiredView)
        cardView.addView(linearLayout)
        return cardView
    }
    /**
     * Builds a single-answer question card. The RadioGroup is empty here, and once RadioButtons
     * are added it keeps at most one of them checked.
     */
    fun oneChoiceView(viewID:Int, question:String, context: Context): CardView {
        val cardView = getCardView(viewID, context)
        val linearLayout = getLinearLayout(context)

        //Question
        val questionView = getQuestionView(question, context)

        //RadioGroup
        val container = RadioGroup(context)
        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (container.layoutParams as LinearLayout.LayoutParams).setMargins(getDPSize(4f, context), 0, 0, getDPSize(16f, context))
        container.id = View.generateViewId()

        //Comment
        val commentView = getCommentView(context)

        //Required
        val requiredView = getRequiredView(context)

        linearLayout.addView(questionView)
        linearLayout.addView(container)
        linearLayout.addView(commentView)
        linearLayout.addView(requiredView)
        cardView.addView(linearLayout)
        return cardView
    }

    /**
     * Builds a number question card. The field accepts plain digits only, since TYPE_CLASS_NUMBER
     * carries no signed or decimal flag, and it wraps its content at a width of ten ems.
     */
    fun numberView(viewID:Int, question:String, context: Context): CardView {
        val cardView = getCardView(viewID, context)
        val linearLayout = getLinearLayout(context)

        //Question
        val questionView = getQuestionView(question, context)

        //Answer
        val answerView = EditText(context)
        answerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (answerView.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, getDPSize(16f, context))
        answerView.id = View.generateViewId()
        // backgroundTintList exists from API 21, so on older versions the field keeps its default
        // underline color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            answerView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
        }
        answerView.setEms(10)
        answerView.inputType = InputType.TYPE_CLASS_NUMBER

        //Comment
        val commentView = getCommentView(context)

        //Required
        val requiredView = getRequiredView(context)

        linearLayout.addView(questionView)
        linearLayout.addView(answerView)
        linearLayout.addView(commentView)
        linearLayout.addView(requiredView)
        cardView.addView(linearLayout)
        return cardView
    }

    /**
     * Built like multiChoiceView, except that the empty container gets a 4dp start margin and a
     * 16dp bottom margin. No entries are added to it here.
     */
    fun percentageView(viewID:Int, question:String, context: Context): CardView {
        val cardView = getCardView(viewID, context)
        val linearLayout = getLinearLayout(context)

        //Question
        val questionView = getQuestionView(question, context)

        //Container
        val container = LinearLayout(context)
        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (container.layoutParams as LinearLayout.LayoutParams).setMargins(getDPSize(4f, context), 0, 0, getDPSize(16f, context))
        container.orientation = LinearLayout.VERTICAL
        container.id = View.generateViewId()

        //Comment
        val commentView = getCommentView(context)

        //Required
        val requiredView = getRequiredView(context)

        linearLayout.addView(questionView)
        linearLayout.addView(container)
        linearLayout.addView(commentView)
        linearLayout.addView(requiredView)
        cardView.addView(linearLayout)
        return cardView
    }

    /**
     * Builds a picklist question card. No adapter is set on the Spinner here, so it shows nothing
     * until one is attached.
     */
    fun picklistView(viewID:Int, question:String, context: Context): CardView {
        val cardView = getCardView(viewID, context)
        val linearLayout = getLinearLayout(context)

        //Question
        val questionView = getQuestionView(question, context)

        //Answer
        val answerView = Spinner(context)
        answerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (answerView.layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, 0, getDPSize(16f, context))
        answerView.id = View.generateViewId()

        //Comment
        val commentView = getCommentView(context)

        //Required
        val requiredView = getRequiredView(context)

        linearLayout.addView(questionView)
        linearLayout.addView(answerView)
        linearLayout.addView(commentView)
        linearLayout.addView(requiredView)
        cardView.addView(linearLayout)
        return cardView
    }

    /**
     * Creates the bold question text with 24dp above it and 16dp below. Every question card places
     * it first.
     */
    private fun getQuestionView(question: String, context: Context): View {
        val questionView = TextView(context)
        questionView.text = question
        questionView.id = View.generateViewId()
        questionView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (questionView.layoutParams as LinearLayout.LayoutParams).setMargins(0, getDPSize(24f, context), 0, getDPSize(16f, context))
        questionView.setTypeface(questionView.typeface, Typeface.BOLD)
        return questionView
    }

    /**
     * Creates the card shell for every question builder: full width, 6dp margins, white and
     * raised. It is also focusable in touch mode, so it can gain focus when tapped.
     */
    private fun getCardView(viewID: Int, context: Context): CardView {
        val cardView = CardView(context)
        cardView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = getDPSize(6f, context)
        (cardView.layoutParams as LinearLayout.LayoutParams).setMargins(margin, margin, margin, margin)
        cardView.id = viewID
        cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
        cardView.cardElevation = getDPSize(8f, context).toFloat()
        cardView.maxCardElevation = getDPSize(10f, context).toFloat()
        cardView.preventCornerOverlap = true
        cardView.isFocusableInTouchMode = true
        cardView.isFocusable = true
        return cardView
    }

    /**
     * Creates a vertical column with 16dp padding on all sides that holds the card's rows; it is
     * the only child of the card.
     */
    private fun getLinearLayout(context: Context): LinearLayout {
        val linearLayout = LinearLayout(context)
        linearLayout.id = View.generateViewId()
        linearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.setPadding(getDPSize(16f, context), getDPSize(16f, context), getDPSize(16f, context), getDPSize(16f, context))
        return linearLayout
    }

    /**
     * Builds the comment field: multi-line, five to seven lines, with a French hint and a mic icon
     * at its end. The tap handler toggles dictation: it starts a session when none is running and
     * the permission is held, and otherwise it stops the running session and restores the earlier
     * text.
     */
    private fun getCommentView(context: Context): EditText {
        val commentView = EditText(context)
        commentView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        commentView.id = View.generateViewId()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            commentView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
        }
        commentView.setEms(10)
        commentView.hint = "Commentaire"
        commentView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        commentView.minLines = 5
        commentView.maxLines = 7
        commentView.setHorizontallyScrolling(false)

        // Each call wraps the icon for its own field and keeps it in the closure, so tint changes
        // here and in the recognizer listener recolor only this field's icon.
        var drawable = DrawableCompat.wrap(ActivityCompat.getDrawable(context, R.drawable.ic_baseline_mic_24)!!)
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)
        // Placed at the end: on the right, or on the left in right-to-left layouts.
        commentView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        commentView.isLongClickable = false
        commentView.onDrawableEndClick {
            // Asks for the permission when it is missing; recognition starts only once it is
            // granted, on a later tap.
            checkAudioPermission(context)
            // Example: the first tap without the permission sends the request and leaves granted
            // false, so neither branch runs. After the user grants it, the next tap passes the
            // check and starts listening.
            if (!listening && granted) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.mic_enabled_color))
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)
                hideKeyboard(commentView)
                startSpeechToText(context, commentView, drawable)
            } else if (listening) {
                // Stopping by tap clears the flag, greys the icon and restores the text captured
                // in onReadyForSpeech, or the plain hint if that text was empty. It then calls
                // stopListening, which can still deliver onResults, and onResults replaces the
                // field's text.
                listening = false
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.mic_disabled_color))
                if (oldText != "") {
                    commentView.setText(oldText)
                } else {
                    commentView.hint = "Commentaire"
                }
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)
                speechRecognizer.stopListening()
            }
        }
        return commentView
    }

    /**
     * When RECORD_AUDIO is missing, it requests it through the MainActivity instance and shows a
     * toast. The answer arrives later, so this path leaves granted unchanged; when the permission
     * is already held, it sets granted.
     */
    internal fun checkAudioPermission(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.getInstance(), arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE)
            Toast.makeText(context, "Allow Microphone Permission Please", Toast.LENGTH_SHORT).show()
        } else {
            granted = true
        }
    }

    /**
     * Builds a red notice that the question is required, with an info icon. It is INVISIBLE rather
     * than GONE, so it keeps its space and showing it later does not move the other rows.
     */
    private fun getRequiredView(context: Context): TextView {
        val required = TextView(context)
        required.id = View.generateViewId()
        required.text = "Cette question est obligatoire."
        required.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_info_24,0, 0, 0)
        required.compoundDrawablePadding = getDPSize(2f, context)
        required.setTextColor(ContextCompat.getColor(context, R.color.red))
        required.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(getDPSize(4f, context), getDPSize(16f, context), 0, 0) }
        required.visibility = View.INVISIBLE
        return required
    }

    /**
     * Makes a new recognizer on every call, after destroying the previous one, and points the
     * shared speechRecognizer at it, so stopListening acts only on the latest session.
     */
    internal fun startSpeechToText(context: Context, editText: EditText, drawable: Drawable) {
        // Set before the recognizer exists, so a tap during setup takes the stop branch.
        listening = true
        // Releases the previous session's recognizer before replacing it. On the first call the
        // lateinit field is still unset, which is why this check is needed.
        if (::speechRecognizer.isInitialized) speechRecognizer.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Requests French recognition for France; toLanguageTag gives "fr-FR".
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.FRANCE.toLanguageTag())
        // Passed by its raw key string rather than by a RecognizerIntent constant.
        speechRecognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", true)
        // The minimum input length, in milliseconds as the extra's name says, is set to a large
        // value.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 20000000)

        val speechRecognizerListener: RecognitionListener = object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                // Captures the field's text before any dictated text arrives, and the stop branch
                // of the tap handler restores it.
                oldText = editText.text.toString()
                editText.hint = "Entrain d'écouter..."
            }

            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            // Greys the icon when the user stops speaking, but listening stays true until
            // onResults or onError. A tap in that gap still takes the stop branch.
            override fun onEndOfSpeech() {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.mic_disabled_color))
                editText.hint = "Commentaire"
            }

            // Ends the session by clearing the flag and resetting the icon and the hint. The
            // field's text is left as it is.
            override fun onError(error: Int) {
                listening = false
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.mic_disabled_color))
                editText.hint = "Commentaire"
            }

            override fun onResults(results: Bundle?) {
                val str = results!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                listening = false
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.mic_disabled_color))
                if (str != null) {
                    // Replaces the whole field with the first candidate, which SpeechRecognizer
                    // ranks as most likely. Nothing is appended to the earlier text.
                    editText.setText(str[0])
                }
            }

            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
        // The listener is set before startListening so that the first callbacks reach it.
        speechRecognizer.setRecognitionListener(speechRecognizerListener)
        speechRecognizer.startListening(speechRecognizerIntent)
    }

    // Runs the action when a touch is released over the end compound drawable
    private fun EditText.onDrawableEndClick(action: () -> Unit) {
        // Replaces any earlier touch listener on the field. Down and move events are passed
        // through, so the cursor and focus still work.
        this.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val editText = view as EditText
                // When the field itself is laid out right to left, the end drawable sits at the left
                // edge, so the touch must fall between that edge and compoundPaddingEnd.
                val rtl = editText.layoutDirection == View.LAYOUT_DIRECTION_RTL
                // Touches from this x to the end edge count as the icon, in the field's own
                // coordinates. Example: width 1000 with compoundPaddingEnd 120 means x must be at
                // least 880 (at most 120 right to left).
                val endRect = if (rtl) editText.compoundPaddingEnd else editText.width - editText.compoundPaddingEnd
                // Compares the raw x of the release against the edge computed above, so only a
                // release inside the icon's band runs the action.
                if (if (rtl) event.x <= endRect else event.x >= endRect) {
                    action()
                    // Consuming the release stops the EditText from also handling it as a normal
                    // tap.
                    return@setOnTouchListener true
                }
            }
            // Other events, and releases outside the icon, return false so the EditText handles
            // them itself.
            return@setOnTouchListener false
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen and truncates the
     * result. For example, 16dp at density 2.0 is 32px, and 2dp at density 1.75 is 3.5, which is
     * cut to 3.
     */
    fun getDPSize(size: Float, context: Context): Int {
        val r: Resources = context.resources
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                size,
                r.displayMetrics
        ).toInt()
    }
}
