/*
 * Shows the account screen for the stored session: onViewCreated paints the header and stats from
 * values cached in SharedPreferences, then loadLiveData fetches the profile on an IO coroutine
 * and, on success, rewrites both that cache and the views on the main thread, rebuilding the
 * device list as well. The transactions and referral arrays from that same response are kept in
 * two fields that the payment-history and referral dialogs read when opened. Until a fetch
 * succeeds, those dialogs show their empty-state text. The other rows open activities or dialogs,
 * and the password and feedback dialogs post forms and report the result in toasts. Logging out
 * clears the stored session keys before AuthActivity is started on a fresh task.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class ProfileFragment : Fragment() {
    
    /**
     * Shared HTTP client used for the profile, logout and password requests; the feedback request
     * instead goes through HttpClientProvider.getClient().
     */
    private val client = NetworkModule.client
    /**
     * Holds the "transactions" array from the last successful profile fetch. It is assigned on the
     * IO thread and read on the main thread by showTransactionsDialog, and stays null for guests
     * and after failed fetches.
     */
    private var transactionsData: JSONArray? = null
    /**
     * Holds the "referrals_list" array from the last successful profile fetch, read by
     * showReferralsDialog; it is null until then.
     */
    private var referralsData: JSONArray? = null

    /**
     * Inflates without attaching to the container; all wiring of views and listeners happens in
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Paints cached values first so the screen is filled while the network call runs, then starts
     * loadLiveData and attaches every click and toggle handler.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvName = view.findViewById<TextView>(R.id.tv_username)
        val tvEmail = view.findViewById<TextView>(R.id.tv_email)
        val tvAvatar = view.findViewById<TextView>(R.id.tv_avatar)
        val statusCard = view.findViewById<TextView>(R.id.tv_sub_status)
        val tvValMember = view.findViewById<TextView>(R.id.tv_val_member)
        val tvValExpire = view.findViewById<TextView>(R.id.tv_val_expire)
        val tvValCredits = view.findViewById<TextView>(R.id.tv_val_credits)
        val tvValReferrals = view.findViewById<TextView>(R.id.tv_val_referrals)
        val llDevicesContainer = view.findViewById<LinearLayout>(R.id.ll_devices_container)

        // If the fragment has no context, it returns here before any listener is attached, so the
        // inflated views stay inert.
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val email = prefs.getString("user_email", "") ?: ""
        val token = prefs.getString("user_token", "") ?: ""

        // An empty token is treated as a guest: the header reads Guest with inactive status and
        // every stat shows "--". loadLiveData also returns at once for an empty token, so this
        // state stays.
        if (token.isEmpty()) {
            updateHeaderUI(tvName, tvEmail, tvAvatar, statusCard, "Guest", "Not logged in", "inactive")
            tvValCredits.text = "--"
            tvValReferrals.text = "--"
            tvValExpire.text = "--"
            tvValMember.text = "--"
        } else {
            val name = prefs.getString("user_name", "User") ?: "User"
            val status = prefs.getString("subscription_status", "inactive") ?: "inactive"
            updateHeaderUI(tvName, tvEmail, tvAvatar, statusCard, name, email, status)

            // These keys are written by loadLiveData after a successful fetch. Credits and
            // referrals fall back to 0 rather than "--", so a fresh login before the first fetch
            // shows "0" for both.
            tvValMember.text = prefs.getString("cached_member", "--") ?: "--"
            tvValExpire.text = prefs.getString("cached_expiry", "--") ?: "--"
            val cachedCredits = prefs.getInt("cached_credits", 0)
            tvValCredits.text = cachedCredits.toString()
            val cachedReferrals = prefs.getInt("cached_referrals", 0)
            tvValReferrals.text = cachedReferrals.toString()
        }

        // The views are locals of this method, so they are handed over explicitly for the
        // coroutine to fill once the response arrives.
        loadLiveData(token, email, prefs, tvValMember, tvValExpire, tvValCredits, tvValReferrals, llDevicesContainer, tvName, tvEmail, tvAvatar, statusCard)

        // Switching to downloads goes through the host activity: it tags the activity intent with
        // OPEN_TAB and simulates a tap on its navigation button. If that button is absent from the
        // activity layout, only the extra is set.
        view.findViewById<View>(R.id.row_downloads)?.setOnClickListener {
            val act = requireActivity()
            act.intent.putExtra("OPEN_TAB", "downloads")
            act.findViewById<View>(R.id.nav_btn_downloads)?.performClick()
        }

        view.findViewById<View>(R.id.row_feedback)?.setOnClickListener {
            showFeedbackDialog()
        }

        // Opens the terms page in WebActivity, built from the configured base URL plus a fixed
        // path, with the dialog title passed as an extra.
        view.findViewById<View>(R.id.row_terms)?.setOnClickListener {
            val intent = Intent(requireContext(), WebActivity::class.java).apply {
                putExtra("url", SecurityUtils.getBaseUrl() + "/terms.php")
                putExtra("title", "Terms & Conditions")
            }
            startActivity(intent)
        }

        view.findViewById<View>(R.id.row_referrals)?.setOnClickListener {
            showReferralsDialog()
        }

        view.findViewById<View>(R.id.row_payment_history)?.setOnClickListener {
            showTransactionsDialog()
        }

        view.findViewById<View>(R.id.row_change_password)?.setOnClickListener {
            showChangePasswordDialog()
        }

        // isApplyingAdultToggle is set around programmatic isChecked changes so the listener
        // ignores them. The initial isChecked from prefs is applied before the listener is
        // attached, so it does not fire.
        val switchAdult = view.findViewById<SwitchCompat>(R.id.switch_adult_content)
        var isApplyingAdultToggle = false
        switchAdult.isChecked = prefs.getBoolean("pref_allow_adult", false)
        switchAdult.setOnCheckedChangeListener { _, isChecked ->
            if (isApplyingAdultToggle) return@setOnCheckedChangeListener
            // Turning the switch on is reverted to off at once, and only the confirm button of the
            // 18+ dialog stores true and re-checks it. Cancelling or dismissing leaves both the
            // switch and the stored pref off. Turning it off saves false directly, with no dialog.
            if (isChecked) {
                // ADULT CONTENT ENABLED -> SHOW 18+ DIALOG
                isApplyingAdultToggle = true
                switchAdult.isChecked = false
                isApplyingAdultToggle = false
                
                val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_18_verification, null)
                val dialog = AlertDialog.Builder(requireContext())
                    .setView(dialogView)
                    .create()
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                
                dialogView.findViewById<View>(R.id.btn_confirm_18).setOnClickListener {
                    // The pref is written before the switch is re-checked, and the guard flag
                    // keeps that re-check from opening the dialog again.
                    prefs.edit().putBoolean("pref_allow_adult", true).apply()
                    isApplyingAdultToggle = true
                    switchAdult.isChecked = true
                    isApplyingAdultToggle = false
                    dialog.dismiss()
                }
                
                dialogView.findViewById<View>(R.id.btn_cancel_18).setOnClickListener {
                    dialog.dismiss()
                }
                
                dialog.show()
            } else {
                // ADULT CONTENT DISABLED -> SAVE DIRECTLY
                prefs.edit().putBoolean("pref_allow_adult", false).apply()
            }
        }

        view.findViewById<View>(R.id.row_my_list)?.setOnClickListener {
            // The token is read when the row is tapped, not captured at view creation, so it
            // reflects the current prefs. An empty token is sent as an empty query value.
            val token = prefs.getString("user_token", "") ?: ""
            val intent = Intent(requireContext(), SeeAllActivity::class.java).apply {
                putExtra("category_title", "My List")
                putExtra("category_url", SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php?action=get_my_list&token=$token")
            }
            startActivity(intent)
        }

        view.findViewById<View>(R.id.row_watch_history)?.setOnClickListener {
            startActivity(Intent(requireContext(), WatchHistoryActivity::class.java))
        }

        view.findViewById<View>(R.id.btn_make_payment_main)?.setOnClickListener {
            // The token is read at tap time and handed to SubscriptionActivity as an extra.
            val token = prefs.getString("user_token", "") ?: ""
            val intent = Intent(requireContext(), SubscriptionActivity::class.java).apply {
                putExtra("user_token", token)
            }
            startActivity(intent)
        }

        // Read once at view creation, so the button label and handler stay fixed until the view is
        // recreated, even if prefs change meanwhile.
        val sessionToken = prefs.getString("user_token", "") ?: ""
        val btnLogoutMain = view.findViewById<TextView>(R.id.btn_logout_main)
        if (sessionToken.isEmpty()) {
            btnLogoutMain?.text = "LOG IN"
            btnLogoutMain?.setOnClickListener {
                startActivity(Intent(requireContext(), AuthActivity::class.java))
            }
        } else {
            btnLogoutMain?.text = "LOG OUT"
            btnLogoutMain?.setOnClickListener {
                // Falls back from context to activity; if both are null, the tap does nothing.
                val ctx = context ?: activity ?: return@setOnClickListener
                val token = prefs.getString("user_token", "") ?: ""
                // Sets is_logged_in to false and removes the session token, identity, status and
                // all cached_* keys; pref_allow_adult is kept. apply() writes asynchronously, so
                // the activity start below does not wait for disk.
                prefs.edit().putBoolean("is_logged_in", false).remove("user_token").remove("user_email").remove("user_name").remove("subscription_status").remove("cached_credits").remove("cached_referrals").remove("cached_expiry").remove("cached_member").apply()
                // The token was read before removal so the server-side logout can still send it.
                // The call is fire-and-forget: its response is ignored, exceptions are swallowed,
                // and navigation proceeds without waiting.
                if (token.isNotEmpty()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val request = okhttp3.Request.Builder().url(SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php?action=logout_this_device&token=$token").build()
                            client.newCall(request).execute()
                        } catch (e: Exception) {}
                    }
                }
                val intent = Intent(ctx, AuthActivity::class.java)
                // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from
                // AuthActivity cannot return to this logged-out screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }
    }

    /**
     * Shared by the cached, guest and live paths. The avatar is the first character uppercased,
     * e.g. "maria" gives "M"; an empty name leaves the avatar text as it was. Only the exact
     * string "active" gets the premium label and gold colour, so "Active" shows Not Subscribed.
     */
    private fun updateHeaderUI(tvName: TextView, tvEmail: TextView, tvAvatar: TextView, statusCard: TextView, name: String, email: String, status: String) {
        tvName.text = name
        tvEmail.text = email
        if (name.isNotEmpty()) {
            tvAvatar.text = name.substring(0, 1).uppercase()
        }
        if (status == "active") {
            statusCard.text = "Premium Member"
            statusCard.setTextColor(resources.getColor(R.color.pica_gold, null))
        } else {
            statusCard.text = "Not Subscribed"
            statusCard.setTextColor(resources.getColor(R.color.pica_muted, null))
        }
    }

    private fun loadLiveData(
        token: String,
        email: String,
        prefs: SharedPreferences,
        tvValMember: TextView,
        tvValExpire: TextView,
        tvValCredits: TextView,
        tvValReferrals: TextView,
        llDevicesContainer: LinearLayout,
        tvName: TextView,
        tvEmail: TextView,
        tvAvatar: TextView,
        statusCard: TextView
    ) {
        // Guests skip the fetch entirely, keeping the "--" placeholders.
        if (token.isEmpty()) return
        // Blocking execute() runs on the IO dispatcher; all view writes are moved back to Main
        // below.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php?action=get_profile&token=$token"
                val request = Request.Builder().url(url).header("X-User-Email", email).build()
                val response = client.newCall(request).execute()
                // A non-2xx response, a code other than 0 (a missing code defaults to 1), or a
                // missing data object leaves cache and views untouched. Network and JSON errors
                // are printed and swallowed, with the same result.
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: "{}"
                    val json = JSONObject(body)
                    val code = json.optInt("code", 1)
                    if (code == 0) {
                        val data = json.optJSONObject("data")
                        if (data != null) {
                            val liveName = data.optString("name", "User")
                            val liveStatus = data.optString("status", "inactive")
                            val liveEmail = data.optString("email", email)
                            val createdAt = data.optString("created_at", "--")
                            val moviesLeft = data.optInt("movies_left", 0)
                            val referrals = data.optInt("referrals", 0)
                            // The default depends on status: with no plan_expires field, an
                            // "active" user sees "Active" and anyone else sees "Expired".
                            val planExpiresStr = data.optString("plan_expires", if (liveStatus == "active") "Active" else "Expired")
                            val devicesArray = data.optJSONArray("devices")
                            // These fields are replaced on the IO thread even if the fragment is
                            // no longer added, and null is stored when the keys are absent.
                            transactionsData = data.optJSONArray("transactions")
                            referralsData = data.optJSONArray("referrals_list")

                            // The cache is written before the UI update and independently of
                            // isAdded, so the next onViewCreated shows these values even if this
                            // fragment has already gone.
                            prefs.edit()
                                .putString("user_name", liveName)
                                .putString("subscription_status", liveStatus)
                                .putInt("cached_credits", moviesLeft)
                                .putInt("cached_referrals", referrals)
                                .putString("cached_expiry", planExpiresStr)
                                .putString("cached_member", createdAt)
                                .apply()

                            withContext(Dispatchers.Main) {
                                // Skips all view work once detached, since requireContext() and
                                // resources would throw without a host.
                                if (!isAdded) return@withContext
                                updateHeaderUI(tvName, tvEmail, tvAvatar, statusCard, liveName, liveEmail, liveStatus)
                                tvValMember.text = createdAt
                                tvValExpire.text = planExpiresStr
                                tvValCredits.text = moviesLeft.toString()
                                tvValReferrals.text = referrals.toString()
                                // Clearing first keeps repeated loads from stacking duplicate
                                // device rows.
                                llDevicesContainer.removeAllViews()
                                if (devicesArray != null && devicesArray.length() > 0) {
                                    for (i in 0 until devicesArray.length()) {
                                        // A non-object element makes getJSONObject throw. The
                                        // outer catch swallows it, so the rows added before it
                                        // stay in the container.
                                        val deviceObj = devicesArray.getJSONObject(i)
                                        val dId = deviceObj.optString("id")
                                        val dName = deviceObj.optString("name", "Device")
                                        val dIp = deviceObj.optString("ip", "")
                                        val dDate = deviceObj.optString("date")
                                        val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_device_row, llDevicesContainer, false)
                                        val tvId = row.findViewById<TextView>(R.id.tv_device_id)
                                        val tvDate = row.findViewById<TextView>(R.id.tv_device_date)
                                        val btnLogout = row.findViewById<TextView>(R.id.btn_logout_device)
                                        val isCurrent = deviceObj.optBoolean("is_current", false)
                                        // Builds the header from name, " - " plus IP when the IP
                                        // is non-empty, and a current-device suffix. For example,
                                        // name "Phone", empty IP and is_current true gives "Phone
                                        // (This Device)".
                                        var headerStr = dName
                                        if (dIp.isNotEmpty()) headerStr += " - $dIp"
                                        // The current device is highlighted and gets no per-row
                                        // logout; every other device can be signed out by its id
                                        // through logoutSpecificDevice.
                                        if (isCurrent) {
                                            headerStr += " (This Device)"
                                            tvId.setTextColor(resources.getColor(R.color.pica_cyan, null))
                                            btnLogout.visibility = View.GONE
                                        } else {
                                            tvId.setTextColor(resources.getColor(R.color.pica_text, null))
                                            btnLogout.visibility = View.VISIBLE
                                        }
                                        tvId.text = headerStr
                                        tvDate.text = "Logged in: $dDate"
                                        // dId is captured per row; a missing "id" yields the empty
                                        // string from optString.
                                        btnLogout.setOnClickListener {
                                            logoutSpecificDevice(dId, email)
                                        }
                                        llDevicesContainer.addView(row)
                                    }
                                } else {
                                    // Shown when the devices array is missing or empty. Padding
                                    // values here are raw pixels, not dp.
                                    val emptyText = TextView(requireContext())
                                    emptyText.text = "No active devices tracked."
                                    emptyText.setTextColor(resources.getColor(R.color.pica_muted, null))
                                    emptyText.setPadding(32, 16, 16, 16)
                                    llDevicesContainer.addView(emptyText)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Builds the dialog in code from the cached transactionsData; nothing is fetched when it
     * opens. Top padding is 64dp converted to pixels, e.g. 128px at density 2.0, and clipToPadding
     * false lets content scroll into that band.
     */
    private fun showTransactionsDialog() {
        val dialogView = ScrollView(requireContext()).apply {
            setPadding(0, (64 * resources.displayMetrics.density).toInt(), 0, 0)
            clipToPadding = false
        }
        val ll = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        dialogView.addView(ll)

        val titleText = TextView(requireContext()).apply {
            text = "Payment History"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.pica_text, null))
            setPadding(16, 16, 16, 32)
        }
        ll.addView(titleText)

        // Content reflects the last successful profile fetch, so a null or empty array gives the
        // single "No recorded transactions." line.
        if (transactionsData != null && transactionsData!!.length() > 0) {
            for (i in 0 until transactionsData!!.length()) {
                val tx = transactionsData!!.getJSONObject(i)
                val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_transaction_row, ll, false)
                row.findViewById<TextView>(R.id.tv_tx_pack).text = tx.optString("package")
                row.findViewById<TextView>(R.id.tv_tx_date).text = tx.optString("date")
                row.findViewById<TextView>(R.id.tv_tx_amount).text = tx.optString("amount")
                row.findViewById<TextView>(R.id.tv_tx_status).text = tx.optString("status")
                // Uses a nullable lookup, so a row layout without tv_tx_phone just skips the phone
                // field.
                row.findViewById<TextView?>(R.id.tv_tx_phone)?.text = tx.optString("phone")
                ll.addView(row)

                // A 1px divider follows every row, including the last.
                val div = View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(resources.getColor(R.color.pica_card_stroke, null))
                }
                ll.addView(div)
            }
        } else {
            ll.addView(TextView(requireContext()).apply {
                text = "No recorded transactions."
                setPadding(48, 48, 48, 48)
            })
        }

        // Passing a null listener to the positive button makes Close simply dismiss the dialog.
        AlertDialog.Builder(requireContext(), R.style.Theme_RensaVan)
            .setView(dialogView)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Mirrors showTransactionsDialog, reading referralsData from the last successful fetch
     * instead.
     */
    private fun showReferralsDialog() {
        val dialogView = ScrollView(requireContext()).apply {
            setPadding(0, (64 * resources.displayMetrics.density).toInt(), 0, 0)
            clipToPadding = false
        }
        val ll = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        dialogView.addView(ll)

        val titleText = TextView(requireContext()).apply {
            text = "Referred Users"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.pica_text, null))
            setPadding(16, 16, 16, 32)
        }
        ll.addView(titleText)

        if (referralsData != null && referralsData!!.length() > 0) {
            for (i in 0 until referralsData!!.length()) {
                val ref = referralsData!!.getJSONObject(i)
                val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_referral_audit_row, ll, false)
                row.findViewById<TextView>(R.id.tv_ref_email).text = ref.optString("email")
                // Prefixes the server date with "Joined"; a missing date leaves just the prefix
                // and a space.
                row.findViewById<TextView>(R.id.tv_ref_date).text = "Joined ${ref.optString("date")}"
                row.findViewById<TextView>(R.id.tv_ref_status).text = ref.optString("status")
                ll.addView(row)

                val div = View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(resources.getColor(R.color.pica_card_stroke, null))
                }
                ll.addView(div)
            }
        } else {
            ll.addView(TextView(requireContext()).apply {
                text = "You haven't referred anyone yet."
                setPadding(48, 48, 48, 48)
            })
        }

        AlertDialog.Builder(requireContext(), R.style.Theme_RensaVan)
            .setView(dialogView)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Asks the server to end the session with the given device id, sending the user's email in the
     * X-User-Email header.
     */
    private fun logoutSpecificDevice(deviceId: String, email: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php?action=logout_device&device_id=$deviceId"
                val request = Request.Builder().url(url).header("X-User-Email", email).build()
                val response = client.newCall(request).execute()
                // A non-2xx response shows nothing; errors are printed and swallowed.
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: "{}"
                    val json = JSONObject(body)
                    withContext(Dispatchers.Main) {
                        if (isAdded) {
                            val ctx = context ?: return@withContext
                            val msg = json.optString("msg", "Logged out")
                            // With code 0 the server message is shown as is; otherwise it goes
                            // through AppErrors.friendly. Without a "msg" field the text is
                            // "Logged out". UserProfileManager.syncProfile is then called with the
                            // context.
                            Toast.makeText(ctx, if (json.optInt("code", 1) == 0) msg else AppErrors.friendly(msg), Toast.LENGTH_SHORT).show()
                            UserProfileManager.syncProfile(ctx)
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * The change-password dialog uses a transparent window background, so the inflated layout
     * supplies its own shape.
     */
    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_change_password, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
            
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        dialogView.findViewById<View>(R.id.btn_submit_password).setOnClickListener {
            val oldP = dialogView.findViewById<EditText>(R.id.et_old_password).text.toString()
            val newP = dialogView.findViewById<EditText>(R.id.et_new_password).text.toString()

            // Only the new password is checked locally, by length: 5 characters is rejected, 6
            // passes. The old password may be empty and is sent as typed.
            if (newP.length < 6) {
                Toast.makeText(context, "New password must be at least 6 characters", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The token is read at submit time and placed in the query string, while both
            // passwords travel in the POST form body.
            val prefs = requireActivity().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val token = prefs.getString("user_token", "") ?: ""

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val body = FormBody.Builder().add("old_password", oldP).add("new_password", newP).build()
                    val request = Request.Builder().url(SecurityUtils.getBaseUrl() + "/mobile_proxy_v2.php?action=change_password_mobile&token=$token").post(body).build()
                    val res = client.newCall(request).execute()
                    val respBody = res.body?.string() ?: "{}"
                    // The body is parsed whatever the HTTP status. A non-JSON body throws and ends
                    // up in the catch below, which shows AppErrors.friendly(e.message).
                    val json = JSONObject(respBody)
                    withContext(Dispatchers.Main) {
                        if (!isAdded) return@withContext
                        val msg = json.optString("msg")
                        Toast.makeText(context, if (json.optInt("code", 1) == 0) msg else AppErrors.friendly(msg), Toast.LENGTH_SHORT).show()
                        // The dialog closes only on code 0; on any failure it stays open so the
                        // user can retry with the fields intact.
                        if (json.optInt("code", 1) == 0) dialog.dismiss()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { if (isAdded) Toast.makeText(context, AppErrors.friendly(e.message), Toast.LENGTH_SHORT).show() }
                }
            }
        }
        dialog.show()
    }

    /**
     * The feedback form is shown as a bottom sheet with a transparent window, so the layout draws
     * its own background.
     */
    private fun showFeedbackDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_feedback, null)
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(requireContext())
        
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener { dialog.dismiss() }

        dialogView.findViewById<View>(R.id.btn_dialog_send).setOnClickListener {
            val subject = dialogView.findViewById<EditText>(R.id.et_dialog_subject).text.toString().trim()
            val message = dialogView.findViewById<EditText>(R.id.et_dialog_message).text.toString().trim()

            // Both fields are trimmed before checking: the subject must be non-blank and the
            // message at least 10 characters, e.g. "app broke" (9) is rejected.
            if (subject.isEmpty()) {
                Toast.makeText(context, "Please enter a subject", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (message.length < 10) {
                Toast.makeText(context, "Please describe the problem in more detail", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val prefs = requireActivity().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            // Blank or missing stored values fall back to fixed strings. Note the stored user name
            // is sent in the user_id field.
            val userEmail = prefs.getString("user_email", "").takeIf { !it.isNullOrBlank() } ?: "unknown@mail.example"
            val userName = prefs.getString("user_name", "").takeIf { !it.isNullOrBlank() } ?: "Android User"
            
            val deviceModel = android.os.Build.MODEL
            val deviceManuf = android.os.Build.MANUFACTURER
            val androidVer = android.os.Build.VERSION.RELEASE
            // Builds a string of the form "<manufacturer> <model> (Android <release>)" from the
            // Build constants.
            val deviceInfo = "$deviceManuf $deviceModel (Android $androidVer)"

            val btnSend = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_send)
            // The button is disabled during the request to block duplicate sends. It is re-enabled
            // and relabeled only on failure paths; on success the sheet is dismissed instead.
            btnSend.isEnabled = false
            btnSend.text = "Sending..."

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val body = FormBody.Builder()
                        .add("email", userEmail)
                        .add("subject", subject)
                        .add("message", message)
                        .add("page_url", "Android App (Settings)")
                        .add("user_id", userName)
                        .add("device_info", deviceInfo)
                        .build()
                        
                    val req = Request.Builder()
                        .url(SecurityUtils.getBaseUrl() + "/api/report.php")
                        .post(body)
                        .build()
                        
                    val resp = HttpClientProvider.getClient().newCall(req).execute()
                    // use closes the response after reading. An empty body makes the JSONObject
                    // constructor throw, which routes to the catch branch.
                    val respBody = resp.use { it.body?.string() ?: "" }
                    val json = JSONObject(respBody)
                    
                    // This endpoint reports its outcome through a "success" boolean rather than
                    // the numeric "code" used by the proxy actions; a missing flag counts as
                    // failure.
                    val success = json.optBoolean("success", false)
                    val msg = json.optString("message", "Sent successfully")
                    
                    withContext(Dispatchers.Main) {
                        if (isAdded) {
                            // The server message is shown in either outcome, and "Sent
                            // successfully" is used when the "message" field is absent.
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            if (success) {
                                dialog.dismiss()
                            } else {
                                btnSend.isEnabled = true
                                btnSend.text = "Send Report"
                            }
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        if (isAdded) {
                            // The raw exception message is shown here, unlike the password flow,
                            // which passes errors through AppErrors.friendly.
                            Toast.makeText(context, "Failed to send: ${e.message}", Toast.LENGTH_SHORT).show()
                            btnSend.isEnabled = true
                            btnSend.text = "Send Report"
                        }
                    }
                }
            }
        }
        dialog.show()
    }
}
