/*
 * Shows a Compose screen for turning a light device's rhythm mode on or off. The device id and the
 * starting switch state are read once from the launching intent and passed into LightRhythmScreen.
 * That screen lays out a white top bar, whose back button finishes the activity, then the switch
 * row, an image and four description paragraphs. Each switch change is sent through
 * LightDeviceManager.setRhythmOnOff, and a nonzero result code shows an error toast.
 */
package com.meizu.smarthome.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.manager.device.LightDeviceManager
import com.meizu.smarthome.util.ToastUtils

class LightRhythmActivity : ComponentActivity() {

    companion object {
        /**
         * Passed as the first argument of every setRhythmOnOff call from this screen.
         */
        const val TAG = "SM_LightRhythmActivity"
        /**
         * Callers must use these exact extra keys. A missing id becomes an empty string, and a
         * missing state becomes false.
         */
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_RHYTHM_STATE = "rhythm_state"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty id is not rejected here and still reaches setRhythmOnOff when the switch
        // changes.
        val deviceId = intent.getStringExtra(KEY_DEVICE_ID) ?: ""
        val rhythmState = intent.getBooleanExtra(KEY_RHYTHM_STATE, false)

        setContent {
            LightRhythmScreen(
                deviceId = deviceId,
                rhythmState = rhythmState,
                onBackPressed = { finish() }
            )
        }
    }

    /**
     * rhythmState is only the starting value handed to AppSwitchPreference, and this function
     * holds no switch state of its own.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun LightRhythmScreen(deviceId: String, rhythmState: Boolean, onBackPressed: () -> Unit) {
        // The content applies paddingValues so the column starts below the top bar rather than
        // under it.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        IconButton(onClick = onBackPressed) {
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
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {

                AppSwitchPreference(
                    stringResource(id = R.string.txt_light_rhythm),
                    rhythmState,
                    {
                        // The new switch value `it` is forwarded as the on/off flag, and the
                        // result code comes back through the trailing lambda.
                        LightDeviceManager.setRhythmOnOff(TAG, deviceId, it) { code ->
                            if (!isFinishing && !isDestroyed && code != 0) {
                                // The toast is skipped while the activity is finishing or
                                // destroyed, so a code that arrives after the user leaves shows
                                // nothing.
                                ToastUtils.showErrorTip(this@LightRhythmActivity, code!!)
                            }
                        }
                    }
                )

                // The image and the four paragraphs appear in this fixed order, and verticalScroll
                // lets them scroll on short screens.
                LightRhythmImg()
                LightRhythmDesc(stringResource(id = R.string.txt_light_rhythm_desc1))
                LightRhythmDesc(stringResource(id = R.string.txt_light_rhythm_desc2))
                LightRhythmDesc(stringResource(id = R.string.txt_light_rhythm_desc3))
                LightRhythmDesc(stringResource(id = R.string.txt_light_rhythm_desc4))
            }
        }
    }

    @Composable
    fun LightRhythmDesc(desc: String) {
        // 0x8A000000 is black with alpha 0x8A (138 of 255, about 54%), which gives grey body text.
        Text(
            text = desc,
            modifier = Modifier.padding(start = 20.dp, top = 32.dp, end = 20.dp, bottom = 0.dp),
            color = Color(0x8A000000),
            fontSize = 15.sp
        )
    }

    @Composable
    fun LightRhythmImg() {
        // A null contentDescription marks the image as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(id = R.drawable.img_light_rhythm),
            contentDescription = null,
            modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 10.dp).fillMaxWidth(),
        )
    }
}
