/*
 * Shows the failure screen after a device pairing attempt, using the error code, MAC, room id and
 * source that the companion start method puts into the Intent. onCreate copies those extras into
 * fields before setContent, so Content reads them during composition. Content picks one of three
 * guidance blocks from the error code. The top-bar back icon, the repair button and the home menu
 * item all call reScan, which reopens AutoScanActivity with the same room id and source and then
 * finishes this screen. The only other navigation is the fallback block's solution link, which
 * opens a fixed FAQ entry and keeps this screen open.
 */
package com.meizu.smarthome.compose.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.activity.FAQDetailActivity
import com.meizu.smarthome.bean.FAQBean
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity
import com.meizu.smarthome.compose.biz.timing.DensityFixed
import com.meizu.smarthome.compose.noRippleClickable
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.loader.FAQLoader
import com.meizu.smarthome.util.ActivityJumpUtils
import com.meizu.smarthome.util.LogUtil

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
class PairFailedActivity : ComponentActivity() {

    /**
     * Defaults to 0 when the Intent has no room id, and is passed back unchanged to
     * AutoScanActivity by reScan.
     */
    private var mRoomId: Long = 0L
    private var mFromSource: String? = null
    /**
     * Stays null if the extra is missing, and the MAC line then renders the literal text "MAC:
     * null".
     */
    private var errMac: String? = null
    /**
     * A missing extra gives 0, which matches no listed code, so Content shows the generic solution
     * block.
     */
    private var errCode: Int = 0

    @Composable
    fun Content() {
        // With enabled set to false this handler is inactive, so a system back press gets the
        // default handling rather than reScan; the overridden finish still applies the exit
        // animation.
        BackHandler(false) {
            reScan()
        }
        // The app bar and the body both use a white container, so the screen has one solid
        // background.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = {
                        PairFailedAppBarTitle()
                    },
                    navigationIcon = {
                        IconButton(onClick = {
                            reScan()
                        }) {
                            PairFailedBackIcon()
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors().copy(
                        containerColor = Color.White
                    )
                )
            },
            containerColor = Color.White
        ) { paddingValues ->
            Column(
                modifier = Modifier.padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This headline appears for every error code; only the block inside the Surface
                // below changes with the code.
                Text(
                    text = stringResource(R.string.config_error),
                    color = Color(0xE6000000),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif
                )

                Image(
                    painter = painterResource(R.drawable.set_trip_failed),
                    contentDescription = null,
                    modifier = Modifier.padding(top = 25.dp)
                )

                Spacer(modifier = Modifier.height(10.dp))

                // The label and code are joined as plain strings, so errCode 201 renders as the
                // label followed by ": 201".
                Text(
                    text = stringResource(R.string.txt_err_code) + ": " + errCode,
                    color = Color(0x73000000),
                    fontSize = 15.sp
                )

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = "MAC: ${errMac}",
                    color = Color(0x73000000),
                    fontSize = 15.sp,
                )

                // weight(1f) gives the Surface all the column height left over, which pushes
                // LargeButton to the bottom of the screen.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 30.dp),
                    content = {
                        Column(
                            modifier = Modifier
                                .background(Color.White)
                                .fillMaxSize()
                                .padding(start = 40.dp, end = 25.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Branches are matched by exact value: 222 falls in the network
                            // timeout group, while 0 or 999 reach else.
                            when (errCode) {
                                // These codes share the Bluetooth connection failure text, its
                                // reasons and the reset hint.
                                101,
                                240,
                                201,
                                202,
                                203,
                                233,
                                234,
                                235 -> {
                                    Text(
                                        text = stringResource(R.string.txt_ble_connect_failed),
                                        modifier = Modifier.align(Alignment.CenterHorizontally),
                                        color = Color(0xFF000000),
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = FontFamily.SansSerif
                                    )
                                    Spacer(modifier = Modifier.height(45.dp))
                                    Text(
                                        text = stringResource(R.string.txt_check_tip),
                                        color = Color(0x73000000),
                                        fontSize = 15.sp
                                    )

                                    Spacer(modifier = Modifier.height(20.dp))
                                    // The "tnum" OpenType feature gives every digit the same
                                    // width, so numbered reasons in this text line up.
                                    Text(
                                        text = stringResource(R.string.txt_ble_connect_failed_reason),
                                        color = Color(0x73000000),
                                        fontSize = 15.sp,
                                        style = LocalTextStyle.current.copy(
                                            fontFeatureSettings = "tnum"
                                        )
                                    )
                                    Spacer(modifier = Modifier.height(30.dp))
                                    Text(
                                        text = stringResource(R.string.txt_reset_tip1),
                                        color = Color(0x73000000),
                                        fontSize = 15.sp
                                    )
                                }

                                // These codes share the network timeout text, its reasons and the
                                // same reset hint as the Bluetooth group.
                                102,
                                111,
                                305,
                                204,
                                205,
                                220,
                                221,
                                222,
                                223,
                                224,
                                225,
                                226,
                                227,
                                228,
                                230,
                                231,
                                232 -> {
                                    Text(
                                        text = stringResource(R.string.txt_net_timeout),
                                        modifier = Modifier.align(Alignment.CenterHorizontally),
                                        color = Color(0xFF000000),
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Medium,
                                        fontFamily = FontFamily.SansSerif
                                    )
                                    Spacer(modifier = Modifier.height(45.dp))
                                    Text(
                                        text = stringResource(R.string.txt_check_tip),
                                        color = Color(0x73000000),
                                        fontSize = 15.sp
                                    )

                                    Spacer(modifier = Modifier.height(20.dp))

                                    Text(
                                        text = stringResource(R.string.txt_net_timeout_reason),
                                        color = Color(0x73000000),
                                        fontSize = 15.sp,
                                        style = LocalTextStyle.current.copy(
                                            fontFeatureSettings = "tnum"
                                        )
                                    )

                                    Spacer(modifier = Modifier.height(30.dp))
                                    Text(
                                        text = stringResource(R.string.txt_reset_tip1),
                                        color = Color(0x73000000),
                                        fontSize = 15.sp
                                    )

                                }

                                else -> {
                                    // The fallback block shows no reasons, only a tappable link
                                    // and a different reset hint. noRippleClickable makes the text
                                    // tappable without a ripple effect.
                                    Text(
                                        text = stringResource(R.string.txt_solution),
                                        modifier = Modifier
                                            .align(Alignment.CenterHorizontally)
                                            .noRippleClickable {
                                                jumpToErrCodeDetail()
                                            },
                                        color = Color(0xFF1368FB),
                                        fontSize = 15.sp
                                    )
                                    Spacer(modifier = Modifier.height(30.dp))
                                    Text(
                                        text = stringResource(R.string.txt_reset_tip2),
                                        modifier = Modifier.align(Alignment.CenterHorizontally),
                                        color = Color(0x73000000),
                                        fontSize = 15.sp
                                    )
                                }
                            }
                        }

                    }
                )


                // Repair uses the same reScan path as the back icon, so this screen always
                // finishes after the scan screen starts.
                LargeButton(text = stringResource(R.string.txt_repair), onClick = {
                    reScan()
                })
            }
        }
    }

    /**
     * Loads the FAQ entry for the fixed error-code id and opens it. Nothing happens when no entry
     * is found.
     */
    private fun jumpToErrCodeDetail() {
        // Both arguments of the fetchAll callback are ignored. getById is called from inside that
        // callback, so the lookup runs only after fetchAll reports back.
        FAQLoader.fetchAll { _, _ ->
            FAQLoader.getById(
                ID_ERR_CODE_DETAIL
            ) { faqBeans ->
                if (faqBeans.isNotEmpty()) {
                    // Only the first matching entry is opened; any further matches are ignored.
                    val faq = faqBeans[0]
                    realJumpToErrCodeDetail(faq)
                } else {
                    // An empty result only writes a warning, so the user sees no response to the
                    // tap.
                    LogUtil.w(TAG, "err code faq not found.")
                }
            }
        }
    }

    /**
     * Restarts scanning with the room id and source this screen received, so the scan screen keeps
     * the same context.
     */
    private fun reScan() {
        // The scan screen is started before finish is called. startActivitySafely is given this
        // activity as the Context.
        ActivityJumpUtils.startActivitySafely(
            this, AutoScanActivity.makeIntent(
                this,
                mRoomId, mFromSource
            )
        )
        // The scan screen replaces this one. Through the override below, this call also plays the
        // slide-out animation.
        finish()
    }

    /**
     * Opens the FAQ detail screen without calling finish, so returning from it comes back to this
     * failure screen.
     */
    private fun realJumpToErrCodeDetail(faq: FAQBean) {
        ActivityJumpUtils.startActivitySafely(
            this,
            FAQDetailActivity.makeIntent(application, faq)
        )
    }

    /**
     * All exits that call finish, reScan included, go through here, so each one uses the same
     * slide transition.
     */
    override fun finish() {
        super.finish()
        // overridePendingTransition is called right after super.finish so this pair of animations
        // replaces the default exit transition.
        overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fields must be set before setContent, because Content reads them while it composes.
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0)
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE)
        errMac = intent.getStringExtra(KEY_ERR_MAC)
        errCode = intent.getIntExtra(KEY_ERR_CODE, 0)

        setContent {
            // Content is composed inside DensityFixed and is given no arguments; all its data
            // comes from the fields set above.
            DensityFixed {
                Content()
            }
        }
    }

    /**
     * The toolbar home item acts like the back icon and restarts scanning; any other item falls
     * through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            reScan()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The log tag's wording differs from the class name; LogUtil uses it only for the
         * missing-FAQ warning.
         */
        private const val TAG = "SM_PairErrorActivity"
        /**
         * The FAQ id passed to getById when the user taps the solution link.
         */
        private const val ID_ERR_CODE_DETAIL = 116
        /**
         * start and onCreate share these keys, so renaming one here changes both the writer and
         * the reader together.
         */
        private const val KEY_ERR_CODE = "key_err_code"
        private const val KEY_ERR_MAC = "key_err_mac"
        private const val KEY_ROOM_ID = "key_room_id"
        private const val KEY_FROM_SOURCE = "key_from_source"

        /**
         * JvmStatic lets Java callers write PairFailedActivity.start(...) without going through
         * Companion.
         */
        @JvmStatic
        fun start(context: Context, roomId: Long, fromSource: String, errCode: Int, errMac: String) {
            // An explicit Intent aimed at this class. Every value it needs is added as an extra
            // before the launch.
            val intent = Intent(context, PairFailedActivity::class.java)
            intent.putExtra(KEY_ERR_CODE, errCode)
            intent.putExtra(KEY_ERR_MAC, errMac)
            intent.putExtra(KEY_ROOM_ID, roomId)
            intent.putExtra(KEY_FROM_SOURCE, fromSource)
            // The caller's Context is used for the launch, so this screen opens on top of
            // whichever screen called start.
            ActivityJumpUtils.startActivitySafely(context, intent)
        }
    }
}
