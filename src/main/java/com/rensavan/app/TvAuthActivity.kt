/*
 * Runs a TV login screen where email and password are typed on an on-screen key grid built in
 * code, not through a system keyboard. The typed text lives in emailText and passwordText and is
 * mirrored into two TextViews. activeField decides which of the two gets each key, and
 * updateFieldStyling highlights it. buildKeyboard rebuilds the whole grid whenever caps or symbol
 * mode changes, and handleKeyPress sends each key to text editing, field switching, mode switching
 * or performLogin. performLogin posts the credentials as a form on a coroutine, stores the
 * returned token in shared preferences and opens the profile picker in a fresh task.
 */
package com.rensavan.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class TvAuthActivity : FragmentActivity() {

    private lateinit var tvEmailDisplay: TextView
    private lateinit var tvPasswordDisplay: TextView
    private lateinit var keyboardGrid: LinearLayout

    /**
     * Compared by reference with tvEmailDisplay everywhere, so any other value, including null, is
     * treated as the password field.
     */
    private var activeField: TextView? = null
    private var emailText = ""
    /**
     * This string is the source of truth for the password, because the view usually holds only an
     * asterisk mask.
     */
    private var passwordText = ""
    private var isPasswordVisible = false
    private var isCapsMode = false
    private var isSymbolMode = false
    /**
     * Coroutines start on the main thread so Toasts and startActivity can be called directly, and
     * network work is moved to Dispatchers.IO explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val client: OkHttpClient = NetworkModule.client

    /**
     * The multi-character labels in the last rows are commands that handleKeyPress matches by
     * exact text, except ".com", which is inserted as text.
     */
    private val keyRows = listOf(
        listOf("a", "b", "c", "d", "e", "f", "g"),
        listOf("h", "i", "j", "k", "l", "m", "n"),
        listOf("o", "p", "q", "r", "s", "t", "u"),
        listOf("v", "w", "x", "y", "z", "0", "1"),
        listOf("2", "3", "4", "5", "6", "7", "8"),
        listOf("9", "@", ".", ".com", "DEL"),
        listOf("PREV", "NEXT", "CAPS", "SYM")
    )

    /**
     * This layout has no DEL or CAPS key, and "ABC" switches back to the letter layout.
     */
    private val symbolRows = listOf(
        listOf("!", "#", "$", "%", "&", "'", "("),
        listOf(")", "*", "+", ",", "-", ".", "/"),
        listOf(":", ";", "<", "=", ">", "?", "@"),
        listOf("[", "\\", "]", "^", "_", "`", "{"),
        listOf("|", "}", "~", "\"", "0", "1", "2"),
        listOf("3", "4", "5", "6", "7", "8", "9"),
        listOf("PREV", "NEXT", "ABC")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_auth)

        tvEmailDisplay = findViewById(R.id.tv_email_display)
        tvPasswordDisplay = findViewById(R.id.tv_password_display)
        keyboardGrid = findViewById(R.id.keyboard_grid)

        val btnLogin = findViewById<Button>(R.id.btn_login)
        val btnShowPassword = findViewById<Button>(R.id.btn_show_password)
        val btnCancel = findViewById<Button>(R.id.btn_cancel)

        // The email field starts as the target for typed keys.
        activeField = tvEmailDisplay
        updateFieldStyling()

        // Click listeners for field highlighting
        tvEmailDisplay.setOnClickListener {
            activeField = tvEmailDisplay
            updateFieldStyling()
        }
        // A focused field gets the cyan tint and black text. On focus loss, updateFieldStyling
        // reapplies the glow to whichever field is still active, so an active field keeps its
        // highlight.
        tvEmailDisplay.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tvEmailDisplay.backgroundTintList = ContextCompat.getColorStateList(this, R.color.pica_cyan)
                tvEmailDisplay.setTextColor(Color.BLACK)
            } else {
                tvEmailDisplay.setTextColor(Color.WHITE)
                updateFieldStyling() // restore active field highlight
            }
        }

        tvPasswordDisplay.setOnClickListener {
            activeField = tvPasswordDisplay
            updateFieldStyling()
        }
        tvPasswordDisplay.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tvPasswordDisplay.backgroundTintList = ContextCompat.getColorStateList(this, R.color.pica_cyan)
                tvPasswordDisplay.setTextColor(Color.BLACK)
            } else {
                tvPasswordDisplay.setTextColor(Color.WHITE)
                updateFieldStyling() // restore active field highlight
            }
        }

        buildKeyboard()

        // The password is redrawn from passwordText, not from the view, because the view may hold
        // only asterisks.
        btnShowPassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            btnShowPassword.text = if (isPasswordVisible) "HIDE PASSWORD" else "SHOW PASSWORD"
            // re-render the password field in its new visibility
            tvPasswordDisplay.text = if (isPasswordVisible) passwordText else "*".repeat(passwordText.length)
        }

        btnCancel.setOnClickListener {
            finish()
        }

        btnLogin.setOnClickListener {
            performLogin()
        }
    }

    /**
     * Every existing view is removed first, so repeated calls replace the grid instead of
     * appending to it. dpToPx truncates, e.g. 48dp at density 1.5 gives 72px.
     */
    private fun buildKeyboard() {
        keyboardGrid.removeAllViews()
        
        fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
        
        val keyMarginPx = dpToPx(4)
        val buttonHeightPx = dpToPx(48)
        val wideKeyWidthPx = dpToPx(80)

        val dataRows = if (isSymbolMode) symbolRows else keyRows
        var modeToggleButton: Button? = null

        for (row in dataRows) {
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            for (key in row) {
                // Caps changes only single letters in the letter layout, so "DEL", digits and
                // symbols keep their labels.
                val displayLabel = if (!isSymbolMode && isCapsMode && key.length == 1 && key[0].isLetter()) {
                    key.uppercase()
                } else {
                    key
                }

                val button = Button(this).apply {
                    text = displayLabel
                    isAllCaps = false
                    textSize = 16f
                    setTextColor(Color.WHITE)
                    background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_panel_card)
                    
                    setOnFocusChangeListener { _, hasFocus ->
                        backgroundTintList = if (hasFocus) {
                            ContextCompat.getColorStateList(context, R.color.pica_cyan)
                        } else {
                            null
                        }
                        setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
                    }

                    setOnClickListener {
                        // The shown label is passed, not the raw key, so with caps on the "a" key
                        // inserts "A".
                        handleKeyPress(displayLabel)
                    }
                }

                // The toggle button (SYM for letters, ABC for symbols) takes focus after each
                // rebuild, so a D-pad user lands on it, also after CAPS.
                if (isSymbolMode && key == "ABC") {
                    modeToggleButton = button
                }
                if (!isSymbolMode && key == "SYM") {
                    modeToggleButton = button
                }

                // Check if it's a wide key
                val isWide = key in listOf(".com", "DEL", "PREV", "NEXT", "SYM", "ABC", "CAPS")
                // Wide keys are 80dp by 48dp, other keys are 48dp squares, and each key has a 4dp
                // margin on every side.
                val params = LinearLayout.LayoutParams(
                    if (isWide) wideKeyWidthPx else buttonHeightPx,
                    buttonHeightPx
                ).apply {
                    setMargins(keyMarginPx, keyMarginPx, keyMarginPx, keyMarginPx)
                }

                rowLayout.addView(button, params)
            }
            keyboardGrid.addView(rowLayout)
        }

        // Set input focus
        modeToggleButton?.requestFocus()
    }

    private fun handleKeyPress(key: String) {
        // The text is read from the backing string, not the view, so masked password text is
        // edited correctly.
        val currentText = if (activeField == tvEmailDisplay) emailText else passwordText

        when (key) {
            "DEL" -> {
                // DEL on an empty field does nothing. Otherwise it drops the last character, e.g.
                // "ab" becomes "a".
                if (currentText.isNotEmpty()) {
                    updateActiveText(currentText.substring(0, currentText.length - 1))
                }
            }
            "NEXT" -> {
                // NEXT on the email field moves to the password field. On the password field it
                // submits, so NEXT doubles as the submit key.
                if (activeField == tvEmailDisplay) {
                    activeField = tvPasswordDisplay
                    updateFieldStyling()
                } else {
                    performLogin()
                }
            }
            "PREV" -> {
                // PREV always returns to the email field, even when that field is already active.
                activeField = tvEmailDisplay
                updateFieldStyling()
            }
            "CAPS" -> {
                // The grid is rebuilt so the letter labels, and so the inserted characters, switch
                // case.
                isCapsMode = !isCapsMode
                buildKeyboard()
            }
            "SYM" -> {
                isSymbolMode = true
                buildKeyboard()
            }
            "ABC" -> {
                isSymbolMode = false
                buildKeyboard()
            }
            else -> {
                updateActiveText(currentText + key)
            }
        }
    }

    /**
     * The email is shown in clear text. The password shows one asterisk per character unless
     * visibility is on, e.g. "abc" becomes "***".
     */
    private fun updateActiveText(newText: String) {
        if (activeField == tvEmailDisplay) {
            emailText = newText
            tvEmailDisplay.text = emailText
        } else {
            passwordText = newText
            if (isPasswordVisible) {
                tvPasswordDisplay.text = passwordText
            } else {
                tvPasswordDisplay.text = "*".repeat(passwordText.length)
            }
        }
    }

    /**
     * Only the background tint changes here. Text colour is left to the focus listeners.
     */
    private fun updateFieldStyling() {
        if (activeField == tvEmailDisplay) {
            tvEmailDisplay.backgroundTintList = ContextCompat.getColorStateList(this, R.color.pica_cyan_glow)
            tvPasswordDisplay.backgroundTintList = null
        } else {
            tvPasswordDisplay.backgroundTintList = ContextCompat.getColorStateList(this, R.color.pica_cyan_glow)
            tvEmailDisplay.backgroundTintList = null
        }
    }

    private fun performLogin() {
        // Empty fields stop the login before any request is built.
        if (emailText.isEmpty() || passwordText.isEmpty()) {
            Toast.makeText(this, "Please enter email and password", Toast.LENGTH_SHORT).show()
            return
        }

        // The field values are read when the form is built inside this coroutine, after the empty
        // check has passed.
        scope.launch {
            try {
                val formBody = FormBody.Builder()
                    .add("email", emailText)
                    .add("password", passwordText)
                    .build()

                val request = Request.Builder()
                    .url("${SecurityUtils.getBaseUrl()}/api/auth.php?action=login")
                    .post(formBody)
                    .build()

                // execute() blocks, so it runs on the IO dispatcher to keep the main thread free.
                val response = withContext(Dispatchers.IO) {
                    client.newCall(request).execute()
                }

                if (response.isSuccessful) {
                    // A missing body becomes "", which JSONObject rejects with an exception, and
                    // the catch below then shows "Network Error".
                    val bodyStr = withContext(Dispatchers.IO) { response.body?.string() ?: "" }
                    val json = JSONObject(bodyStr)
                    
                    // Either flag counts as success. A missing "code" defaults to 1, so only an
                    // explicit 0 passes that test. A missing token is stored as an empty string.
                    if (json.optBoolean("success", false) || json.optInt("code", 1) == 0) {
                        val token = json.optString("token", "")
                        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
                        prefs.edit()
                            .putString("user_token", token)
                            .putString("user_email", emailText)
                            .putBoolean("is_logged_in", true)
                            .apply()

                        // Sync user profile in the background
                        scope.launch {
                            // The sync runs in its own coroutine, so navigation does not wait for
                            // it to finish.
                            UserProfileManager.syncProfile(this@TvAuthActivity)
                        }

                        Toast.makeText(this@TvAuthActivity, "Login Successful!", Toast.LENGTH_SHORT).show()
                        
                        // Launch profile picker as a fresh task
                        val intent = Intent(this@TvAuthActivity, TvProfilePickerActivity::class.java).apply {
                            // NEW_TASK with CLEAR_TASK removes the existing task, so Back from the
                            // picker does not return to this screen.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                        startActivity(intent)
                        finish()
                    } else {
                        val msg = json.optString("message", "Login Failed")
                        Toast.makeText(this@TvAuthActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A non-success HTTP status shows a generic message without reading the body.
                    response.close()
                    Toast.makeText(this@TvAuthActivity, "Login Failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception in the block, whether an IO failure or a JSON parse error, ends
                // with the same "Network Error" toast.
                Toast.makeText(this@TvAuthActivity, "Network Error", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
