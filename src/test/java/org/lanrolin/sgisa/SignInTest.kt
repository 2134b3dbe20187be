package org.lanrolin.sgisa

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.webAPI.IdpwAPI
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J35 info screen, J36 sign-in (ID/PW, clipboard, QR) and J37 the ID/PW check before load and save. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /** Lets the sign-in service accept [id] with [pw]: the token is built with CryptMan as IdpwAPI.exsitsIDPW builds it. */
    private fun account(id: String, pw: String) {
        // The encrypted ID has '+' and '/' swapped for '-' and '_' before it goes into the token.
        val idCD = CryptMan.aesEncrypt(id).replace('+', '-').replace('/', '_')
        // The token is pw0 of the encoded ID, a space, then the easily encrypted password.
        val token = CryptMan.pw0(idCD + " " + CryptMan.easyEncrypt(pw))
        val accounts = File(AndroidHost.standInData, "accounts.txt")
        // Only appended when missing, so a test may call account() for the same pair more than
        // once.
        if (token !in accounts.readLines()) accounts.appendText(token + "\n")
    }

    private fun dialogOf(main: MainActivity, tag: String): AlertDialog {
        AndroidHost.idle()
        // Idling first lets the pending fragment transaction commit; before that findFragmentByTag
        // finds nothing.
        return (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun info(main: MainActivity): AlertDialog {
        main.findViewById<View>(R.id.btnInfo).performClick()
        return dialogOf(main, "infoDlg")
    }

    private fun message(dlg: android.app.Dialog) = dlg.findViewById<TextView>(android.R.id.message).text.toString()

    private fun login(main: MainActivity): AlertDialog {
        // The info dialog's positive button is what opens the login dialog.
        info(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialogOf(main, "loginDlg")
    }

    private fun field(dlg: AlertDialog, id: Int) = dlg.findViewById<EditText>(id)

    private fun signIn(dlg: AlertDialog, id: String, pw: String) {
        field(dlg, R.id.dlg_login_id).setText(id)
        field(dlg, R.id.dlg_login_pw).setText(pw)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
    }

    @Test
    fun infoShowsVersionAndStateAndSignsInThroughLogin() {
        val main = AndroidHost.start()
        account("field@example.jp", "pass-0001")
        val infoDlg = info(main)
        assertTrue(message(infoDlg).contains("4.8.2"))
        assertTrue(message(infoDlg).contains("ログイン中：common"))
        infoDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val dlg = dialogOf(main, "loginDlg")
        // The login dialog starts filled with the ID currently signed in.
        assertEquals("common", field(dlg, R.id.dlg_login_id).text.toString())

        signIn(dlg, "field@example.jp", "pass-0002")
        // A refused pair leaves the dialog open for another try.
        assertTrue(dlg.isShowing)
        assertEquals("ログイン失敗：IDとパスワードが不一致", ShadowToast.getTextOfLatestToast())
        assertFalse(Options.bLoggedIn)
        // Out of reach of the sign-in service, the failure is not told as a mismatch.
        val base = IdpwAPI.strBaseURI
        IdpwAPI.strBaseURI = "https://offline.example/@api/idpw"
        signIn(dlg, "field@example.jp", "pass-0001")
        IdpwAPI.strBaseURI = base
        assertEquals("ログイン失敗：IDとPWをサーバーで確認できませんでした", ShadowToast.getTextOfLatestToast())

        signIn(dlg, "field@example.jp", "pass-0001")
        assertFalse(dlg.isShowing)
        assertEquals("field@example.jpでログインしました", ShadowToast.getTextOfLatestToast())
        assertTrue(Options.bLoggedIn)
        // A successful sign-in also saves the ID to preferences right away.
        assertEquals("field@example.jp", main.getSharedPreferences("sgis.a", 0).getString("strUserID", ""))
        assertTrue(message(info(main)).contains("ログイン中：field@example.jp"))
    }

    @Test
    fun prefixOfDerivedPasswordStandsForItAndCommonNeedsNone() {
        val main = AndroidHost.start()
        val id = "prefix@example.jp"
        val derived = CryptMan.pw0(id)
        account(id, derived)
        val dlg = login(main)
        // A 7-character prefix and the derived password with an extra character are both refused.
        for (short in listOf(derived.substring(0, 7), derived + "x")) {
            signIn(dlg, id, short)
            assertTrue(dlg.isShowing)
            assertFalse(Options.bLoggedIn)
        }
        // An 8-character prefix is accepted, and the full derived password is what gets stored.
        signIn(dlg, id, derived.substring(0, 8))
        assertFalse(dlg.isShowing)
        assertEquals(derived, Options.strUserPW)

        val again = login(main)
        // "common" signs in with any password and stores a blank one.
        signIn(again, "common", "whatever")
        assertFalse(again.isShowing)
        assertEquals("common", Options.strUserID)
        assertEquals("", Options.strUserPW)
        assertTrue(Options.bLoggedIn)
    }

    @Test
    fun clipboardAndQrFillIdAndPasswordOnTheQrsDayOnly() {
        val main = AndroidHost.start()
        val dlg = login(main)
        // The surrounding spaces and newlines must be trimmed, and the first whitespace splits the
        // ID from the password.
        main.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "\n  clip@example.jp   pw-clip-1 \n"))
        dlg.findViewById<View>(R.id.dlg_login_img).performClick()
        assertEquals("clip@example.jp", field(dlg, R.id.dlg_login_id).text.toString())
        assertEquals("pw-clip-1", field(dlg, R.id.dlg_login_pw).text.toString())

        // The scanner's answer comes back as CaptureActivity returns it.
        fun scan(plain: String) {
            dlg.findViewById<View>(R.id.login_qr_button).performClick()
            val started = shadowOf(main).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
            // The scanner returns the easily encrypted form, as a printed code would carry it.
            val text = CryptMan.easyEncrypt(plain)
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))
            AndroidHost.idle()
        }
        // A valid plain text starts with the day as yyMMdd, followed by "ID password".
        val qr = { day: Date -> SimpleDateFormat("yyMMdd").format(day) + "qr@example.jp pw-qr-1" }
        // A code of another day, or one shorter than its date, is refused.
        for (plain in listOf(qr(Date(System.currentTimeMillis() - 86400000L)), "qr")) {
            scan(plain)
            assertEquals("** 日付不整合 **", field(dlg, R.id.dlg_login_id).text.toString())
            assertEquals("", field(dlg, R.id.dlg_login_pw).text.toString())
        }
        scan(qr(Date()))
        assertEquals("qr@example.jp", field(dlg, R.id.dlg_login_id).text.toString())
        assertEquals("pw-qr-1", field(dlg, R.id.dlg_login_pw).text.toString())

        // Registered only after the fields are filled, so the positive button's check is what
        // accepts the pair.
        account("qr@example.jp", "pw-qr-1")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        assertFalse(dlg.isShowing)
        assertEquals("qr@example.jp", Options.strUserID)
    }

    @Test
    fun refusedStoredPairStopsLoadAndSaveWhileCommonAndKnownPairsPass() {
        val main = AndroidHost.start()
        for (btn in listOf(R.id.btnFileSave, R.id.btnFileLoad)) {
            Options.strUserID = "gone@example.jp"
            Options.strUserPW = "old-pass"
            // The stale pair is saved first, so the check before load or save runs against stored
            // values.
            Options.save()
            main.findViewById<View>(btn).performClick()
            AndroidHost.idle()
            val dlg = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals("ユーザーIDとPWが合致していません。\nログインし直してください。", message(dlg))
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Confirming the message erases the stored password.
            assertEquals("", main.getSharedPreferences("sgis.a", 0).getString("strUserPW", "?"))
            // Neither button goes on to start an activity after a refused pair.
            assertNull(shadowOf(main).nextStartedActivityForResult)
        }
        account("kept@example.jp", "pw-kept")
        for ((id, pw) in listOf("common" to "", "kept@example.jp" to "pw-kept")) {
            Options.strUserID = id
            Options.strUserPW = pw
            main.findViewById<View>(R.id.btnFileLoad).performClick()
            AndroidHost.idle()
            // The shared "common" ID with a blank password and a pair the service knows both go
            // through to FtpActivity.
            assertEquals(FtpActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        }
        // Out of reach of the sign-in service, the pair is not known to be wrong: its password stays.
        val base = IdpwAPI.strBaseURI
        IdpwAPI.strBaseURI = "https://offline.example/@api/idpw"
        main.findViewById<View>(R.id.btnFileLoad).performClick()
        AndroidHost.idle()
        IdpwAPI.strBaseURI = base
        // An unreachable service gives a different message from a refused pair.
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("IDとPWをサーバーで確認できませんでした。"))
        assertEquals("pw-kept", Options.strUserPW)
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
