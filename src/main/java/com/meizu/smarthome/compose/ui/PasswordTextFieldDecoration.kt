/*
 * Draws the frame around a password text field: a rounded row holding a hint, the field itself, an
 * optional clear button and a show/hide icon. The class keeps no state of its own. It reads and
 * writes the caller's MutableState objects for the text and the visibility flag, so recomposition
 * follows their changes. Clearing empties the text state and then calls onTextChange with an empty
 * string. The icon only flips passwordHidden and swaps its own image.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

internal class PasswordTextFieldDecoration(
    private val isError: Boolean,
    private val remote: String,
    private val readOnly: Boolean,
    private val hint: String,
    private val textState: MutableState<String>,
    private val onTextChange: (String) -> Unit,
    private val passwordHidden: MutableState<Boolean>
) {

    @Composable
    fun decorateTextField(
        innerTextField: @Composable () -> Unit
    ) {
        // One fill color picked by the system theme, used both for the inner background and for
        // the outer layer when there is no error.
        val grayColor =
            if (isSystemInDarkTheme()) Color(0xFF1F1F1F) else Color(0xFFF7F7F7)
        // The border comes from layering. The outer background is red only when isError is set and
        // remote is non-empty. The 1dp padding then insets a gray inner background, so a 1dp red
        // ring shows around it. Otherwise both layers are gray and no border is visible. Corners
        // of 18 and 17 percent keep the inner curve close to the outer one.
        Row(
            modifier = Modifier
                .padding(2.dp)
                .fillMaxWidth()
                .background(
                    if (isError && remote.isNotEmpty()) Color.Red else grayColor,
                    shape = RoundedCornerShape(18)
                )
                .padding(1.dp)
                .background(grayColor, shape = RoundedCornerShape(17)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(
                Modifier.width(10.dp)
            )
            // weight(1f) gives the text area all width left after the fixed spacers and icons, so
            // the icons stay at the right end.
            Box(
                modifier = Modifier
                    .padding(
                        start = 0.dp,
                        top = 7.dp,
                        end = 7.dp,
                        bottom = 7.dp
                    )
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Box stacks its children, so the hint sits beneath the real field and disappears
                // as soon as any character is entered.
                if (textState.value.isEmpty()) {
                    Text(
                        text = hint,
                        color = Color(0xFFCCCCCC),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                innerTextField()
            }

            // Clear button and divider appear only for non-empty, editable text. The visibility
            // icon below has no readOnly check and still toggles.
            if (textState.value.isNotEmpty() && !readOnly) {
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_clean),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 10.dp)
                            .size(20.dp)
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null ) {
                                // State is reset before notifying, in the same order as
                                // PasswordInputFilter. An empty string would pass that filter's
                                // checks anyway.
                                textState.value = ""
                                onTextChange("")
                            },
                        contentScale = ContentScale.Inside
                    )
                    VerticalDivider(
                        modifier = Modifier
                            .height(20.dp)
                            .padding(end = 10.dp),
                        thickness = 1.dp,
                        color = Color(0xFFE4E4E4)
                    )
                }

            }
            Image(
                painter = painterResource(
                    id = if (passwordHidden.value) R.drawable.ic_login_input_password_default
                    else R.drawable.ic_login_input_password_pressed
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null ) {
                        passwordHidden.value = !passwordHidden.value
                    },
                contentScale = ContentScale.Inside
            )
            Spacer(
                Modifier.width(10.dp)
            )
        }
    }
}
