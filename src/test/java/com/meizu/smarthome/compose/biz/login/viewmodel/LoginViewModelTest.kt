package com.meizu.smarthome.compose.biz.login.viewmodel

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.meizu.smarthome.MainActivity
import com.meizu.smarthome.AppStarter
import com.meizu.smarthome.R
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.util.StringUtil
import cloud.CloudServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Password sign-in as the LOGIN page drives LoginViewModel, against the cloud stand-in's demo account. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var main: ActivityController<MainActivity>? = null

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

    /** The answer comes through the main thread, so it keeps running while the worker thread asks. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 2000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    /** What a person does on the page: password mode, phone, password, agree to the terms, tap login. */
    private fun signIn(activity: Activity, password: String): LoginViewModel {
        val model = LoginViewModel()
        model.onClickPasswordLogin()
        model.onPhoneNumberChange("13800000000")
        model.onInputPassword(password)
        model.onClickPolicy()
        assertTrue(model.policyAgreeFLow.value)
        model.onClickToLogin(activity)
        assertTrue(model.loggingInFlow.value)
        waitFor { !model.loggingInFlow.value }
        return model
    }

    @Test
    fun passwordSignInStoresTokenAndUser() {
        // From the launcher start through the device tab's login entry and the login page.
        main = AppStarter.signIn(compose)

        // The pair the cloud holds for the account (renewed when MainActivity came back on top).
        val account = CloudServer.state().arr("accounts")[0].asJsonObject
        // The renewed pair reaches the phone once the refresh has answered.
        waitFor { account.get("accessToken").asString == AccountStore.getAccessToken() }
        assertEquals(account.get("refreshToken").asString, AccountStore.getRefreshToken())
        assertEquals("10001", AccountStore.getBizId())
        assertFalse(AccountStore.isFlymeLogin())
        val user = AccountStore.getUserInfo()!!
        assertEquals("13800000000", user.getPhone())
        assertNull("the device tab no longer asks to sign in", main!!.get().findViewById(R.id.login_click_area))
    }

    @Test
    fun wrongPasswordShowsTheAccountError() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val model = signIn(activity, "demo12345")

        assertEquals(StringUtil.getString(R.string.txt_incorrect_account_or_password),
            model.passwordErrMsgFlow.value)
        assertNull(AccountStore.getAccessToken())
        assertEquals("", AccountStore.getBizId())
        assertFalse("the login page stays", activity.isFinishing)
    }
}
