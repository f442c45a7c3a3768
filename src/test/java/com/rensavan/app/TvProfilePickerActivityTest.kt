/*
 * Robolectric tests of the TV profile picker on a television configuration, driven by D-pad key
 * events rather than clicks. Choosing adult or kids stores pref_tv_profile in pica_prefs and
 * starts TvMainActivity, and the adult card shows the stored user name. When adult_pin is set,
 * choosing adult opens a PIN dialog. Only the matching PIN switches the profile and moves on.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvProfilePickerActivityTest {

    /**
     * A getter, so each use fetches the preferences of the current test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    /**
     * nextStartedActivity also takes the intent off Robolectric's queue, so each call sees only
     * starts since the previous call; null means nothing was started.
     */
    private fun nextActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /** D-pad: focus the card, then press and release the centre key. */
    private fun press(activity: Activity, id: Int) {
        activity.findViewById<View>(id).requestFocus()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // Runs pending main-looper work so anything posted by the key press has finished before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun adultWithTheUsersNameOrKidsIsStoredAndOpensTheTvHome() {
        prefs.edit().putString("user_name", "Jane").apply()
        val picker = Robolectric.buildActivity(TvProfilePickerActivity::class.java).setup().get()
        assertEquals("Jane (Adult)", picker.findViewById<TextView>(R.id.tv_adult_name).text.toString())
        press(picker, R.id.card_adult)
        assertEquals("adult", prefs.getString("pref_tv_profile", null))
        assertEquals(TvMainActivity::class.java.name, nextActivity())

        // A new picker is built for the kids choice instead of reusing the first one.
        press(Robolectric.buildActivity(TvProfilePickerActivity::class.java).setup().get(), R.id.card_kids)
        assertEquals("kids", prefs.getString("pref_tv_profile", null))
        assertEquals(TvMainActivity::class.java.name, nextActivity())
    }

    @Test
    fun aStoredAdultPinIsAskedForAndAWrongOneIsRefused() {
        prefs.edit().putString("adult_pin", "4321").putString("pref_tv_profile", "kids").apply()
        val picker = Robolectric.buildActivity(TvProfilePickerActivity::class.java).setup().get()
        press(picker, R.id.card_adult)
        // The dialog's decor view is kept so its PIN field and error label can be reached; at this
        // point no activity has started.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertNull(nextActivity())

        // Only setText is called and no button is pressed, so the dialog is expected to check the
        // PIN as the text changes; a wrong PIN shows tv_pin_error and leaves kids stored.
        dialog.findViewById<EditText>(R.id.et_pin_entry).setText("1111")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_pin_error).visibility)
        assertEquals("kids", prefs.getString("pref_tv_profile", null))
        assertNull(nextActivity())

        dialog.findViewById<EditText>(R.id.et_pin_entry).setText("4321")
        assertEquals("adult", prefs.getString("pref_tv_profile", null))
        assertEquals(TvMainActivity::class.java.name, nextActivity())
    }
}
