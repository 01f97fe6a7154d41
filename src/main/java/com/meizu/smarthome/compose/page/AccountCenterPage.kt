package com.meizu.smarthome.compose.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ComposeActivity
import com.meizu.smarthome.compose.ComposePageType
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.biz.login.viewmodel.AccountCenterViewModel
import com.meizu.smarthome.manager.FlymeAccountManager

@Composable
fun AccountPage(model: AccountCenterViewModel = viewModel()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val context = LocalContext.current
        // Starts as null until the flow emits, so the first frames show the unbound label and the
        // bind-phone title.
        val phone by model.getPhoneFlow().collectAsState(null)
        val isFlymeLogin = model.isFlymeLogin()
        model.initEvent()

        // Kept across recompositions, so the dialog stays open until dismissed.
        var showLogoutDialog by remember { mutableStateOf(false) }

        Avatar()

        Biz_ID()

        Divider(Modifier.padding(top = 20.dp, bottom = 20.dp))

        // Null and empty phone are treated alike. Both states open the same PHONE_BIND page; only
        // the labels change.
        AppPreference(
            title = if (!phone.isNullOrEmpty()) stringResource(R.string.txt_modify_phone) else stringResource(R.string.txt_bind_phone),
            values = if (!phone.isNullOrEmpty()) phone else stringResource(R.string.txt_unbind),
            action = {
                ComposeActivity.start(context, ComposePageType.PHONE_BIND)
            }
        )

        // The password row is shown only when the session is not a Flyme login.
        if (!isFlymeLogin) {
            Spacer(Modifier.height(5.dp))
            AppPreference(
                title = stringResource(R.string.txt_modify_password),
                action = {
                    ComposeActivity.start(context, ComposePageType.MODIFY_PASSWORD)
                }
            )
        }

        Divider(Modifier.padding(top = 15.dp, bottom = 15.dp))

        AppPreference(
            title = stringResource(R.string.delete_account),
            action = {
                ComposeActivity.start(context, ComposePageType.DELETE_ACCOUNT)
            }
        )

        Spacer(Modifier.weight(1f))
        LargeButton(
            text = stringResource(R.string.logout_account),
            onClick = {
                showLogoutDialog = true
            })

        // Visibility follows showLogoutDialog. Dismissing sets it back to false, and logout runs
        // only on confirm.
        AppAlertDialog(
            isShow = showLogoutDialog,
            title = stringResource(R.string.logout_account),
            message = stringResource(R.string.confirm_logout_account),
            confirmBtn = stringResource(R.string.btn_ok),
            dismissBtn = stringResource(R.string.txt_cancel),
            onDismissRequest = { showLogoutDialog = false },
            onConfirm = { model.onClickLogout(model) }
        )
    }
}

@Composable
private fun Avatar() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(25.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.head_icon),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )

        Image(
            painter = painterResource(R.drawable.ic_avatar),
            contentDescription = null,
            modifier = Modifier
                .size(45.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Inside
        )
    }
}

@Composable
private fun Biz_ID() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 25.dp, end = 25.dp, top = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,

        ) {
        Text(
            text = stringResource(R.string.user_id),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Requires a non-null biz id: the `!!` throws if FlymeAccountManager.getBizId() returns
        // null. The ARGB color 0x8A000000 is black at about 54% alpha (138/255).
        Text(
            text = FlymeAccountManager.getBizId()!!,
            color = Color(0x8A000000),
            fontSize = 14.sp
        )
    }
}

@Composable
private fun Divider(modifier: Modifier = Modifier) {
    // The 25dp side inset is added after the caller's modifier, so dividers line up with the 25dp
    // row padding. The caller supplies only the vertical spacing. The ARGB color 0x0A000000 is
    // black at about 4% alpha (10/255).
    HorizontalDivider(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 25.dp, end = 25.dp),
        thickness = 1.dp,
        color = Color(0x0A000000)
    )
}
