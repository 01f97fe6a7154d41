/*
 * Shows a settings page where the user picks one of two mutually exclusive modes, complete or
 * basic, and confirms the switch in a dialog. The selected mode comes from a flow on
 * ServiceModeViewModel. Tapping the unselected row opens the matching dialog through a local flag.
 * The dialog's result clears that flag and, only on agreement, writes the new mode back to the
 * view model, which then drives the check marks through the same flow.
 */
package com.meizu.smarthome.compose.biz.policy.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.biz.policy.viewmodel.ServiceModeViewModel
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.policy.PolicyLink

@Composable
fun ServiceModePage(model: ServiceModeViewModel = viewModel<ServiceModeViewModel>().also { it.load() }) {
    // The collected value is the only source of which row shows the check, so the rows change only
    // after the view model emits a new value, not when a row is tapped.
    val isCompleteMode by model.completeModeFLow.collectAsState()
    // Each flag is cleared only inside its dialog's result callback, and that callback is reached
    // only through the positive or negative button, so nothing else here closes a dialog.
    var completeDialogOpen by remember { mutableStateOf(false) }
    var basicDialogOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 25.dp, top = 10.dp, end = 25.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Tapping the row that is already selected does nothing; only the other row opens a
        // dialog. For example, with complete mode active, only the basic row reacts.
        Item(
            stringResource(R.string.txt_complete_mode),
            isCompleteMode,
            onClick = {
                if (!isCompleteMode) {
                    completeDialogOpen = true
                }
            }
        )
        Item(
            stringResource(R.string.txt_basic_mode),
            !isCompleteMode,
            onClick = {
                if (isCompleteMode) {
                    basicDialogOpen = true
                }
            }
        )

        HorizontalDivider(
            modifier = Modifier.padding(top = 15.dp, bottom = 15.dp), thickness = 1.dp,
            color = Color(0x0A000000)
        )

        Text(stringResource(R.string.txt_complete_mode_desc), color = Color(0x8C000000))
        Text(
            stringResource(R.string.txt_basic_mode_desc),
            modifier = Modifier.padding(top = 15.dp),
            color = Color(0x8C000000)
        )
    }

    // The flag is cleared before the result is checked, so the dialog closes on either button, but
    // only agreement changes the mode. Cancel leaves the current mode as it was.
    CompleteModeDialog(completeDialogOpen) {
        completeDialogOpen = false
        if (it) {
            model.setCompleteMode(true)
        }
    }

    BasicModeDialog(basicDialogOpen) {
        basicDialogOpen = false
        if (it) {
            model.setCompleteMode(false)
        }
    }
}

/**
 * Draws one full-width 55dp selectable row with its label at the start and a check icon at the
 * end, and forwards taps to the caller without a ripple.
 */
@Composable
private fun Item(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 0.dp,
                top = 0.dp,
                end = 20.dp,
                bottom = 0.dp
            )
            .height(55.dp)
            .composed {
                // composed lets remember run inside the modifier chain, so each row keeps its own
                // interaction source across recompositions.
                val interaction = remember { MutableInteractionSource() }
                clickable(
                    interactionSource = interaction,
                    indication = null,  //禁用点击波纹
                    onClick = onClick
                )
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            color = Color(0xFF000000),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        )
        // The check is hidden with alpha 0 instead of being removed, so it still takes its 24dp
        // and the row layout stays the same whether or not the row is selected.
        Image(
            painterResource(R.drawable.ic_check),
            "",
            modifier = Modifier.size(24.dp),
            alpha = if (selected) 1f else 0f
        )
    }
}

/**
 * Confirms switching to complete mode with a body that links to both policy documents, and passes
 * true for agree and false for cancel.
 */
@Composable
private fun CompleteModeDialog(visible: Boolean, function: (Boolean) -> Unit) {
    val context = LocalContext.current
    AppAlertDialog(
        visible,
        title = stringResource(R.string.app_name),
        posStr = stringResource(R.string.txt_agree),
        navStr = stringResource(R.string.txt_cancel),
        onDismissRequest = { },
        onPosClick = { function(true) },
        onNavClick = { function(false) },
    ) {
        // The dialog text is split into segments in a string array, and the position of each
        // segment decides its role. For example, five segments become plain, agreement link,
        // plain, privacy link, plain.
        val texts = stringArrayResource(R.array.txt_complete_mode_dialog)
        val links = TextLinkStyles(style = SpanStyle(color = Color(0xFF1368FB)))
        val t = buildAnnotatedString {
            // Index 1 becomes the agreement link and index 3 the privacy link, and every other
            // index is appended as plain text. With fewer than four segments, the missing links do
            // not appear.
            texts.forEachIndexed { i, it ->
                when (i) {
                    1 -> {
                        withLink(
                            LinkAnnotation.Clickable(
                                "agreement", links,
                                LinkInteractionListener {
                                    // The context is read during composition and captured here,
                                    // because the click listener runs outside composition, where
                                    // LocalContext cannot be read.
                                    PolicyLink.openUp(context)
                                }
                            )
                        ) {
                            append(it)
                        }
                    }

                    3 -> {
                        withLink(
                            LinkAnnotation.Clickable(
                                "privacy", links,
                                LinkInteractionListener {
                                    PolicyLink.openPp(context)
                                }
                            )
                        ) {
                            append(it)
                        }
                    }

                    else -> append(it)
                }
            }
        }

        Text(
            t, Modifier.padding(start = 5.dp, end = 5.dp, bottom = 20.dp),
            style = TextStyle.Default.copy(
                color = Color(0xFF8C8C8C),
                fontSize = 15.sp
            ),
        )
    }
}

/**
 * Confirms switching to basic mode with a body that links only to the privacy document, and
 * reports the choice in the same way as the complete-mode dialog.
 */
@Composable
private fun BasicModeDialog(visible: Boolean, function: (Boolean) -> Unit) {
    val context = LocalContext.current
    // The title reuses the positive button's text and adds a question mark, so both come from one
    // string resource.
    AppAlertDialog(
        visible,
        title = stringResource(R.string.enter_basic_mode) + "?",
        posStr = stringResource(R.string.enter_basic_mode),
        navStr = stringResource(R.string.txt_cancel),
        onDismissRequest = { },
        onPosClick = { function(true) },
        onNavClick = { function(false) },
    ) {
        val texts = stringArrayResource(R.array.txt_basic_mode_dialog)
        val links = TextLinkStyles(style = SpanStyle(color = Color(0xFF1368FB)))
        val t = buildAnnotatedString {
            texts.forEachIndexed { i, it ->
                when (i) {
                    // Only index 1 is a link here. It opens the privacy document, and every other
                    // segment is plain text.
                    1 -> {
                        withLink(
                            LinkAnnotation.Clickable(
                                "privacy", links,
                                LinkInteractionListener {
                                    PolicyLink.openPp(context)
                                }
                            )
                        ) {
                            append(it)
                        }
                    }

                    else -> append(it)
                }
            }
        }

        Text(
            t, Modifier.padding(start = 5.dp, end = 5.dp, bottom = 20.dp),
            style = TextStyle.Default.copy(
                color = Color(0xFF8C8C8C),
                fontSize = 15.sp
            ),
        )
    }
}
