/*
 * Shows a full-size white panel with a top divider, a delete icon and a delete label, sliding
 * vertically in and out as `visible` changes. When `selected` is true the whole panel is drawn at
 * half opacity, and `selected` is also passed to `noRippleClickable` along with the click handler.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

@Composable
fun SelectionBottomLayout(visible: Boolean, selected: Boolean, onClick: () -> Unit) {
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically {
            // The lambda gets the content's full height, so returning it places the panel one full
            // height below its slot and it slides up into view.
            it
        },
        exit = slideOutVertically {
            // Same offset on exit, so the panel slides back down out of its own bounds.
            it
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .alpha(
                    if (selected) {
                        // Selected state dims everything in the column, including the divider,
                        // icon and text.
                        0.5f
                    } else {
                        1f
                    }
                )
                .noRippleClickable(selected) {
                    onClick()
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0x0a000000)
            )
            Image(
                painter = painterResource(id = R.drawable.ic_delete),
                contentDescription = null,
                modifier = Modifier
                    .padding(
                        top = 20.dp
                    )
                    .size(20.dp),
                contentScale = ContentScale.Inside
            )
            Text(
                text = stringResource(id = R.string.delete),
                modifier = Modifier.padding(
                    top = 5.dp
                ),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
