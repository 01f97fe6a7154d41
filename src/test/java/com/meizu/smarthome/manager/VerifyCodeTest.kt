/*
 * Checks the verification-code calls of AccountManager against the in-process CloudServer. A code
 * is sent, then a wrong code is tried through checkVerifyCode and loginByCode, and both must
 * report the code error. A different code for the same phone must then pass with 0. await runs
 * each suspend call and pumps the main looper until it completes.
 */
package com.meizu.smarthome.manager

import android.os.Looper
import com.meizu.smarthome.AppStarter
import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil
import cloud.CloudServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A verification code sent to the phone is checked by the cloud; a wrong one gets the app's code error. */
@RunWith(RobolectricTestRunner::class)
class VerifyCodeTest {
    private val phone = "13800000000"

    @Before
    fun setUp() {
        AppStarter.useCloudStandIn()
        AppStarter.forgetEarlierRuns()
    }

    @After
    fun tearDown() {
        CloudServer.stop()
        AppStarter.endProcess()
    }

    private fun <T> await(block: suspend () -> T): T {
        // With Dispatchers.Unconfined, the block starts at once on the test thread and runs until
        // its first suspension, so the loop below only waits for the rest.
        val result: Deferred<T> = CoroutineScope(Dispatchers.Unconfined).async { block() }
        // At most 2000 rounds of 10 ms, about 20 seconds.
        for (i in 0 until 2000) {
            if (result.isCompleted) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // getCompleted is an experimental coroutine API, hence the suppression. If the block has
        // not finished when the loop ends, getCompleted throws IllegalStateException and the test
        // fails.
        @Suppress("OPT_IN_USAGE")
        return result.getCompleted()
    }

    @Test
    fun wrongCodeIsRefusedWithTheCodeError() {
        assertEquals(0, await { AccountManager.sendVerifyCode("", phone, 1) })

        val wrong = await { AccountManager.checkVerifyCode(phone, "135790") }
        assertEquals(AccountErrorResource.ERR_CHECK_PHONE_CODE_ERROR, wrong)
        // getMessage maps the error code to the same string resource the app shows for a wrong
        // code.
        assertEquals(StringUtil.getString(R.string.txt_verification_code_error), AccountErrorResource.getMessage(wrong))
        val login = await { AccountManager.loginByCode(phone, "135790") }
        assertEquals(AccountErrorResource.ERR_CHECK_PHONE_CODE_ERROR, login.first)
        // A login refused for a wrong code carries no second value.
        assertNull(login.second)

        // The same phone still accepts the other code after the two wrong attempts.
        assertEquals(0, await { AccountManager.checkVerifyCode(phone, "246810") })
    }
}
