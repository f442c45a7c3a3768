/*
 * Runs one screen that switches between login and a two-step signup, and also offers password
 * recovery by emailed code or by security questions. Every field watcher and the terms checkbox
 * feed updateSubmitButtonState. handleSubmit reads isLoginMode and isSignupStep2 to choose between
 * step 1 checks and a form POST to the proxy with action login or signup. Requests run in scope on
 * the main dispatcher, with each blocking OkHttp call moved to the IO dispatcher, and scope is
 * cancelled in onDestroy. A reply with code 0 stores the token and user fields in shared
 * preferences and starts a fresh task, while a sessions_exceeded reply opens a device list where
 * one session can be removed. Several steps are handed to AppRepository together with this
 * activity, and the internal members are reachable from other code in the same module.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AuthActivity : AppCompatActivity() {
    /**
     * Built once when the activity is constructed. Every request here appends "?action=..." and
     * sometimes more query parameters to this path.
     */
    private val BASE_URL = SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php"

    /**
     * One shared OkHttp client. Every call in this class runs it through execute() inside
     * withContext(Dispatchers.IO), so the main thread never blocks.
     */
    internal val client = NetworkModule.client
    /**
     * Main dispatcher, so code after each withContext can touch views directly. SupervisorJob
     * keeps one failed launch from cancelling the others. onDestroy cancels this scope, and
     * results that arrive later are then not delivered to the UI.
     */
    internal val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main + kotlinx.coroutines.SupervisorJob())

    /**
     * Starts in login mode. onCreate never calls setMode, so the first visibility of each section
     * comes from the layout file alone.
     */
    private var isLoginMode = true

    private lateinit var tabLogin: TextView
    private lateinit var tabSignup: TextView
    private lateinit var nameLayout: View
    private lateinit var etName: TextView
    private lateinit var etEmail: TextView
    private lateinit var emailLayout: View
    internal lateinit var etPassword: TextView
    private lateinit var passwordLayout: View
    private lateinit var tvForgotPassword: TextView
    private lateinit var tvError: TextView
    private lateinit var btnSubmit: com.google.android.material.button.MaterialButton

    // Signup Confirm Password
    private lateinit var confirmLayout: View
    private lateinit var etConfirmPassword: TextView

    // Security Question Views (For Signup)
    private lateinit var securityLayout: View
    private lateinit var spinnerQ1: android.widget.Spinner
    private lateinit var spinnerQ2: android.widget.Spinner
    private lateinit var spinnerQ3: android.widget.Spinner
    private lateinit var etA1: TextView
    private lateinit var etA2: TextView
    private lateinit var etA3: TextView

    // Terms & Conditions
    private lateinit var termsLayout: View
    private lateinit var termsCheckbox: android.widget.CheckBox
    private lateinit var termsText: TextView

    // Tracks whether signup is currently on step 1 (basic) or step 2 (security Q)
    private var isSignupStep2 = false

    // Spinner selection listeners to prevent duplicate selection globally
    private lateinit var spinnerListener: android.widget.AdapterView.OnItemSelectedListener
    /**
     * All three adapters start empty. updateSpinnerAdapters fills them, and it is first called at
     * the end of onCreate's spinner setup.
     */
    private lateinit var adapter1: ArrayAdapter<String>
    private lateinit var adapter2: ArrayAdapter<String>
    private lateinit var adapter3: ArrayAdapter<String>

    /**
     * Index 0 is a placeholder that every filtered list keeps and that handleSubmit rejects. The
     * same literal is compared in several places, so changing the text here means changing each of
     * those comparisons.
     */
    private val securityQuestions = listOf(
        "Select a question",
        "What was the name of your first pet?",
        "What is your mother's maiden name?",
        "What city were you born in?",
        "What is the name of your childhood best friend?",
        "What was your first car make or model?",
        "What street did you grow up on?",
        "What is your favorite sports team?",
        "What is your favorite book?"
    )

    /**
     * The selections the adapters were last rebuilt for. The spinner listener compares the live
     * selections with these, and this stops the callbacks caused by a rebuild from starting
     * another rebuild.
     */
    private var currentSelection1 = "Select a question"
    private var currentSelection2 = "Select a question"
    private var currentSelection3 = "Select a question"

    /**
     * All view binding and listener wiring sits inside one try, so a failure while inflating or
     * binding shows a toast and does not end the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars, with a transparent status bar over it.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // isStatusBarContrastEnforced exists only from API 29 (Q), so older devices skip turning
        // off the system scrim.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        try {
            setContentView(R.layout.activity_auth)

            tabLogin = findViewById(R.id.tab_login)
            tabSignup = findViewById(R.id.tab_signup)
            nameLayout = findViewById(R.id.auth_name_layout)
            etName = findViewById(R.id.auth_name)
            etEmail = findViewById(R.id.auth_email)
            // The wrapper is taken as the field's direct parent rather than found by id. Hiding it
            // in step 2 therefore depends on the field staying directly inside its layout
            // container.
            emailLayout = etEmail.parent as View
            etPassword = findViewById(R.id.auth_password)
            passwordLayout = etPassword.parent as View
            tvForgotPassword = findViewById(R.id.auth_forgot_password)
            tvError = findViewById(R.id.auth_error)
            btnSubmit = findViewById(R.id.btn_auth)

            // Signup Confirm Password Views
            confirmLayout = findViewById(R.id.auth_confirm_password_layout)
            etConfirmPassword = findViewById(R.id.auth_confirm_password)

            // Security Q Views
            securityLayout = findViewById(R.id.auth_security_layout)
            spinnerQ1 = findViewById(R.id.auth_sec_q1)
            spinnerQ2 = findViewById(R.id.auth_sec_q2)
            spinnerQ3 = findViewById(R.id.auth_sec_q3)
            etA1 = findViewById(R.id.auth_sec_a1)
            etA2 = findViewById(R.id.auth_sec_a2)
            etA3 = findViewById(R.id.auth_sec_a3)

            // Terms & Conditions Views
            termsLayout = findViewById(R.id.auth_terms_layout)
            termsCheckbox = findViewById(R.id.auth_terms_checkbox)
            termsText = findViewById(R.id.auth_terms_text)

            // HTML for underlined terms text
            val termsHtml = "I agree to the <u><font color='#00BCD4'>Terms &amp; Conditions and Privacy Policy</font></u>"
            termsText.text = android.text.Html.fromHtml(termsHtml, android.text.Html.FROM_HTML_MODE_COMPACT)

            // Enable / Disable submit button based on inputs
            val textWatcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {
                    updateSubmitButtonState()
                }
            }
            etName.addTextChangedListener(textWatcher)
            etEmail.addTextChangedListener(textWatcher)
            etPassword.addTextChangedListener(textWatcher)
            etConfirmPassword.addTextChangedListener(textWatcher)
            // The checkbox feeds the same check, because signup step 1 needs it ticked before NEXT
            // is enabled.
            termsCheckbox.setOnCheckedChangeListener { _, _ -> updateSubmitButtonState() }

            // On click terms text, show the terms page in a bottom sheet
            termsText.setOnClickListener {
                // A new sheet and a new WebView are inflated on every tap, so nothing is kept
                // between openings.
                val dialogView = layoutInflater.inflate(R.layout.dialog_web, null)
                val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
                dialog.setContentView(dialogView)
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                val closeBtn = dialogView.findViewById<View>(R.id.btn_dialog_web_close)
                closeBtn.setOnClickListener { dialog.dismiss() }

                val webView = dialogView.findViewById<android.webkit.WebView>(R.id.dialog_webview)
                // A plain WebViewClient keeps the page and its links inside this view instead of
                // passing them to an outside browser.
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = android.webkit.WebViewClient()
                webView.loadUrl(SecurityUtils.getBaseUrl() + "/terms.php")
                dialog.show()
            }

            // The order matters. setupSpinners creates the adapters and spinnerListener that
            // updateSpinnerAdapters uses, and both are lateinit. On this first pass no spinner has
            // a selection yet, so each one gets the full question list.
            setupSpinners()
            updateSpinnerAdapters()

            // Any exception while switching tabs is swallowed with no message.
            tabLogin.setOnClickListener { try { setMode(true) } catch (_: Throwable) {} }
            tabSignup.setOnClickListener { try { setMode(false) } catch (_: Throwable) {} }
            tvForgotPassword.setOnClickListener { try { handleForgotPassword() } catch (e: Throwable) { android.widget.Toast.makeText(
                this,
                "Error: " + e.message,
                android.widget.Toast.LENGTH_LONG
            ).show() } }
            // handleSubmit catches its own errors. This outer catch only adds a toast for anything
            // that still escapes.
            btnSubmit.setOnClickListener {
                try { handleSubmit() } catch (e: Throwable) {
                    android.widget.Toast.makeText(this, "Crash: " + e.message, android.widget.Toast.LENGTH_LONG)
                        .show()
                }
            }

            // Skip / Continue as Guest button
            findViewById<View>(R.id.btn_skip_auth)?.setOnClickListener {
                // Guest entry writes nothing to preferences. finish() removes this screen so Back
                // does not return to it.
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        } catch (e: Throwable) {
            // A failure anywhere above only shows this toast. Any view or listener that the failed
            // step would have set up stays unset.
            android.widget.Toast.makeText(this, "Crash: " + e.message, android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Gives each spinner its own adapter over its own mutable list so the three can be filtered
     * separately. All three share one listener.
     */
    private fun setupSpinners() {
        adapter1 = ArrayAdapter(this, R.layout.item_spinner, mutableListOf<String>())
        adapter1.setDropDownViewResource(R.layout.item_spinner_dropdown)
        spinnerQ1.adapter = adapter1

        adapter2 = ArrayAdapter(this, R.layout.item_spinner, mutableListOf<String>())
        adapter2.setDropDownViewResource(R.layout.item_spinner_dropdown)
        spinnerQ2.adapter = adapter2

        adapter3 = ArrayAdapter(this, R.layout.item_spinner, mutableListOf<String>())
        adapter3.setDropDownViewResource(R.layout.item_spinner_dropdown)
        spinnerQ3.adapter = adapter3

        spinnerListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: android.widget.AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The listener ignores which spinner fired and re-reads all three selections,
                // because a choice in one changes the lists of the other two.
                val newQ1 = spinnerQ1.selectedItem?.toString() ?: "Select a question"
                val newQ2 = spinnerQ2.selectedItem?.toString() ?: "Select a question"
                val newQ3 = spinnerQ3.selectedItem?.toString() ?: "Select a question"

                // Rebuilds only when a selection really changed. For example, choosing "What city
                // were you born in?" in Q1 differs from the stored placeholder, so the rebuild
                // removes that question from the lists of Q2 and Q3.
                if (newQ1 != currentSelection1 || newQ2 != currentSelection2 || newQ3 != currentSelection3) {
                    updateSpinnerAdapters()
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        spinnerQ1.onItemSelectedListener = spinnerListener
        spinnerQ2.onItemSelectedListener = spinnerListener
        spinnerQ3.onItemSelectedListener = spinnerListener
    }

    /**
     * Reads the live selections, stores them as the new baseline, and refills each adapter with
     * the questions not taken by the other two spinners. It then restores each selection by its
     * text and reattaches the listeners.
     */
    private fun updateSpinnerAdapters() {
        val q1 = spinnerQ1.selectedItem?.toString() ?: "Select a question"
        val q2 = spinnerQ2.selectedItem?.toString() ?: "Select a question"
        val q3 = spinnerQ3.selectedItem?.toString() ?: "Select a question"

        currentSelection1 = q1
        currentSelection2 = q2
        currentSelection3 = q3

        // Create filtered lists such that Q1 cannot be Q2 or Q3, and vice versa
        val list1 = securityQuestions.filter { it == "Select a question" || it == q1 || (it != q2 && it != q3) }
        // Each list keeps the placeholder, its own spinner's current choice, and every question
        // the other two spinners have not taken. For example, with q1 = "What city were you born
        // in?", q2 = placeholder and q3 = "What is your favorite book?", list2 has 9 - 2 = 7
        // entries.
        val list2 = securityQuestions.filter { it == "Select a question" || it == q2 || (it != q1 && it != q3) }
        val list3 = securityQuestions.filter { it == "Select a question" || it == q3 || (it != q1 && it != q2) }

        // Listeners are detached so that clear(), addAll() and setSelection() do not call back
        // into this method while the lists are half rebuilt.
        spinnerQ1.onItemSelectedListener = null
        spinnerQ2.onItemSelectedListener = null
        spinnerQ3.onItemSelectedListener = null

        adapter1.clear()
        adapter1.addAll(list1)
        // The filter always keeps q1 in list1, so indexOf finds it. If the text is missing
        // altogether, -1 is clamped to 0, the placeholder.
        spinnerQ1.setSelection(maxOf(0, list1.indexOf(q1)))

        adapter2.clear()
        adapter2.addAll(list2)
        spinnerQ2.setSelection(maxOf(0, list2.indexOf(q2)))

        adapter3.clear()
        adapter3.addAll(list3)
        spinnerQ3.setSelection(maxOf(0, list3.indexOf(q3)))

        // Reattaching is put off to a later main-thread message. Any selection callback still
        // delivered finds currentSelection unchanged and does nothing.
        spinnerQ1.post {
            spinnerQ1.onItemSelectedListener = spinnerListener
            spinnerQ2.onItemSelectedListener = spinnerListener
            spinnerQ3.onItemSelectedListener = spinnerListener
        }
    }

    /**
     * Switches between login and signup step 1. It always resets isSignupStep2, so signup restarts
     * from the basic-details step.
     */
    private fun setMode(login: Boolean) {
        isLoginMode = login
        isSignupStep2 = false   // always reset to step 1 when switching modes
        nameLayout.visibility = if (login) View.GONE else View.VISIBLE
        confirmLayout.visibility = if (login) View.GONE else View.VISIBLE
        tvForgotPassword.visibility = if (login) View.VISIBLE else View.GONE
        // Hidden in both modes, and shown again only by proceedToSignupStep2.
        securityLayout.visibility = View.GONE // Hidden until the basic details are validated
        termsLayout.visibility = if (login) View.GONE else View.VISIBLE // Only on signup

        // Restore visibility in case signup step 2 had hidden these
        emailLayout.visibility = View.VISIBLE
        // proceedToSignupStep2 hides these two wrappers, so they must be shown again here or login
        // would have no email or password field.
        passwordLayout.visibility = View.VISIBLE

        // These labels match what resetButton produces for the same state.
        btnSubmit.text = if (login) "ENTER" else "NEXT"
        hideError()
        // Re-evaluated because the required fields differ between modes. Switching to signup with
        // only email and password filled disables the button.
        updateSubmitButtonState()

        if (login) {
            tabLogin.setBackgroundResource(R.drawable.bg_auth_tab_active)
            tabLogin.setTextColor(android.graphics.Color.WHITE)
            tabSignup.background = null
            tabSignup.setTextColor(android.graphics.Color.parseColor("#999999"))
        } else {
            tabSignup.setBackgroundResource(R.drawable.bg_auth_tab_active)
            tabSignup.setTextColor(android.graphics.Color.WHITE)
            tabLogin.background = null
            tabLogin.setTextColor(android.graphics.Color.parseColor("#999999"))
        }
    }

    /**
     * Has three paths: signup step 1 validates locally and hands off to AppRepository; signup step
     * 2 and login both build one POST; the reply leads to navigation, the device list, or an
     * error.
     */
    internal fun handleSubmit() {
        try {
            // SIGNUP STEP 1: Validate basic info and move to step 2 (security questions)
            if (!isLoginMode && !isSignupStep2) {
                val email = etEmail.text.toString().trim()
                val password = etPassword.text.toString().trim()
                val confirm = etConfirmPassword.text.toString().trim()
                val name = etName.text.toString().trim()
                // Values are trimmed, so a field holding only spaces counts as empty.
                if (email.isEmpty() || password.isEmpty() || name.isEmpty() || confirm.isEmpty()) {
                    showError("Please fill in all fields"); return
                }
                if (password != confirm) {
                    showError("Passwords do not match"); return
                }
                if (!termsCheckbox.isChecked) {
                    showError("You must agree to the Terms & Conditions and Privacy Policy."); return
                }


                // Step 1 valid – send OTP and show verification popup before showing security questions
                btnSubmit.isEnabled = false; btnSubmit.text = "PLEASE WAIT\u2026"
                // This method does not re-enable the button after launching. It is enabled again
                // only when resetButton, setMode or a field or checkbox change calls
                // updateSubmitButtonState.
                scope.launch {
                    AppRepository.submitSignupStep1(this@AuthActivity, email)
                }
                // Returning here keeps step 1 from falling through to the login or signup request
                // below.
                return
            }

            // SIGNUP STEP 2 (or LOGIN): Collect and validate all fields, then proceed
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()
            val name = etName.text.toString().trim()

            // Blank defaults. The login request adds none of these to the form.
            var secQ1 = ""; var secA1 = ""
            var secQ2 = ""; var secA2 = ""
            var secQ3 = ""; var secA3 = ""

            if (!isLoginMode) {
                secQ1 = spinnerQ1.selectedItem?.toString() ?: ""
                secQ2 = spinnerQ2.selectedItem?.toString() ?: ""
                secQ3 = spinnerQ3.selectedItem?.toString() ?: ""
                secA1 = etA1.text.toString().trim()
                secA2 = etA2.text.toString().trim()
                secA3 = etA3.text.toString().trim()

                // An empty string covers a spinner whose selectedItem is null.
                if (secQ1 == "Select a question" || secQ2 == "Select a question" || secQ3 == "Select a question" ||
                    secQ1.isEmpty() || secQ2.isEmpty() || secQ3.isEmpty()) {
                    showError("Please select 3 distinct security questions"); return
                }
                // The adapter filtering normally stops repeats; this is a second check. For
                // example, Q1 and Q3 both "What is your favorite book?" gives a distinct size of
                // 2, so the error is shown.
                if (listOf(secQ1, secQ2, secQ3).distinct().size < 3) {
                    showError("Questions must be different from each other"); return
                }
                if (secA1.isEmpty() || secA2.isEmpty() || secA3.isEmpty()) {
                    showError("Please answer all 3 security questions"); return
                }
            }

            // During step 2 these inputs are hidden, so this message refers to values entered in
            // step 1.
            if (email.isEmpty() || password.isEmpty()) {
                showError("Please check your email and password"); return
            }

            // The button is disabled before launching so a second tap cannot send a duplicate
            // request.
            btnSubmit.isEnabled = false
            btnSubmit.text = "PLEASE WAIT\u2026"
            hideError()

            scope.launch {
                try {
                    // The action is chosen from isLoginMode as it stands when the coroutine runs.
                    val endpointAction = if (isLoginMode) "login" else "signup"
                    // Form-encoded body. Login sends only email and password; signup adds name and
                    // the three question and answer pairs.
                    val formBody = okhttp3.FormBody.Builder()
                        .add("email", email)
                        .add("password", password)
                        .apply { if (!isLoginMode) {
                            add("name", name)
                            add("security_q1", secQ1)
                            add("security_a1", secA1)
                            add("security_q2", secQ2)
                            add("security_a2", secA2)
                            add("security_q3", secQ3)
                            add("security_a3", secA3)
                        }}
                        .build()
                    // The action travels in the query string and the credentials in the POST body.
                    val req  = okhttp3.Request.Builder().url("$BASE_URL?action=$endpointAction")
                        .header("User-Agent", "Android App").post(formBody).build()
                    // execute() blocks, so it runs on IO, and use() closes the response. A null
                    // body becomes "{}", which has no code field, so it falls through to the
                    // generic failure message.
                    val body = withContext(kotlinx.coroutines.Dispatchers.IO) {
                        client.newCall(req).execute().use { it.body?.string() ?: "{}" }
                    }
                    // A body that is not JSON throws here and ends in the catch below as a network
                    // error.
                    val json = org.json.JSONObject(body)

                    // Success requires code to be exactly 0. A missing code defaults to 1 and
                    // counts as failure.
                    if (json.optInt("code", 1) == 0) {
                        val userObj = json.optJSONObject("user")
                        val token = json.optString("token", "")

                        val userName = userObj?.optString("name")?.takeIf { it.isNotEmpty() } ?: when {
                            name.isNotBlank() -> name
                            else -> email.substringBefore("@")
                        }
                        
                        // Uses subscription_status, then status, then "inactive" when both are
                        // absent or empty.
                        val subscriptionStatus = userObj?.optString("subscription_status")?.takeIf { it.isNotEmpty() }
                            ?: userObj?.optString("status")?.takeIf { it.isNotEmpty() }
                            ?: "inactive"
                        
                        // apply() writes in the background, so startActivity below does not wait
                        // for the disk write.
                        val prefs = getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                        prefs.edit().apply {
                            putBoolean("is_logged_in", true)
                            putString("user_token", token)
                            putString("user_email", email)
                            putString("user_name", userName)
                            putString("subscription_status", subscriptionStatus)
                            apply()
                        }
                        // Pre-fetch app data in the background
                        val appCtx = applicationContext
                        // A separate scope that is not cancelled in onDestroy, so the prefetch
                        // keeps running after finish(). It is given applicationContext so it does
                        // not hold this activity.
                        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                            AppRepository.prefetchAppData(appCtx)
                        }
                        // The launching intent decides whether a successful sign-in goes to
                        // SubscriptionActivity or to MainActivity.
                        val redirectToPayment = intent.getBooleanExtra("redirect_to_payment", false)
                        if (redirectToPayment) {
                            startActivity(Intent(this@AuthActivity, SubscriptionActivity::class.java).apply {
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // Back from the next screen cannot return here.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            })
                        } else {
                            startActivity(Intent(this@AuthActivity, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            })
                        }
                        finish()
                    } else if (json.optBoolean("sessions_exceeded", false)) {
                        // User reached session limit, show Device Management
                        showDeviceManagementDialog(email, password)
                        // Makes the main button usable again underneath the device dialog.
                        resetButton()
                    } else {
                        // The server's own msg is shown as it is, with a generic text only when
                        // msg is absent.
                        val msg = json.optString("msg", "Authentication failed. Try again.")
                        showError(msg)
                        resetButton()
                    }
                } catch (e: Exception) {
                    // Network failures, JSON parse errors and anything else thrown in the block
                    // all show this same message.
                    showError("Network error. Check your connection.")
                    resetButton()
                }
            }
        } catch (e: Throwable) {
            // Catches failures that happen before the launch, such as reading the views.
            showError("Crash: " + e.message)
            e.printStackTrace()
        }
    }

    /**
     * Restores the label that fits the current mode and step, then re-runs the enable rules.
     */
    internal fun resetButton() {
        btnSubmit.text = if (isLoginMode) "ENTER" else {
            if (isSignupStep2) "CREATE ACCOUNT" else "NEXT"
        }
        updateSubmitButtonState()
    }

    /**
     * Decides whether the submit button is active from the current mode and step. It sets the
     * enabled flag and all three colours together, because the enabled and disabled looks are
     * applied by hand here.
     */
    private fun updateSubmitButtonState() {
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString().trim()
        var isEnabled = true

        // Login needs only a non-blank email and password.
        if (isLoginMode) {
            isEnabled = email.isNotEmpty() && password.isNotEmpty()
        } else {
            if (!isSignupStep2) {
                // Step 1 requires fields and terms checkbox
                val name = etName.text.toString().trim()
                val confirmPass = etConfirmPassword.text.toString().trim()
                isEnabled = email.isNotEmpty() && password.isNotEmpty() && name.isNotEmpty() && confirmPass.isNotEmpty() && termsCheckbox.isChecked
            } else {
                // Step 2 is always enabled (answers are validated on submit)
                isEnabled = true
            }
        }

        // Each branch sets the background tint, text colour and icon tint together, so the button
        // never shows a mix of both looks.
        btnSubmit.isEnabled = isEnabled
        if (isEnabled) {
            btnSubmit.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#00BCD4"))
            btnSubmit.setTextColor(android.graphics.Color.parseColor("#09090b"))
            btnSubmit.setIconTint(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#09090b")))
        } else {
            btnSubmit.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#333333"))
            btnSubmit.setTextColor(android.graphics.Color.parseColor("#888888"))
            btnSubmit.setIconTint(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#888888")))
        }
    }

    /**
     * Builds the dialog in code and shows it at once with a loading line. It then fetches the
     * active sessions and adds one row per session, each with a button that removes that session.
     */
    private fun showDeviceManagementDialog(email: String, pass: String) {
        val dialogView = android.widget.ScrollView(this)
        // The 64dp top padding is converted to pixels; at a density of 2.0 this gives 128 px.
        dialogView.setPadding(0, (64 * resources.displayMetrics.density).toInt(), 0, 0)
        dialogView.clipToPadding = false
        val layout = android.widget.LinearLayout(this)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        dialogView.addView(layout)

        val title = android.widget.TextView(this)
        title.text = "Manage Devices (Limit Reached)"
        title.textSize = 18f
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        title.setTextColor(resources.getColor(R.color.pica_text, null))
        title.setPadding(32, 16, 16, 16)
        layout.addView(title)

        val progress = android.widget.TextView(this)
        progress.text = "Loading active sessions..."
        progress.setPadding(48, 48, 48, 48)
        layout.addView(progress)

        // show() returns the dialog, which is kept so that each row's logout button can close it.
        val alertDialog = android.app.AlertDialog.Builder(this, R.style.Theme_RensaVan)
            .setView(dialogView)
            .setNegativeButton("Cancel", null)
            .show()

        scope.launch {
            try {
                val formBody = okhttp3.FormBody.Builder()
                    .add("email", email).add("password", pass).build()
                // Sends the same credentials as the failed login. origin_url is the app id from
                // SecurityUtils, URL-encoded for the query string.
                val req = okhttp3.Request.Builder().url("$BASE_URL?action=sessions_info&origin_url=${java.net.URLEncoder.encode(SecurityUtils.getAppId(this@AuthActivity), "UTF-8")}")
                    .header("User-Agent", "Android App").post(formBody).build()
                val body = withContext(Dispatchers.IO) { client.newCall(req).execute().use { it.body?.string() ?: "{}" } }
                val json = org.json.JSONObject(body)

                // Any code other than 0, including a missing one, takes the error branch below.
                if (json.optInt("code", 1) == 0) {
                    layout.removeView(progress)

                    // getJSONArray throws if sessions is missing, and that exception goes to the
                    // catch at the end.
                    val sessions = json.getJSONArray("sessions")
                    for (i in 0 until sessions.length()) {
                        val session = sessions.getJSONObject(i)

                        // Each row is its own ConstraintLayout. The children get generated ids
                        // because ConstraintSet links views by id.
                        val sessView = androidx.constraintlayout.widget.ConstraintLayout(this@AuthActivity)
                        val padding = (16 * resources.displayMetrics.density).toInt()
                        sessView.setPadding(padding, padding, padding, padding)

                        val tvName = android.widget.TextView(this@AuthActivity)
                        tvName.id = android.view.View.generateViewId()
                        tvName.text = session.optString("device_name", "Unknown Device")
                        tvName.setTextColor(android.graphics.Color.WHITE)
                        tvName.setTypeface(null, android.graphics.Typeface.BOLD)
                        
                        val tvLastActive = android.widget.TextView(this@AuthActivity)
                        tvLastActive.id = android.view.View.generateViewId()
                        tvLastActive.text = "Last active: " + session.optString("last_active", "Recently")
                        tvLastActive.setTextColor(android.graphics.Color.parseColor("#AAAAAA"))
                        tvLastActive.textSize = 12f

                        val btnLogout = com.google.android.material.button.MaterialButton(this@AuthActivity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
                        btnLogout.id = android.view.View.generateViewId()
                        btnLogout.text = "LOGOUT"
                        btnLogout.setTextColor(android.graphics.Color.parseColor("#FF4444"))
                        btnLogout.strokeColor = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#FF4444"))
                        // The handler captures this row's session object. A missing device_id is
                        // sent as an empty string.
                        btnLogout.setOnClickListener { logOutOfflineDevice(email, pass, session.optString("device_id"), alertDialog) }

                        sessView.addView(tvName)
                        sessView.addView(tvLastActive)
                        sessView.addView(btnLogout)

                        val divider = android.view.View(this@AuthActivity)
                        divider.id = android.view.View.generateViewId()
                        divider.setBackgroundColor(android.graphics.Color.parseColor("#1A1A1A"))

                        // Rows are added to the column before constraints are set, matching width
                        // and sized to their content.
                        layout.addView(sessView, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))
                        // The divider spans the full width and is 2 px tall.
                        layout.addView(divider, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 2)

                        // clone() copies the row's current children, so it has to run after the
                        // three addView calls above.
                        val set = androidx.constraintlayout.widget.ConstraintSet()
                        set.clone(sessView)
                        
                        set.connect(tvName.id, androidx.constraintlayout.widget.ConstraintSet.TOP, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.TOP)
                        set.connect(tvName.id, androidx.constraintlayout.widget.ConstraintSet.START, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.START)
                        // The name's end is tied to the button's start with a 16 px margin, so a
                        // long device name stops before the button.
                        set.connect(tvName.id, androidx.constraintlayout.widget.ConstraintSet.END, btnLogout.id, androidx.constraintlayout.widget.ConstraintSet.START, 16)

                        set.connect(tvLastActive.id, androidx.constraintlayout.widget.ConstraintSet.TOP, tvName.id, androidx.constraintlayout.widget.ConstraintSet.BOTTOM)
                        set.connect(tvLastActive.id, androidx.constraintlayout.widget.ConstraintSet.START, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.START)
                        set.connect(tvLastActive.id, androidx.constraintlayout.widget.ConstraintSet.BOTTOM, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.BOTTOM)
                        set.connect(tvLastActive.id, androidx.constraintlayout.widget.ConstraintSet.END, btnLogout.id, androidx.constraintlayout.widget.ConstraintSet.START, 16)

                        // The button is pinned to the end of the row and tied to both top and
                        // bottom, which centres it vertically.
                        set.connect(btnLogout.id, androidx.constraintlayout.widget.ConstraintSet.END, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.END)
                        set.connect(btnLogout.id, androidx.constraintlayout.widget.ConstraintSet.TOP, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.TOP)
                        set.connect(btnLogout.id, androidx.constraintlayout.widget.ConstraintSet.BOTTOM, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.BOTTOM)
                        
                        set.applyTo(sessView)
                    }
                } else {
                    // Removes the loading line and shows the server's message in its place.
                    layout.removeView(progress)
                    val errText = android.widget.TextView(this@AuthActivity)
                    errText.text = json.optString("msg", "Failed to load sessions.")
                    errText.setTextColor(android.graphics.Color.RED)
                    errText.setPadding(48, 24, 48, 24)
                    layout.addView(errText)
                }
            } catch(e: Exception) {
                // Only the loading line's text is changed. Rows already added stay in place.
                progress.text = "Error loading sessions."
            }
        }
    }


    /**
     * Asks the server to remove one session for these credentials. A reply with code 0 and a token
     * stores the login and leaves this screen. A reply with code 0 but no token only shows the
     * toast and leaves the dialog open.
     */
    internal fun logOutOfflineDevice(email: String, pass: String, deviceId: String, dialog: android.app.AlertDialog) {
        scope.launch {
            try {
                val formBody = okhttp3.FormBody.Builder()
                    .add("email", email).add("password", pass).add("remove_device_id", deviceId).build()
                val req = okhttp3.Request.Builder().url("$BASE_URL?action=remove_session&origin_url=${java.net.URLEncoder.encode(SecurityUtils.getAppId(this@AuthActivity), "UTF-8")}")
                    .header("User-Agent", "Android App").post(formBody).build()
                val body = withContext(Dispatchers.IO) { client.newCall(req).execute().use { it.body?.string() ?: "{}" } }
                val json = org.json.JSONObject(body)
                // A code other than 0 shows nothing.
                if (json.optInt("code", 1) == 0) {
                    android.widget.Toast.makeText(this@AuthActivity, json.optString("msg", "Removed"), android.widget.Toast.LENGTH_SHORT).show()
                    val token = json.optString("token", "")
                    if (token.isNotEmpty()) {
                        getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit().apply {
                            // Only the login flag, token and email are written here. user_name and
                            // subscription_status are left as they were, unlike the successful
                            // path in handleSubmit.
                            putBoolean("is_logged_in", true); putString("user_token", token); putString("user_email", email); apply()
                        }
                        dialog.dismiss()
                        val redirectToPayment = intent.getBooleanExtra("redirect_to_payment", false)
                        if (redirectToPayment) {
                            startActivity(Intent(this@AuthActivity, SubscriptionActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            })
                        } else {
                            startActivity(Intent(this@AuthActivity, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            })
                        }
                        finish()
                    }
                }
            } catch(_: Exception) {
                // Covers network and parse failures alike.
                android.widget.Toast.makeText(this@AuthActivity, "Error removing device.", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Needs an email in the main email field. It disables the submit button, then hands the email
     * and this activity to AppRepository.sendPasswordReset.
     */
    private fun handleForgotPassword() {
        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) { showError("Please enter your email to recover your password."); return }
        hideError()
        btnSubmit.isEnabled = false; btnSubmit.text = "PLEASE WAIT\u2026"

        scope.launch {
            AppRepository.sendPasswordReset(this@AuthActivity, email)
        }
    }

    /**
     * Closes the code dialog first, then asks AppRepository to load the security questions for
     * this email. In this class it is reached only from the fallback button in showOtpResetDialog.
     */
    private fun fetchSecurityQuestions(email: String, dialogToDismiss: com.google.android.material.bottomsheet.BottomSheetDialog) {
        dialogToDismiss.dismiss()
        btnSubmit.isEnabled = false; btnSubmit.text = "LOADING\ufffd"

        scope.launch {
            AppRepository.loadSecurityQuestions(this@AuthActivity, email)
        }
    }

    /**
     * Bottom sheet for resetting the password with an emailed code. It holds a resend countdown, a
     * code field watched by OtpTextWatcher, and a reset action that works only after the watcher
     * marks the code as verified.
     */
    internal fun showOtpResetDialog(email: String) {
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_email_otp, null)
        dialog.setContentView(view)
        (view.parent as View).setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // ADJUST_RESIZE lets the keyboard shrink the sheet instead of covering the fields.
        // STATE_EXPANDED together with skipCollapsed opens the sheet fully, and dragging it down
        // dismisses it with no half-open stop.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        val etOtp = view.findViewById<TextView>(R.id.et_dialog_otp)
        val tilOtp = view.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.til_otp)
        val tvTimer = view.findViewById<TextView>(R.id.tv_resend_timer)
        val layoutNewPass = view.findViewById<View>(R.id.layout_new_password)
        val btnFallback = view.findViewById<View>(R.id.btn_fallback_security)
        val etNewPass = view.findViewById<TextView>(R.id.et_dialog_new_pass_otp)
        val btnCancel = view.findViewById<View>(R.id.btn_dialog_cancel_otp)
        val btnReset = view.findViewById<TextView>(R.id.btn_dialog_reset_otp)

        // Flag to check if OTP is correct to show password field (shared with the OTP watcher)
        val isOtpVerified = Ref.BooleanRef()

        // Countdown Timer Logic
        val timer = Ref.ObjectRef<android.os.CountDownTimer?>()
        // Cancels any earlier countdown before starting a new one, so each dialog has at most one
        // timer. The holder lets the click handlers, the dismiss listener and the repository call
        // share it.
        val startTimer: () -> Unit = {
            tvTimer.isClickable = false
            tvTimer.setTextColor(android.graphics.Color.parseColor("#94A3B8"))
            timer.element?.cancel()
            timer.element = OtpResendTimer(tvTimer).start()
        }

        // The countdown starts as soon as the dialog opens, so resend is not offered at once.
        startTimer()

        tvTimer.setOnClickListener {
            // Registering this listener marks the view clickable again. During the first
            // countdown, this text comparison is what ignores taps.
            if (tvTimer.text == "Resend OTP") {
                startTimer()
                scope.launch {
                    AppRepository.sendResetOtp(this@AuthActivity, email, tilOtp)
                }
            }
        }

        // Escape Hatch to fallback
        btnFallback.setOnClickListener {
            // The countdown is stopped before this dialog is replaced by the security-question
            // flow.
            timer.element?.cancel()
            fetchSecurityQuestions(email, dialog)
        }

        // Listen for OTP digit typing
        etOtp.addTextChangedListener(OtpTextWatcher(isOtpVerified, etOtp, this, tilOtp, email, tvTimer, layoutNewPass))

        btnCancel.setOnClickListener { timer.element?.cancel(); dialog.dismiss() }

        btnReset.setOnClickListener {
            // Taps do nothing until OtpTextWatcher sets the shared flag.
            if (!isOtpVerified.element) return@setOnClickListener
            val newPass = etNewPass.text.toString().trim()
            // Six characters is the local minimum; for example, "abc12" is refused and nothing is
            // sent.
            if (newPass.length < 6) {
                android.widget.Toast.makeText(this, "Password must be at least 6 characters.", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            btnReset.isEnabled = false
            btnReset.text = "Wait..."
            scope.launch {
                // Passes the code field, the button, the timer holder and the dialog to
                // AppRepository along with the new password.
                AppRepository.resetPasswordWithOtp(this@AuthActivity, email, etOtp, newPass, btnReset, timer, dialog)
            }
        }

        // Every way of closing the sheet, including a drag or Back, stops the countdown here.
        dialog.setOnDismissListener { timer.element?.cancel() }
        dialog.show()
    }

    /**
     * Shows the three questions given and checks locally that all three answers are filled and the
     * new password has at least 6 characters before handing off to AppRepository.
     */
    internal fun showResetPasswordDialog(email: String, q1: String, q2: String, q3: String) {
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_reset_password, null)
        dialog.setContentView(view)
        (view.parent as View).setBackgroundColor(android.graphics.Color.TRANSPARENT)
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        val tvQ1 = view.findViewById<TextView>(R.id.tv_dialog_q1)
        val tvQ2 = view.findViewById<TextView>(R.id.tv_dialog_q2)
        val tvQ3 = view.findViewById<TextView>(R.id.tv_dialog_q3)
        val etA1 = view.findViewById<TextView>(R.id.et_dialog_a1)
        val etA2 = view.findViewById<TextView>(R.id.et_dialog_a2)
        val etA3 = view.findViewById<TextView>(R.id.et_dialog_a3)
        val etNewPass = view.findViewById<TextView>(R.id.et_dialog_new_pass)
        val btnCancel = view.findViewById<View>(R.id.btn_dialog_cancel)
        val btnReset = view.findViewById<TextView>(R.id.btn_dialog_reset)

        tvQ1.text = q1; tvQ2.text = q2; tvQ3.text = q3

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnReset.setOnClickListener {
            val a1 = etA1.text.toString().trim()
            val a2 = etA2.text.toString().trim()
            val a3 = etA3.text.toString().trim()
            val newPass = etNewPass.text.toString().trim()

            // All four conditions must hold. A blank answer or a 5-character password only shows
            // the toast.
            if (a1.isNotEmpty() && a2.isNotEmpty() && a3.isNotEmpty() && newPass.length >= 6) {
                btnReset.isEnabled = false
                btnReset.text = "Wait..."

                scope.launch {
                    AppRepository.resetPasswordWithAnswers(this@AuthActivity, email, a1, a2, a3, newPass, btnReset, dialog)
                }
            } else {
                android.widget.Toast.makeText(this, "Please answer all questions and enter a 6+ char password.", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        dialog.show()
    }

    /**
     * Transitions the UI to signup step 2 (security question spinners).
     */
    internal fun proceedToSignupStep2() {
        // Hides every step 1 input but does not clear it. handleSubmit later reads email, password
        // and name from these hidden fields.
        isSignupStep2 = true
        nameLayout.visibility = View.GONE
        emailLayout.visibility = View.GONE
        passwordLayout.visibility = View.GONE
        confirmLayout.visibility = View.GONE
        termsLayout.visibility = View.GONE
        securityLayout.visibility = View.VISIBLE
        // This label matches what resetButton gives while isSignupStep2 is true.
        btnSubmit.text = "CREATE ACCOUNT"
        hideError()
    }

    /**
     * Shows the OTP verification popup for registration step 1.
     */
    internal fun showOtpRegisterDialog(email: String) {
        // Bottom sheet for the signup code. Checking the code is left to OtpRegisterTextWatcher,
        // which receives the shared flag, the timer holder and the dialog; unlike the reset sheet,
        // this one has no submit button.
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_register_otp, null)
        dialog.setContentView(view)
        (view.parent as View).setBackgroundColor(android.graphics.Color.TRANSPARENT)
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        val etOtp = view.findViewById<TextView>(R.id.et_register_otp)
        val tilOtp = view.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.til_register_otp)
        val tvTimer = view.findViewById<TextView>(R.id.tv_register_resend_timer)
        val btnCancel = view.findViewById<View>(R.id.btn_dialog_register_cancel)

        val isOtpVerified = Ref.BooleanRef()

        // Setup Resend countdown
        val resendTimer = Ref.ObjectRef<android.os.CountDownTimer?>()
        val startResendTimer: () -> Unit = {
            tvTimer.isClickable = false
            tvTimer.setTextColor(android.graphics.Color.parseColor("#94A3B8"))
            resendTimer.element?.cancel()
            resendTimer.element = OtpResendTimer(tvTimer).start()
        }
        // Starts the resend countdown when the sheet opens.
        startResendTimer()

        tvTimer.setOnClickListener {
            // As in the reset dialog, only the exact "Resend OTP" label starts a new countdown and
            // asks AppRepository to send another code.
            if (tvTimer.text == "Resend OTP") {
                startResendTimer()
                scope.launch {
                    AppRepository.sendRegisterOtp(this@AuthActivity, email, tilOtp)
                }
            }
        }

        // Listen for the typed OTP code
        etOtp.addTextChangedListener(OtpRegisterTextWatcher(isOtpVerified, etOtp, this, tilOtp, email, resendTimer, dialog))

        btnCancel.setOnClickListener {
            resendTimer.element?.cancel()
            dialog.dismiss()
        }

        // Stops the countdown however the sheet is closed.
        dialog.setOnDismissListener { resendTimer.element?.cancel() }
        dialog.show()
    }

    /**
     * Shows the message in the screen's single error line, replacing any earlier one.
     */
    internal fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * GONE rather than INVISIBLE, so the empty error line takes no space.
     */
    private fun hideError() {
        tvError.visibility = View.GONE
    }

    /**
     * Cancels the coroutines launched in scope. The separate prefetch scope started after a
     * successful sign-in is not affected.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
