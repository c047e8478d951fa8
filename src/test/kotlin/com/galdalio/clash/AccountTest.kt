/*
 * Robolectric tests that drive the splash, login, register and password-reset screens through
 * their views against a local BackendServer. They then check the screen that opens, the toasts and
 * error texts, what MMKV holds and what the server recorded. Most tests start from logIn() of
 * AppTest, which leaves a registered account in user whose password, as the assertions show, is
 * 123456. Refusal tests idle for 300 ms before asserting that no loading dialog appeared and
 * nothing was started, so a late request would still be caught.
 */
package com.galdalio.clash

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.view.inputmethod.EditorInfo
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import backend.BackendServer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.galdalio.clash.act.ForGetPwdActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.RegisterActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** The start path beyond StartPathTest: splash branches, login, register, password reset. */
class AccountTest : AppTest() {
    /**
     * Sets the text directly, without key events.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * check fails the test when performClick returns false, which means the view had no click
     * listener.
     */
    private fun Activity.tap(id: Int) = check(findViewById<View>(id).performClick())
    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun splash(): SplashActivity = show(SplashActivity::class.java)
    private fun loginScreen(): LoginActivity = show(LoginActivity::class.java)

    /** Fills the login form as a user does, ticks the agreement and taps login. */
    private fun LoginActivity.logIn(account: String, password: String) {
        type(R.id.et_username, account)
        type(R.id.et_password, password)
        // The agreement is clicked only when unticked, since a click toggles it and a second click
        // would untick it.
        findViewById<CheckBox>(R.id.cb_user_agreement).let { if (!it.isChecked) it.performClick() }
        tap(R.id.tv_login)
    }

    private fun assertOpensMain(from: Activity) = awaitOpened(from, UIMainActivity::class.java)

    // ---- splash ----

    @Test
    fun reinstalledDeviceIsAlreadyRegisteredAndLogsInFromTheLoginScreen() {
        // A fixed ANDROID_ID keeps the device id stable, so the server still knows this device
        // after the stored values are cleared below.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4a60") // kept across reinstalls
        logIn()
        val account = user
        // Clearing the store acts like a reinstall; only the host keys are written back, so the
        // splash has a server to reach.
        app.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE).edit().clear().commit()
        mmkv.encode("current_host", backend.baseUrl)
        mmkv.encode("router_host", setOf(backend.baseUrl))
        // A known device lands on login with the account filled in but no password.
        val login = show(LoginActivity::class.java, awaitOpened(splash(), LoginActivity::class.java))
        assertEquals(account, text(login, R.id.et_username))
        assertEquals("", text(login, R.id.et_password))
        login.logIn(account, "123456")
        assertOpensMain(login)
        assertEquals(backend.user(account)!!.vpnToken, mmkv.decodeString("token"))
    }

    @Test
    fun expiredSessionSendsTheUserToLogin() {
        logIn()
        val account = user
        // With the session expired on the server, the splash sends the user to login with both
        // remembered fields filled.
        backend.expireSession(account)
        val login = show(LoginActivity::class.java, awaitOpened(splash(), LoginActivity::class.java))
        assertEquals(account, text(login, R.id.et_username))
        assertEquals("123456", text(login, R.id.et_password))
    }

    @Test
    fun withoutAChosenHostTheFirstHostOfTheListIsUsed() {
        // With current_host gone the splash must use first_host; a phToken on the server shows
        // that a login went through it.
        mmkv.removeValueForKey("current_host")
        mmkv.encode("first_host", backend.baseUrl)
        val s = splash()
        assertOpensMain(s)
        assertNotNull(backend.user(user)!!.phToken)
    }

    @Test
    fun registrationNetworkFailureOffersTheHostListAndRetriesOnTheChosenHost() {
        // Port 0 picks a free port and use closes the socket at once, so this URL refuses
        // connections.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
        mmkv.encode("current_host", dead)
        mmkv.encode("router_host", setOf(dead, backend.baseUrl))
        val s = splash()
        waitUntil { ShadowDialog.getLatestDialog() is DialogDoMainChoose }
        val chooser = ShadowDialog.getLatestDialog() as DialogDoMainChoose
        assertTrue(chooser.isShowing)
        val list = chooser.domainRecyclerView
        // Lets the loop run until the chooser's list has laid out both hosts.
        waitUntil { idle(300); list.childCount == 2 }
        // single throws unless exactly one row shows the live server's URL.
        val row = (0 until 2).map { list.getChildAt(it) }.single { backend.baseUrl in visibleTexts(it) }
        row.performClick()
        // Choosing a row stores it as current_host; the splash then reaches main there and the
        // chooser is gone.
        assertEquals(backend.baseUrl, mmkv.decodeString("current_host"))
        assertOpensMain(s)
        assertFalse(chooser.isShowing)
    }

    @Test
    fun registrationTheServerCannotDecryptShowsRetryDialog() {
        // A second server built with a different certificate string; no user gets created there
        // for this device.
        val other = BackendServer(0, "another-certificate").start()
        try {
            mmkv.encode("current_host", other.baseUrl)
            val s = splash()
            waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
            assertNull(started(s))
            assertNull(other.user(com.galdalio.clash.util.Utils.getUniqueID(app)))
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            // The retry dialog shows splashErrorTips; switching current_host before its positive
            // button is pressed lets the retry succeed.
            assertTrue(str(R.string.splashErrorTips) in visibleTexts(dialog.window!!.decorView))
            mmkv.encode("current_host", backend.baseUrl)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            assertOpensMain(s)
        } finally {
            // Stopped even when an assertion fails, so its port is released.
            other.stop()
        }
    }

    // ---- login ----

    @Test
    fun loginWithAccountAndPasswordOpensMainAndRemembersThem() {
        logIn()
        val account = user
        // Removing the key first shows that a login stores the remember choice again, as the next
        // screen fills both fields.
        mmkv.removeValueForKey("remember_password")
        val login = loginScreen()
        login.logIn(account, "123456")
        assertOpensMain(login)
        // The stored ph_token must equal the one the server issued for this login.
        assertEquals(backend.user(account)!!.phToken, mmkv.decodeString("ph_token"))
        val again = loginScreen()
        assertEquals(account, text(again, R.id.et_username))
        assertEquals("123456", text(again, R.id.et_password))
    }

    @Test
    fun doneOnTheKeyboardLogsInToo() {
        logIn()
        val account = user
        val login = loginScreen()
        login.findViewById<CheckBox>(R.id.cb_user_agreement).performClick()
        login.type(R.id.et_username, account)
        login.type(R.id.et_password, "123456")
        // The keyboard's done action on the username field submits the form like the login button.
        login.findViewById<EditText>(R.id.et_username).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertOpensMain(login)
    }

    @Test
    fun passwordEyeShowsAndHidesThePassword() {
        val login = loginScreen()
        val password = login.findViewById<EditText>(R.id.et_password)
        val eye = login.findViewById<CheckBox>(R.id.cb_password_hide)
        // The first click shows the password as plain text, the second restores the big-dot
        // masking.
        eye.performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        eye.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethodBigDot)
    }

    @Test
    fun loginRefusesEmptyOrMalformedInputBeforeSending() {
        val login = loginScreen()
        login.findViewById<CheckBox>(R.id.cb_user_agreement).performClick()
        // A blank username counts as empty, while a username with a space fails the format check.
        login.type(R.id.et_username, "  ")
        login.tap(R.id.tv_login)
        assertEquals(str(R.string.please_input_username), text(login, R.id.tv_username_error))
        login.type(R.id.et_username, "a b")
        login.tap(R.id.tv_login)
        assertEquals(str(R.string.username_input_error), text(login, R.id.tv_username_error))
        login.type(R.id.et_username, "someone@mail.test")
        login.type(R.id.et_password, "")
        login.tap(R.id.tv_login)
        // With a valid username its error is hidden and only the password error remains.
        assertFalse(login.shown(R.id.tv_username_error))
        assertEquals(str(R.string.please_input_password), text(login, R.id.tv_password_error))
        // After idling, no loading dialog and no started screen show that nothing was sent.
        idle(300)
        assertNull(login.rxDialogShapeLoading)
        assertNull(started(login))
    }

    @Test
    fun loginWithAWrongPasswordIsRefused() {
        logIn()
        val account = user
        // The session token from logIn must survive the failed attempt, both locally and on the
        // server.
        val token = mmkv.decodeString("token")
        val login = loginScreen()
        login.logIn(account, "654321")
        waitUntil { toast() != null }
        // Only the opening character of the failure toast is fixed.
        assertTrue(toast()!!.startsWith("("))
        idle(300)
        assertNull(started(login))
        assertEquals(token, mmkv.decodeString("token"))
        assertEquals(token, backend.user(account)!!.vpnToken)
    }

    @Test
    fun loginNeedsTheAgreementTickedAndTheTickIsKept() {
        logIn()
        val account = user
        val login = loginScreen()
        val agreement = login.findViewById<CheckBox>(R.id.cb_user_agreement)
        // The tick is not preset, even after a successful logIn.
        assertFalse(agreement.isChecked)
        login.type(R.id.et_username, account)
        login.type(R.id.et_password, "123456")
        login.tap(R.id.tv_login)
        assertEquals(str(R.string.ReadAgreement), toast())
        idle(300)
        assertNull(login.rxDialogShapeLoading)
        assertNull(started(login))
        agreement.performClick()
        // A fresh login screen shows the tick, so ticking it is stored at once; the first screen
        // then logs in.
        assertTrue(loginScreen().findViewById<CheckBox>(R.id.cb_user_agreement).isChecked)
        login.tap(R.id.tv_login)
        assertOpensMain(login)
    }

    @Test
    fun uncheckedRememberPasswordForgetsThePassword() {
        logIn()
        val account = user
        val login = loginScreen()
        val remember = login.findViewById<CheckBox>(R.id.cb_remember_password)
        // Ticked after logIn; unticking removes the stored remember_password key before any login.
        assertTrue(remember.isChecked)
        remember.performClick()
        assertNull(mmkv.decodeString("remember_password"))
        login.logIn(account, "123456")
        assertOpensMain(login)
        val again = loginScreen()
        // After a login with it unticked, only the account is filled in.
        assertFalse(again.findViewById<CheckBox>(R.id.cb_remember_password).isChecked)
        assertEquals(account, text(again, R.id.et_username))
        assertEquals("", text(again, R.id.et_password))
    }

    // ---- register ----

    private fun registerScreen(): RegisterActivity {
        logIn() // the app reaches registration only through the splash, which sets the keys
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    }

    private fun RegisterActivity.fill(account: String, password: String, check: String) {
        type(R.id.et_username, account)
        type(R.id.et_password, password)
        type(R.id.et_password_check, check)
    }

    /** Drags the verification slider's thumb to [toX] and lets go. */
    private fun RegisterActivity.drag(toX: Float) {
        val bar = findViewById<SeekBar>(R.id.sv_verification)
        val b = bar.thumb.bounds
        // The DOWN point is the thumb's centre in the bar's coordinates, computed as
        // SlidingVerification does, so the press is accepted: with bounds 0 to 40, paddingLeft 16
        // and thumbOffset 20 it is 16, inside the accepted range -4 to 36.
        val x = b.exactCenterX() + bar.paddingLeft - bar.thumbOffset
        val y = bar.height / 2f
        // All three events share one down time, forming one gesture.
        val t = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            MotionEvent.obtain(t, t, action, at, y, 0).also { bar.dispatchTouchEvent(it) }.recycle()
        }
    }

    /**
     * Dragging to the bar's full width reaches its end.
     */
    private fun RegisterActivity.slide() = drag(findViewById<SeekBar>(R.id.sv_verification).width.toFloat())

    @Test
    fun registerCreatesTheAccountAndItLogsIn() {
        val reg = registerScreen()
        reg.fill("new_user.7", "pass-77", "pass-77")
        reg.slide()
        reg.tap(R.id.tv_register)
        // Success starts the next screen, and the server stores the password as sent.
        waitUntil { started(reg) != null }
        assertEquals("注册成功", toast())
        assertEquals("pass-77", backend.user("new_user.7")!!.password)
        // The login screen opened by registration arrives with the new account filled in.
        val login = next(reg, LoginActivity::class.java)
        assertEquals("new_user.7", text(login, R.id.et_username))
        login.logIn("new_user.7", "pass-77")
        assertOpensMain(login)
    }

    @Test
    fun registerRefusesBadInputBeforeSending() {
        val reg = registerScreen()
        // a complete form is not sent before the slide verification
        reg.fill("user_two", "pass-1", "pass-1")
        reg.tap(R.id.tv_register)
        assertEquals(str(R.string.slide_verification), toast())
        // Once slid, the bar stays at its end, so the fills below test only the field checks, in
        // order: empty username, username format, empty password, empty check, mismatch.
        reg.slide()
        reg.fill("", "pass-1", "pass-1")
        reg.tap(R.id.tv_register)
        assertEquals(str(R.string.please_input_username), text(reg, R.id.tv_username_error))
        reg.fill("x!", "pass-1", "pass-1")
        reg.tap(R.id.tv_register)
        assertEquals(str(R.string.username_input_error1), text(reg, R.id.tv_username_error))
        reg.fill("user_two", "", "")
        reg.tap(R.id.tv_register)
        assertEquals(str(R.string.please_input_password), text(reg, R.id.tv_password_error))
        reg.fill("user_two", "pass-1", "")
        reg.tap(R.id.tv_register)
        assertEquals(str(R.string.please_input_password_check), text(reg, R.id.tv_password_error))
        reg.fill("user_two", "pass-1", "pass-2")
        reg.tap(R.id.tv_register)
        assertEquals(str(R.string.please_input_password_double_err), text(reg, R.id.tv_password_error))
        idle(300)
        // Nothing was sent: no screen started and the server has no user_two.
        assertNull(started(reg))
        assertNull(backend.user("user_two"))
    }

    @Test
    fun registeringATakenAccountIsRefused() {
        val reg = registerScreen()
        val taken = user
        reg.fill(taken, "other-pw", "other-pw")
        reg.slide()
        reg.tap(R.id.tv_register)
        waitUntil { toast() != null }
        // Only the failure prefix is fixed; the server keeps the existing password.
        assertTrue(toast()!!.startsWith("注册失败:("))
        assertNull(started(reg))
        assertEquals("123456", backend.user(taken)!!.password)
    }

    @Test
    fun sliderVerificationSnapsBackShortOfTheEndAndChecksTheFormAtTheEnd() {
        val reg = registerScreen()
        val bar = reg.findViewById<SeekBar>(R.id.sv_verification)
        reg.drag(bar.width / 2f)
        // A drag to halfway snaps back to 0 and leaves the bar enabled, with no form check.
        assertEquals(0, bar.progress)
        assertTrue(bar.isEnabled)
        assertFalse(reg.shown(R.id.tv_username_error))
        reg.slide()
        // At the end the bar locks and shows the success tip, then checks the empty form, so the
        // username error appears.
        assertEquals(bar.max, bar.progress)
        assertFalse(bar.isEnabled)
        assertEquals(str(R.string.verification_success), text(reg, R.id.tv_verification_tip))
        assertTrue(reg.shown(R.id.tv_username_error))
        assertEquals(str(R.string.please_input_username), text(reg, R.id.tv_username_error))
    }

    // ---- forgotten password ----

    private fun forgetScreen(): Pair<String, org.robolectric.android.controller.ActivityController<ForGetPwdActivity>> {
        logIn()
        val account = user
        val login = loginScreen()
        login.tap(R.id.tv_forget_pwd)
        // Builds the reset screen from the intent the login screen started, then sets the bar
        // named sb to its end directly, without a drag.
        val ctl = Robolectric.buildActivity(ForGetPwdActivity::class.java, opened(login, ForGetPwdActivity::class.java)).setup()
        ctl.get().findViewById<SeekBar>(R.id.sb).let { it.progress = it.max }
        // The controller is returned so each test can destroy the screen when done.
        return account to ctl
    }

    private fun ForGetPwdActivity.sendCode(account: String): String {
        type(R.id.et_username, account)
        tap(R.id.send_sms_tv)
        // The send button is disabled right after the tap, before the reply.
        assertFalse(findViewById<View>(R.id.send_sms_tv).isEnabled)
        waitUntil { toast() != null }
        assertEquals(str(R.string.SendingSMSSuccessfully), toast())
        // The code comes from the server's record of the last code sent to this account.
        return backend.lastCode(account)!!
    }

    private fun ForGetPwdActivity.reset(code: String, password: String, check: String = password) {
        type(R.id.et_sms_code, code)
        type(R.id.et_password, password)
        type(R.id.et_password_check, check)
        tap(R.id.tv_change_password)
    }

    @Test
    fun forgottenPasswordIsResetWithTheSentCodeAndTheNewOneLogsIn() {
        val (account, ctl) = forgetScreen()
        val fp = ctl.get()
        val code = fp.sendCode(account)
        // Clearing the toasts means the next toast() sees only what the reset produces.
        ShadowToast.reset()
        fp.reset(code, "fresh-pw9")
        // Success finishes the screen; afterwards the old password fails and the new one opens
        // main.
        waitUntil { fp.isFinishing }
        assertEquals(str(R.string.ModifiedSuccessfully), toast())
        ctl.destroy()
        val old = loginScreen()
        old.logIn(account, "123456")
        waitUntil { toast() != null }
        assertNull(started(old))
        val login = loginScreen()
        login.logIn(account, "fresh-pw9")
        assertOpensMain(login)
    }

    @Test
    fun resetWithAWrongCodeIsRefused() {
        val (account, ctl) = forgetScreen()
        val fp = ctl.get()
        val code = fp.sendCode(account)
        ShadowToast.reset()
        // Each digit d becomes 9 minus d, e.g. 123456 gives 876543, and 9 minus d never equals d,
        // so every digit differs.
        val wrong = code.map { '0' + ('9' - it) }.joinToString("")
        assertNotEquals(code, wrong)
        fp.reset(wrong, "fresh-pw9")
        waitUntil { toast() != null }
        assertTrue(toast()!!.startsWith(str(R.string.ModificationFailed)))
        // A refused code keeps the screen open and leaves the old password on the server.
        assertFalse(fp.isFinishing)
        assertEquals("123456", backend.user(account)!!.password)
        ctl.destroy()
    }

    @Test
    fun resetChecksItsFieldsAndTheAccount() {
        val (account, ctl) = forgetScreen()
        val fp = ctl.get()
        // Sending without an account shows enterPhoneNumber and leaves the button enabled for
        // another try.
        fp.tap(R.id.send_sms_tv)
        assertEquals(str(R.string.enterPhoneNumber), toast())
        assertTrue(fp.findViewById<View>(R.id.send_sms_tv).isEnabled)
        // The reset checks run in order, account, then code, then matching passwords, each with
        // its own toast.
        fp.reset("123456", "a-pw", "a-pw")
        assertEquals(str(R.string.phoneOrEmail), toast())
        fp.type(R.id.et_username, account)
        fp.reset("", "a-pw", "a-pw")
        assertEquals(str(R.string.PleaseEnter) + str(R.string.sms_code), toast())
        fp.reset("123456", "a-pw", "b-pw")
        assertEquals(str(R.string.checkPsw), toast())
        idle(300)
        // None of these reached the server: no code was issued and the password is unchanged.
        assertNull(backend.lastCode())
        assertEquals("123456", backend.user(account)!!.password)
        ShadowToast.reset()
        // An unknown account makes the send fail with a prefixed toast and no code.
        fp.type(R.id.et_username, "nobody_here")
        fp.tap(R.id.send_sms_tv)
        waitUntil { toast() != null }
        assertTrue(toast()!!.startsWith(str(R.string.SendingSMSFailed)))
        assertNull(backend.lastCode())
        ctl.destroy()
    }
}
