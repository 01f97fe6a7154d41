/*
 * Drives the app under Robolectric through its sign-in flows and checks the outcome both in
 * AccountStore and in the local cloud server's JSON state. setUp starts the server and clears
 * stored data. Each test then starts MainActivity through AppStarter and moves time on with pass
 * or waitFor, while the server runs its own threads. Tests read CloudServer.state() to learn the
 * code, token or flag the cloud now holds. tearDown destroys a live MainActivity, stops the server
 * and resets the app's process-wide statics, so the next test starts as a new process.
 */
package com.meizu.smarthome

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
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
import com.meizu.smarthome.manager.AccountStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The account from the launcher start: code and Flyme sign-in, token renewal, a scene engine's
 * request for access; against the cloud stand-in (stubs/cloud).
 */
@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    /**
     * An empty rule launches no activity: activities are built through Robolectric controllers,
     * and the rule only finds their Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Stays null if a test fails before starting the app, so tearDown has nothing to destroy.
     */
    private var main: ActivityController<MainActivity>? = null
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppStarter.useCloudStandIn()
        AppStarter.forgetEarlierRuns()
    }

    @After
    fun tearDown() {
        // Order matters: the activity goes first, then the server, then endProcess resets statics
        // and stored data for the next test.
        main?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        CloudServer.stop()
        AppStarter.endProcess()
    }

    private fun text(id: Int) = context.getString(id)

    /**
     * Returns false instead of failing when no node matches, so it can be polled inside waitFor.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Read again on each call, so it reflects tokens or flags the server has changed since the
     * last read.
     */
    private fun demoAccount() = CloudServer.state().arr("accounts")[0].asJsonObject

    @Test
    fun codeSignInTakesTheSentCodeAfterAWrongOneShowsTheError() {
        main = AppStarter.startAndAgree()
        val page = AppStarter.openLoginPage(main)
        // The page opens in code mode: phone, terms, get the code; the captcha passes.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(AppStarter.DEMO_PHONE)
        compose.onNode(hasContentDescription("checkbox")).performClick()
        compose.onNode(hasClickAction() and hasText(text(R.string.txt_get_verify_code))).performClick()
        // The login button appears only after the cloud has answered the code request.
        AppStarter.waitFor { shown(text(R.string.txt_login)) }

        // Kept as one interaction, so the same field is cleared and refilled for the second try.
        val code = compose.onAllNodes(hasSetTextAction())[0]
        // Any code other than the server's verifyCode is rejected: the error text shows and no
        // token is stored.
        code.performTextInput("135790")
        compose.onNode(hasClickAction() and hasText(text(R.string.txt_login))).performClick()
        AppStarter.waitFor { shown(text(R.string.txt_verification_code_error)) }
        assertNull(AccountStore.getAccessToken())

        code.performTextClearance()
        // The code the server generated, read from its root state just as a phone would receive
        // it.
        code.performTextInput(CloudServer.state().root.get("verifyCode").asString)
        compose.onNode(hasClickAction() and hasText(text(R.string.txt_login))).performClick()
        AppStarter.waitFor { page.get().isFinishing }
        AppStarter.backTo(main, page)

        // After code sign-in the bizId matches the demo account, isFlymeLogin stays false, and the
        // device tab drops its login entry.
        assertEquals("10001", AccountStore.getBizId())
        assertFalse(AccountStore.isFlymeLogin())
        assertNull(main!!.get().findViewById(R.id.login_click_area))
    }

    @Test
    fun aPhoneWithAFlymeAccountSignsInThroughIt() {
        // Installs the account app and adds an account whose "code" token is the demo account's
        // authCode, so the app can sign in without the login page.
        AppStarter.addFlymeAccount("demo", demoAccount().get("authCode").asString)
        main = AppStarter.startAndAgree()
        AppStarter.waitFor { AccountStore.getAccessToken() != null }
        // Gives work posted after the token arrives time to finish before the checks.
        AppStarter.pass(100)

        assertTrue(AccountStore.isFlymeLogin())
        // The pair the cloud holds (renewed if MainActivity came back on top meanwhile).
        AppStarter.waitFor { demoAccount().get("accessToken").asString == AccountStore.getAccessToken() }
        assertEquals("10001", AccountStore.getBizId())
        assertNull(main!!.get().findViewById(R.id.login_click_area))
    }

    @Test
    fun withoutAFlymeAccountTheSignInIsCancelledAndTheAccountPageOffered() {
        // A null name installs the account app and type but adds no account.
        AppStarter.addFlymeAccount(null, null)
        main = AppStarter.startAndAgree()
        val cancels = mutableListOf<String>()
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                cancels.add(intent.action!!)
            }
        }, IntentFilter("com.meizu.smarthome.action.ON_LOGIN_CANCEL"))
        // Drops earlier starts, so the next started activity is the one the tap causes.
        shadowOf(main!!.get().application).clearNextStartedActivities()

        main!!.get().findViewById<android.view.View>(R.id.login_click_area).performClick()
        AppStarter.pass(1100)

        // Exactly one cancel broadcast is sent, and no token is stored.
        assertEquals(listOf("com.meizu.smarthome.action.ON_LOGIN_CANCEL"), cancels)
        assertNull(AccountStore.getAccessToken())
        val next = shadowOf(main!!.get().application).nextStartedActivity
        // The user is sent to the system's add-account page instead.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, next.action)
    }

    @Test
    fun aReturnAnHourOnRenewsTheTokenAndOneSoonerDoesNot() {
        main = AppStarter.signIn(compose)
        AppStarter.waitFor { AccountStore.getAccessToken() == demoAccount().get("accessToken").asString }
        // A page above the device tab; the phone goes to its home screen.
        main!!.pause()
        val other = Robolectric.buildActivity(com.meizu.smarthome.activity.AboutActivity::class.java).setup()
        main!!.stop()
        other.pause().stop()

        // Ten minutes away is too short for a renewal: the token read before the return must still
        // hold afterwards.
        AppStarter.pass(10 * 60 * 1000L)
        val token = AccountStore.getAccessToken()
        other.restart().resume()
        AppStarter.pass(500)
        assertEquals("ten minutes on, the token stays", token, AccountStore.getAccessToken())

        other.pause().stop()
        // Seventy minutes in all since sign-in: the return must fetch a new token, and it must
        // equal the one the server now holds.
        AppStarter.pass(60 * 60 * 1000L)
        other.restart().resume()
        AppStarter.waitFor { AccountStore.getAccessToken() != token }
        assertEquals(demoAccount().get("accessToken").asString, AccountStore.getAccessToken())
        other.pause().stop().destroy()
    }

    @Test
    fun theSceneEnginesRequestIsAnsweredAfterTheUserAllows() {
        main = AppStarter.signIn(compose)
        val engine = SceneEngineExample(context)

        engine.requestAuth()
        AppStarter.pass(200)
        val dialog = AppStarter.shownDialog()
        assertNotNull("the auth dialog", dialog)
        assertEquals(text(R.string.txt_auth_title), AppStarter.title(dialog).toString())
        AppStarter.agree(dialog)
        AppStarter.pass(200)
        // allowed is set only by the observer after the provider reports a change.
        AppStarter.waitFor { engine.allowed != null }

        assertEquals(true, engine.allowed)
        // The cloud records the user's choice on the account as a boolean flag.
        AppStarter.waitFor { demoAccount().has("thirdPartyAllowed") }
        assertTrue(demoAccount().get("thirdPartyAllowed").asBoolean)
    }

    /**
     * The scene-engine app's part, as a short example: it asks the smart-home app for authorisation
     * through its provider and reads the answer when the provider says it changed.
     */
    private class SceneEngineExample(private val context: Context) {
        /**
         * Null until an answer is read; true only when the first column of the first row is 1.
         */
        var allowed: Boolean? = null
        private val answer = Uri.parse("content://com.meizu.smarthome.auth/auth")

        fun requestAuth() {
            val resolver = context.contentResolver
            // The observer is registered before the request is made, so a change reported during
            // the call is not missed. Passing false means only this exact URI notifies it.
            resolver.registerContentObserver(answer, false, object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    resolver.query(answer, null, null, null, null)?.use {
                        if (it.moveToFirst()) allowed = it.getInt(0) == 1
                    }
                }
            })
            // The request is a provider call on the authority; the app answers by showing its auth
            // dialog.
            resolver.call(Uri.parse("content://com.meizu.smarthome.auth"), "request_auth", null, null)
        }
    }
}
