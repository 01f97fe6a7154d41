package com.meizu.smarthome.compose.biz.timing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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

// Bottom layout of the timing list selection: a dimmed, clickable
// column with a divider, a delete icon and a delete label.
@Composable
fun SelectionBottomLayout(
    visible: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Offsets equal the content's full height, so the layout slides in from just below its own
    // bottom edge and leaves the same way; with 120 px of height it starts at offset 120.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it })
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .alpha(if (enabled) 0.5f else 1f)
                .noRippleClickable(enabled = enabled, onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 0x0a000000 is ARGB black at alpha 10/255, about 4% opacity.
            HorizontalDivider(
                thickness = 1.dp,
                color = Color(0x0a000000)
            )
            // The icon has no content description because the text below names the action. Inside
            // shrinks a larger drawable to fit 20dp but never enlarges a smaller one.
            Image(
                painter = painterResource(id = R.drawable.ic_delete),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 20.dp)
                    .size(20.dp),
                contentScale = ContentScale.Inside
            )
            Text(
                text = stringResource(id = R.string.delete),
                modifier = Modifier.padding(top = 5.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
