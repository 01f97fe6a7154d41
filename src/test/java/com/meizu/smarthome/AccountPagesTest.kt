/*
 * Drives the account pages through Compose test actions under Robolectric against CloudServer,
 * then checks the accounts CloudServer stores as well as the local AccountStore. The framework
 * does not start activities here: opens reads the intent a tap sent and builds the page from it,
 * and back replays the lifecycle of returning to the page below. Two tests do the same steps
 * inline, one to deliver a result and one to deliver a new intent. setUp points the app at
 * CloudServer before each test.
 */
package com.meizu.smarthome

import android.app.Activity
import android.app.Application
import android.view.View
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cloud.CloudServer
import com.meizu.smarthome.compose.ComposeActivity
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.util.Md5Util
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The account pages ComposeActivity hosts, each opened from its entry in the running app (the setting
 * tab's account row, the login page's "forgot password", a new phone's code sign-in) and driven as a
 * person would, to the result in the cloud stand-in (stubs/cloud).
 */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by whichever step starts the main activity; tearDown closes it unless it is destroyed
     * already.
     */
    private var main: ActivityController<MainActivity>? = null
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppStarter.useCloudStandIn()
        AppStarter.forgetEarlierRuns()
    }

    @After
    fun tearDown() {
        main?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        CloudServer.stop()
        AppStarter.endProcess()
    }

    private fun text(id: Int) = app.getString(id)

    /**
     * True when any node shows the string; unlike onNode it does not fail when several nodes do.
     */
    private fun shown(id: Int) = compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNode fails unless exactly one node is both clickable and shows this text, so plain text
     * with the same words elsewhere does not clash.
     */
    private fun tap(id: Int) = compose.onNode(hasClickAction() and hasText(text(id))).performClick()

    private fun fields() = compose.onAllNodes(hasSetTextAction())

    /**
     * The first string goes to field 0, the second to field 1, and so on, with the fields fetched
     * again for each string.
     */
    private fun type(vararg texts: String) = texts.forEachIndexed { i, t -> fields()[i].performTextInput(t) }

    /**
     * Clears the first field so that a refused entry is replaced, not extended.
     */
    private fun retype(text: String) = fields()[0].run { performTextClearance(); performTextInput(text) }

    private fun sentCode() = CloudServer.state().root.get("verifyCode").asString

    /**
     * Null when no stored account has the phone, and also when more than one does.
     */
    private fun account(phone: String) =
        CloudServer.state().arr("accounts").map { it.asJsonObject }.singleOrNull { it.get("phone").asString == phone }

    /**
     * Stored passwords are compared as the MD5 hex of the string's UTF-8 bytes.
     */
    private fun md5(password: String) = Md5Util.md5Hex(password.toByteArray())

    /** Taps what opens a page and opens the page from the intent it sent, the opener going under it. */
    private fun opens(under: ActivityController<out Activity>, tap: () -> Unit): ActivityController<ComposeActivity> {
        // Cleared first so the intent read below is the one this tap sent.
        shadowOf(app).clearNextStartedActivities()
        tap()
        AppStarter.pass(100)
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing opened")
        // Pause the opener, create and resume the page, then stop the opener: the order Android
        // uses when one activity opens over another.
        under.pause()
        val page = Robolectric.buildActivity(ComposeActivity::class.java, intent).setup()
        under.stop()
        return page
    }

    /** The page has finished: the one under it comes back on top. */
    private fun back(under: ActivityController<out Activity>, page: ActivityController<out Activity>) {
        // The reverse order: the page pauses, the one below restarts and resumes, then the page
        // stops and is destroyed.
        page.pause()
        under.restart().resume()
        page.stop().destroy()
        AppStarter.pass(100)
    }

    /** Signed in, the setting tab, its account row (the user's name): the account page. */
    private fun openAccountPage(): ActivityController<ComposeActivity> {
        main = AppStarter.signIn(compose)
        AppStarter.waitFor { AccountStore.getUserInfo() != null }
        // The device tab asks the cloud for the account again as it shows after the login page, and
        // its answer stores the profile: that answer lands before the account is used.
        repeat(100) {
            // The sleeps alone add up to two seconds over the 100 rounds.
            AppStarter.pass(10)
            Thread.sleep(20)
        }
        main!!.get().findViewById<View>(R.id.tab_setting).performClick()
        AppStarter.pass(1000)
        // The account row is found by the signed-in user's name.
        val row = AppStarter.viewWithText(AppStarter.screen(main!!.get()), "demo")
        return opens(main!!) { AppStarter.tap(row) }
    }

    /** The phone-change page opened from the account page, the new phone 13900000002 agreed and sent a code. */
    private fun phoneBindWithCodeSent(center: ActivityController<ComposeActivity>): ActivityController<ComposeActivity> {
        val page = opens(center) { tap(R.string.txt_modify_phone) }
        type("13900000002")
        compose.onNode(hasContentDescription("checkbox")).performClick()
        tap(R.string.txt_get_verify_code)
        AppStarter.waitFor { shown(R.string.done) }
        return page
    }

    /** On the open login page in password mode: phone, password, the terms agreed, login. */
    private fun logInWith(phone: String, password: String) {
        type(phone, password)
        compose.onNode(hasContentDescription("checkbox")).performClick()
        tap(R.string.txt_login)
    }

    @Test
    fun accountPageShowsTheAccountAndItsLogoutLeavesNoProfile() {
        val page = openAccountPage()
        // fetchSemanticsNode fails the test unless exactly one node shows the masked phone, and
        // the same holds for the text 10001.
        compose.onNode(hasText("138****0000")).fetchSemanticsNode()
        compose.onNode(hasText("10001")).fetchSemanticsNode()

        tap(R.string.logout_account)
        tap(R.string.btn_ok)
        AppStarter.waitFor { page.get().isFinishing }
        back(main!!, page)
        AppStarter.pass(1000)

        assertNull(AccountStore.getUserInfo())
        assertNull(AccountStore.getAccessToken())
        // Logout leaves the bizId as an empty string, not null.
        assertEquals("", AccountStore.getBizId())
        AppStarter.viewWithText(AppStarter.screen(main!!.get()), text(R.string.txt_not_login))
    }

    @Test
    fun modifyPasswordRefusesAWrongOldOneThenSetsTheNew() {
        val page = opens(openAccountPage()) { tap(R.string.txt_modify_password) }
        type("wrong1234")
        tap(R.string.txt_next_step)
        AppStarter.waitFor { shown(R.string.txt_incorrect_password_tip) }

        retype(AppStarter.DEMO_PASSWORD)
        tap(R.string.txt_next_step)
        // Two fields, the new password and its repeat, mark the second step.
        AppStarter.waitFor { fields().fetchSemanticsNodes().size == 2 }
        type("newpass123", "newpass123")
        tap(R.string.done)
        AppStarter.waitFor { page.get().isFinishing }

        assertEquals(md5("newpass123"), account(AppStarter.DEMO_PHONE)!!.get("password").asString)
    }

    @Test
    fun forgotPasswordResetsItAfterAWrongCodeAndTheSentOneThenTheNewPasswordSignsIn() {
        main = AppStarter.startAndAgree()
        val login = AppStarter.openLoginPage(main)
        // The icon above the password-login label switches the login page to password mode, where
        // the forgot-password link is.
        compose.onNode(AppStarter.iconAbove(compose, text(R.string.txt_login_by_password))).performClick()
        val page = opens(login) { compose.onNode(hasText(text(R.string.txt_forget_password))).performClick() }
        type(AppStarter.DEMO_PHONE)
        tap(R.string.txt_next_step)
        AppStarter.waitFor { shown(R.string.txt_input_verify_code) }
        // 135790 is expected to be refused as a code, which brings up the code error text.
        type("135790")
        tap(R.string.txt_next_step)
        AppStarter.waitFor { shown(R.string.txt_verification_code_error) }

        retype(sentCode())
        tap(R.string.txt_next_step)
        AppStarter.waitFor { fields().fetchSemanticsNodes().size == 2 }
        type("newpass123", "newpass123")
        tap(R.string.done)
        AppStarter.waitFor { page.get().isFinishing }
        back(login, page)

        // Signing in with the new password closes the login page.
        logInWith(AppStarter.DEMO_PHONE, "newpass123")
        AppStarter.waitFor { login.get().isFinishing }
        assertEquals("10001", AccountStore.getBizId())
    }

    @Test
    fun aNewPhoneSignsUpByCodeAndSetsItsPasswordBeforeItIsSignedIn() {
        main = AppStarter.startAndAgree()
        val login = AppStarter.openLoginPage(main)
        type("13900000001")
        compose.onNode(hasContentDescription("checkbox")).performClick()
        tap(R.string.txt_get_verify_code)
        AppStarter.waitFor { shown(R.string.txt_login) }
        type(sentCode())
        shadowOf(app).clearNextStartedActivities()
        tap(R.string.txt_login)
        // A new phone's first code sign-in opens a page for a result instead of finishing the
        // login.
        AppStarter.waitFor { shadowOf(app).peekNextStartedActivityForResult() != null }

        val asked = shadowOf(app).nextStartedActivityForResult
        login.pause()
        val page = Robolectric.buildActivity(ComposeActivity::class.java, asked.intent).setup()
        login.stop()
        compose.onNode(hasText(text(R.string.txt_password_setting))).fetchSemanticsNode()
        // No token is stored while the password is still unset.
        assertNull(AccountStore.getAccessToken())
        type("mypass123", "mypass123")
        tap(R.string.done)
        AppStarter.waitFor { page.get().isFinishing }
        page.pause()
        // The page's result code and intent are handed to the login page by hand, as the system
        // would do on return.
        shadowOf(login.get()).receiveResult(asked.intent, shadowOf(page.get()).resultCode, shadowOf(page.get()).resultIntent)
        login.restart().resume()
        page.stop().destroy()
        AppStarter.waitFor { login.get().isFinishing }

        val account = account("13900000001")!!
        assertEquals(md5("mypass123"), account.get("password").asString)
        // The stored token must come to equal the one CloudServer saved for the new account.
        AppStarter.waitFor { account.get("accessToken").asString == AccountStore.getAccessToken() }
    }

    @Test
    fun phoneBindMovesTheAccountToTheNewPhoneWithItsCode() {
        val center = openAccountPage()
        val page = phoneBindWithCodeSent(center)
        type(sentCode())
        tap(R.string.done)
        AppStarter.waitFor { page.get().isFinishing }
        back(center, page)

        // The account moved: nothing is left under the old phone, and the new phone keeps bizId
        // 10001.
        assertNull(account(AppStarter.DEMO_PHONE))
        assertEquals("10001", account("13900000002")!!.get("bizId").asString)
        assertEquals("13900000002", AccountStore.getUserInfo()!!.phone)
        // The account page now shows the new phone, matched by its last four digits.
        compose.onNode(hasText("0002", substring = true)).fetchSemanticsNode()
    }

    @Test
    fun phoneBindStaysOpenAfterAWrongCodeAndTakesTheSentOne() {
        val center = openAccountPage()
        val page = phoneBindWithCodeSent(center)
        type("135790")
        tap(R.string.done)
        AppStarter.waitFor { text(R.string.txt_verification_code_error) == ShadowToast.getTextOfLatestToast() }
        AppStarter.pass(500)
        // Half a second after the refused code, the page must still be open.
        assertFalse(page.get().isFinishing)

        retype(sentCode())
        tap(R.string.done)
        AppStarter.waitFor { page.get().isFinishing }
        assertEquals("10001", account("13900000002")!!.get("bizId").asString)
    }

    @Test
    fun deleteAccountRefusesAWrongCodeThenDeletesItAndItsSignInIsRefused() {
        val center = openAccountPage()
        val page = opens(center) { tap(R.string.delete_account) }
        tap(R.string.txt_delete_account_confirm)
        AppStarter.waitFor { shown(R.string.txt_verify_phone) }
        type("135790")
        tap(R.string.txt_delete_account_confirm)
        AppStarter.waitFor { shown(R.string.txt_verification_code_error) }
        // The refused code deleted nothing: exactly one account is still stored.
        assertEquals(1, CloudServer.state().arr("accounts").size())

        // Cleared so that the intent read after deletion is the one the deletion sent.
        shadowOf(app).clearNextStartedActivities()
        retype(sentCode())
        tap(R.string.txt_delete_account_confirm)
        AppStarter.waitFor { AccountStore.getAccessToken() == null }
        assertNull(account(AppStarter.DEMO_PHONE))
        assertNull(AccountStore.getUserInfo())

        // MainActivity (single task) takes the intent to its setting tab; the pages above it go.
        val intent = shadowOf(app).nextStartedActivity
        page.pause()
        main!!.newIntent(intent).restart().resume()
        page.stop().destroy()
        center.destroy()
        AppStarter.pass(1000)
        val row = AppStarter.viewWithText(AppStarter.screen(main!!.get()), text(R.string.txt_not_login))
        AppStarter.openLoginPage(main!!) { AppStarter.tap(row) }
        compose.onNode(AppStarter.iconAbove(compose, text(R.string.txt_login_by_password))).performClick()
        logInWith(AppStarter.DEMO_PHONE, AppStarter.DEMO_PASSWORD)
        // The deleted account's phone and old password are refused, and no token is stored.
        AppStarter.waitFor { shown(R.string.txt_incorrect_account_or_password) }
        assertNull(AccountStore.getAccessToken())
    }
}
