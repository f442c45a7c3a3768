/*
 * Gives the auth screen one suspend call per account request. Each call builds a task from its
 * arguments and runs it at once, returning whatever that task returns. Most tasks run through
 * their invoke operator, while the OTP sender and both password resets use named send() or reset()
 * methods. The object keeps no fields, so no state is carried from one call to the next.
 */
package com.rensavan.app

import android.content.Context
import android.os.CountDownTimer
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

/** The phone auth screen's requests; each one hands on to its task. */
object AppRepository {
    /**
     * A fresh SubmitTask is made on each call, so no task instance is reused between submissions.
     */
    suspend fun submitSignupStep1(activity: AuthActivity, email: String) = SubmitTask(email, activity)()

    /** Runs after login: syncs the profile (name, subscription, credits) into pica_prefs. */
    suspend fun prefetchAppData(context: Context) = SubmitSyncProfileTask(context)()

    suspend fun sendPasswordReset(activity: AuthActivity, email: String) = ForgotPasswordTask(email, activity)()

    suspend fun loadSecurityQuestions(activity: AuthActivity, email: String) = FetchSecurityQuestionsTask(email, activity)()

    suspend fun sendResetOtp(activity: AuthActivity, email: String, tilOtp: TextInputLayout) =
        OtpResetSender(email, activity, tilOtp).send()

    /**
     * The timer is passed as a shared mutable holder, so a timer stored in it by the task is also
     * seen by the caller.
     */
    suspend fun resetPasswordWithOtp(
        activity: AuthActivity, email: String, etOtp: TextView, newPass: String, btnReset: TextView,
        timer: Ref.ObjectRef<CountDownTimer?>, dialog: BottomSheetDialog
    ) = ResetPasswordWithOtpTask(email, etOtp, newPass, btnReset, timer, dialog, activity).reset()

    suspend fun resetPasswordWithAnswers(
        activity: AuthActivity, email: String, a1: String, a2: String, a3: String, newPass: String,
        btnReset: TextView, dialog: BottomSheetDialog
    ) = ResetPasswordWithSecurityTask(email, a1, a2, a3, newPass, btnReset, dialog, activity).reset()

    /**
     * No task object is built here; the call goes straight to the AuthActivity extension.
     */
    suspend fun sendRegisterOtp(activity: AuthActivity, email: String, tilOtp: TextInputLayout) =
        activity.sendRegistrationOtp(email, tilOtp)
}
