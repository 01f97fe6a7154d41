/*
 * Shows a loading label whose trailing dots cycle from one to three and then to none, driven by an
 * infinitely restarting float animation that picks the suffix on each recomposition.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil

/**
 * Dot suffixes indexed by count; index 0 is used for the last quarter of each cycle.
 */
private val stepStr = listOf(
    "",
    ".",
    "..",
    "..."
)
@Composable
fun LoadingText(modifier: Modifier){
    val infiniteTransition = rememberInfiniteTransition(label = "")
    // Runs from 0 to 4 over 1500 ms and then restarts, so each one-unit band lasts about 375 ms.
    val animatedValue by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            // 动画时长 1500ms
            animation = tween(1500),
            // 当动画播放到结尾，直接跳回开头继续播放
            repeatMode = RepeatMode.Restart,
        ),
        label = "",
    )
    val loading = StringUtil.getString(R.string.loading)
    // Ranges are inclusive and checked in order, so exactly 1f picks one dot; 2.5f shows three
    // dots, and 3.5f reaches the else and shows none.
    if (animatedValue in 0f..1f) {
        Text(text =  loading+stepStr[1],modifier.width(80.dp), color = Color(0x6D000000), fontSize = 16.sp)
    }else if (animatedValue in 1f..2f) {
        Text(text =  loading+stepStr[2],modifier.width(80.dp), color = Color(0x6D000000), fontSize = 16.sp)
    }else if (animatedValue in 2f..3f) {
        Text(text =  loading+stepStr[3],modifier.width(80.dp), color = Color(0x6D000000), fontSize = 16.sp)
    }else {
        Text(text =  loading+stepStr[0],modifier.width(80.dp), color = Color(0x6D000000), fontSize = 16.sp)
    }
}
