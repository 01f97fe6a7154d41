/*
 * Builds the account center screen as one scrollable column: avatar and user id rows, a phone bind
 * or modify entry, a password entry, a delete account entry and a logout button. The phone number
 * comes from the view model's flow and is collected as Compose state, so a new emission redraws
 * the phone entry. Each entry opens another page through ComposeActivity.start with a page type.
 * Logout is two steps: the button only sets a locally remembered flag, and the confirmation
 * dialog's positive button calls the view model's logout.
 */
package com.meizu.smarthome.compose.biz.login.page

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import com.meizu.smarthome.compose.biz.login.viewmodel.AccountCenterViewModel
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.AppPreference
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.manager.FlymeAccountManager

/**
 * The view model defaults to viewModel(), which returns the instance scoped to the nearest
 * ViewModelStoreOwner, so recompositions reuse the same model and its flow.
 */
@Composable
fun AccountPage(model: AccountCenterViewModel = viewModel()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val context = LocalContext.current
        // A null or empty value shows the bind title with the unbind summary; any other value
        // shows the modify title with the number itself as summary.
        val phone by model.phoneFlow.collectAsState()
        // This is read directly rather than collected from a flow, and it decides whether the
        // password entry is shown.
        val flymeLogin = model.isFlymeLogin
        // This sits in the composable body, so it runs again on every recomposition of this
        // column, not just once.
        model.initEvent()
        // The remember call keeps the dialog flag across recompositions but not across leaving the
        // composition.
        var showLogoutDialog by remember {
            mutableStateOf(false)
        }
        Avatar()
        Biz_ID()
        Divider(modifier = Modifier.padding(top = 20.dp, bottom = 20.dp))
        //手机号绑定
        AppPreference(
            title =
                if (!phone.isNullOrEmpty())
                    stringResource(R.string.txt_modify_phone)
                else stringResource(R.string.txt_bind_phone),
            summary =
                if (!phone.isNullOrEmpty())
                    phone else stringResource(R.string.txt_unbind),
            onClick = { ComposeActivity.start(context, ComposePageType.PHONE_BIND) }
        )

        // The password entry and its spacer appear only when the account is not a Flyme login.
        if (!flymeLogin) {
            //修改密码
            Spacer(modifier = Modifier.height(5.dp))
            AppPreference(
                title = stringResource(R.string.txt_modify_password),
                onClick = { ComposeActivity.start(context, ComposePageType.MODIFY_PASSWORD) }
            )
        }

        Divider(modifier = Modifier.padding(top = 15.dp, bottom = 15.dp))

        //注销账号
        AppPreference(
            title = stringResource(id = R.string.delete_account),
            onClick = { ComposeActivity.start(context, ComposePageType.DELETE_ACCOUNT) }
        )

        Spacer(modifier = Modifier.weight(1f))
        //退出登录
        val logoutText = stringResource(R.string.logout_account)
        // Tapping only raises the flag; nothing is logged out until the dialog is confirmed.
        LargeButton(text = logoutText, onClick = { showLogoutDialog = true })


        // The dialog stays in the composition and is shown or hidden through visible. Dismissing
        // clears the flag, while the positive button passes the context to the view model's
        // logout.
        AppAlertDialog(
            visible = showLogoutDialog,
            title = stringResource(R.string.logout_account),
            message = stringResource(R.string.confirm_logout_account),
            posStr = stringResource(R.string.btn_ok),
            navStr = stringResource(R.string.txt_cancel),
            onDismissRequest = {
                showLogoutDialog = false
            },
            onPosClick = {
                model.onClickLogout(context)
            }
        )
    }
}

/**
 * Shows a fixed drawable clipped to a 45dp circle, not an image from the account.
 */
@Composable
private fun Avatar(){
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(25.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = stringResource(id = R.string.head_icon), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Image(
            painter = painterResource(id = R.drawable.ic_avatar),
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
            .padding(start = 25.dp, top = 10.dp, end = 25.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = stringResource(id = R.string.user_id), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The id is fetched from the manager on each composition of this row and is not observed,
        // so later changes appear only when the row recomposes.
        val bizId = FlymeAccountManager.getBizId()
        // An alpha of 0x8A is 138 of 255, so this is black at about 54% opacity.
        Text(text = bizId, fontSize = 14.sp, color = Color(0x8A000000))
    }
}


/**
 * The caller's modifier is applied before the full width and the 25dp side padding. For example,
 * AccountPage's top and bottom padding of 20dp adds vertical space outside the line, and the line
 * is drawn 1dp thick in black at alpha 0x0A, about 4% opacity.
 */
@Composable
private fun Divider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = Modifier
        .then(modifier)
        .fillMaxWidth()
        .padding(start = 25.dp, end = 25.dp),
        thickness = 1.dp,
        color = Color(0x0A000000)
    )
}
