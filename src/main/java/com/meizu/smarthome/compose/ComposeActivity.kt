/*
 * Opens one Compose page, chosen by the ComposePageType enum on the intent, inside a white
 * scaffold with a title bar. The companion's start, startWithDeviceId and startForResult all build
 * the intent through makeIntent, which stores the page type and an optional bundle. onCreate reads
 * these back, takes the device id from the intent first and from the bundle second, and Page
 * dispatches on the type. startForResult registers a one-shot launcher under a fresh key on the
 * caller's activity result registry and unregisters it once the result arrives.
 */
package com.meizu.smarthome.compose

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import com.meizu.smarthome.bean.LoginResult
import com.meizu.smarthome.compose.biz.feature.AiSleepCompanionPage
import com.meizu.smarthome.compose.biz.feature.LaboratoryPage
import com.meizu.smarthome.compose.biz.feature.LightSleepAid
import com.meizu.smarthome.compose.biz.feature.LightSleepPage
import com.meizu.smarthome.compose.biz.feature.LightWakeUpPage
import com.meizu.smarthome.compose.biz.feature.NightLightPage
import com.meizu.smarthome.compose.biz.login.page.AccountPage
import com.meizu.smarthome.compose.biz.login.page.DeleteAccountPage
import com.meizu.smarthome.compose.biz.login.page.LoginPage
import com.meizu.smarthome.compose.biz.login.page.PasswordModifyPage
import com.meizu.smarthome.compose.biz.login.page.PasswordResetPage
import com.meizu.smarthome.compose.biz.login.page.PasswordSettingPage
import com.meizu.smarthome.compose.biz.login.page.PhoneBindPage
import com.meizu.smarthome.compose.biz.policy.page.ServiceModePage
import com.meizu.smarthome.compose.page.BodyReactivePage
import com.meizu.smarthome.compose.page.FabricBindPage
import com.meizu.smarthome.compose.page.FocusModePage
import com.meizu.smarthome.compose.page.ScreenDisplayPage
import com.meizu.smarthome.compose.page.SenseDistancePage
import com.meizu.smarthome.compose.page.SenseDurationPage
import com.meizu.smarthome.util.ActivityJumpUtils

/**
 * Hosts every [ComposePageType]: a title bar with the page type's title and a back icon, and below
 * it the page chosen by the page type, fed from the bundle and the device id of the intent.
 */
@OptIn(ExperimentalMaterial3Api::class)
class ComposeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pageType = IntentCompat.getSerializableExtra(intent, KEY_PAGE_TYPE, ComposePageType::class.java)
        // An intent without a readable page type has nothing to show, so the activity closes
        // before any content is set.
        if (pageType == null) {
            finish()
            return
        }
        // A missing bundle becomes an empty one, so every read in Page falls back to its default:
        // getBoolean gives false, getInt gives the default it is passed, and loginResult gives
        // null.
        val bundle = intent.getBundleExtra(KEY_BUNDLE) ?: Bundle()
        // startWithDeviceId puts the id on the intent; start passes it inside the bundle.
        val deviceId = intent.getStringExtra(KEY_DEVICE_ID) ?: bundle.getString(KEY_DEVICE_ID) ?: ""
        // The page type, bundle and device id read above are captured by this content lambda, so
        // the page is composed from the values of the creating intent.
        setContent {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    TopAppBar(
                        title = { Text(pageType.title) },
                        navigationIcon = {
                            // Goes through the dispatcher so a page's BackHandler sees it too.
                            IconButton(onClick = { onBackPressedDispatcher.onBackPressed() }) {
                                ComposableSingletons.backArrowIcon()
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors().copy(containerColor = Color.White)
                    )
                },
                containerColor = Color.White
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    Page(pageType, bundle, deviceId)
                }
            }
        }
    }

    @Composable
    private fun Page(pageType: ComposePageType, bundle: Bundle, deviceId: String) {
        when (pageType) {
            ComposePageType.LOGIN -> LoginPage()
            ComposePageType.ACCOUNT -> AccountPage()
            // A null login result is passed on as it is, so this page opens even when the bundle
            // lacks one.
            ComposePageType.PHONE_BIND -> PhoneBindPage(loginResult(bundle))
            ComposePageType.MODIFY_PASSWORD -> PasswordModifyPage()
            ComposePageType.RESET_PASSWORD -> PasswordResetPage()
            ComposePageType.SETTING_PASSWORD -> {
                // Without a login result nothing is drawn here, and only the title bar and white
                // background show.
                val result = loginResult(bundle)
                if (result != null) PasswordSettingPage(result)
            }
            ComposePageType.DELETE_ACCOUNT -> DeleteAccountPage(bundle.getBoolean(KEY_JUMP_FLYME_LOGIN))
            ComposePageType.FABRIC_BIND -> FabricBindPage(deviceId)
            ComposePageType.FOCUS_MODE -> FocusModePage(deviceId)
            ComposePageType.BODY_REACTIVE -> BodyReactivePage(deviceId)
            ComposePageType.SCREEN_DISPLAY -> ScreenDisplayPage(deviceId)
            // Uses the bundle's value, or 2 when it is absent; SENSE_DURATION below falls back to
            // 1 in the same way.
            ComposePageType.SENSE_DISTANCE -> SenseDistancePage(bundle.getInt(KEY_BODY_REACTIVE_DISTANCE, 2))
            ComposePageType.SENSE_DURATION -> SenseDurationPage(bundle.getInt(KEY_NO_BODY_TIME, 1))
            ComposePageType.LABORATORY -> LaboratoryPage(deviceId)
            ComposePageType.LIGHT_SLEEP -> LightSleepPage(deviceId)
            ComposePageType.NIGHT_LIGHT -> NightLightPage(deviceId)
            ComposePageType.AI_SLEEP_COMPANION -> AiSleepCompanionPage(deviceId)
            ComposePageType.LIGHT_SLEEP_AID -> LightSleepAid(deviceId)
            ComposePageType.LIGHT_WAKE_UP -> LightWakeUpPage(deviceId)
            ComposePageType.SERVICE_MODE -> ServiceModePage()
        }
    }

    /**
     * Reads the LoginResult stored under KEY_LOGIN_RESULT through BundleCompat, so the same typed
     * read works on every API level; a missing entry yields null.
     */
    private fun loginResult(bundle: Bundle): LoginResult? =
        BundleCompat.getParcelable(bundle, KEY_LOGIN_RESULT, LoginResult::class.java)

    companion object {
        private const val KEY_PAGE_TYPE = "page_type"
        private const val KEY_BUNDLE = "bundle"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LOGIN_RESULT = "login_result"
        private const val KEY_JUMP_FLYME_LOGIN = "jump_flyme_login"
        private const val KEY_BODY_REACTIVE_DISTANCE = "body_reactive_distance"
        private const val KEY_NO_BODY_TIME = "no_body_time"

        // Gives each startForResult registration its own key. It lives in the companion object, so
        // keys stay distinct across all instances in the process.
        private var resultKeySeq = 0

        // The bundle is stored under KEY_BUNDLE only when one is given; otherwise onCreate falls
        // back to an empty Bundle.
        private fun makeIntent(context: Context, pageType: ComposePageType, bundle: Bundle?): Intent {
            val intent = Intent(context, ComposeActivity::class.java)
            intent.putExtra(KEY_PAGE_TYPE, pageType)
            if (bundle != null) {
                intent.putExtra(KEY_BUNDLE, bundle)
            }
            return intent
        }

        // A device id can travel inside the bundle under "device_id"; onCreate looks there when
        // the intent itself has no such extra.
        fun start(context: Context, pageType: ComposePageType, bundle: Bundle? = null) {
            ActivityJumpUtils.startActivitySafely(context, makeIntent(context, pageType, bundle))
        }

        fun startWithDeviceId(context: Context, pageType: ComposePageType, deviceId: String?) {
            val intent = makeIntent(context, pageType, null)
            // A null id is stored as a null extra. Because this intent has no bundle, onCreate
            // then ends up with an empty device id.
            intent.putExtra(KEY_DEVICE_ID, deviceId)
            ActivityJumpUtils.startActivitySafely(context, intent)
        }

        /**
         * Opens the page and hands the page's result intent (null when it set none) to [onResult].
         * Only a [ComponentActivity] can receive a result; from any other context the page just opens.
         */
        fun startForResult(
            context: Context,
            pageType: ComposePageType,
            bundle: Bundle?,
            onResult: (Intent?) -> Unit
        ) {
            val intent = makeIntent(context, pageType, bundle)
            if (context !is ComponentActivity) {
                // On this path onResult is never called.
                ActivityJumpUtils.startActivitySafely(context, intent)
                return
            }
            // The first call uses the key "compose_activity_result_0", the next
            // "compose_activity_result_1", and so on, so overlapping requests do not share a
            // callback.
            val key = "compose_activity_result_" + (resultKeySeq++)
            // Declared before register so the callback can refer to it. By the time a result is
            // delivered it has been assigned, because launch runs only after register returns.
            var launcher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
            // Registering on the registry directly, without a lifecycle owner, is allowed at any
            // time, such as from a click handler. The caller must then unregister it, which the
            // callback does before passing the result on.
            launcher = context.activityResultRegistry.register(
                key, ActivityResultContracts.StartActivityForResult()
            ) { result ->
                launcher?.unregister()
                // result.data is null when the page finished without setting a result intent.
                onResult(result.data)
            }
            launcher.launch(intent)
        }
    }
}
