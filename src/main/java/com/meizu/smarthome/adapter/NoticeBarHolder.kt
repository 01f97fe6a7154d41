/*
 * Shows notices from NoticeRepository in a RecyclerView row as a Compose bar. The bar shows one
 * notice at a time and slides to the next whenever the repository's shown index changes. On
 * construction it attaches the hosting Activity's lifecycle, view model store and saved-state
 * owners to the window's decor view, then sets Compose content with a density scaled to the screen
 * width. The close button runs the callback stored by bindView, clears it, and tells the
 * repository the bar was closed by hand. Tapping a notice that has a link opens that link in
 * PolicyContainerActivity.
 */
package com.meizu.smarthome.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.meizu.smarthome.R
import com.meizu.smarthome.activity.PolicyContainerActivity
import com.meizu.smarthome.repository.NoticeRepository
import com.meizu.smarthome.util.ActivityJumpUtils
import rx.functions.Action0

class NoticeBarHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bindView and cleared after the first close tap, so each bound callback runs at most
     * once.
     */
    private var _closeCallback: Action0? = null
    private val _composeView = itemView.findViewById<ComposeView>(R.id.compose_view)
    /**
     * Content is only set when the item view's context is an Activity; with any other context the
     * ComposeView is never given content.
     */
    init {
        (itemView.context as? Activity)?.run {
            window?.decorView?.let { decorView ->
                decorView.setViewTreeLifecycleOwner(this as? LifecycleOwner)
                decorView.setViewTreeViewModelStoreOwner(this as? ViewModelStoreOwner)
                decorView.setViewTreeSavedStateRegistryOwner(this as? SavedStateRegistryOwner)
                _composeView.setContent {
                    val width = LocalContext.current.resources.displayMetrics.widthPixels
                    // Scales density so that 392 dp spans the full screen width. For example, a
                    // 1080 px wide screen gives a factor of about 2.755, so 15.dp is about 41 px.
                    // Setting fontScale to 1 ignores the user's font size setting.
                    val factor = width / 392f
                    val density = Density(density = factor, fontScale = 1f)
                    CompositionLocalProvider(LocalDensity provides density) {
                        NoticeBar()
                    }
                }
            }
        }
    }


    @SuppressLint("UnrememberedMutableState")
    @Composable
    private fun NoticeBar() {
        // Both flows are collected as Compose state, so a change to either one recomposes the bar.
        val index by NoticeRepository.showIndexFlow.collectAsState()
        val noticeList by NoticeRepository.noticeListFlow.collectAsState()
        // With an empty list nothing is drawn, and noticeList is never indexed.
        if (noticeList.isNotEmpty()) {
            Column (
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(modifier = Modifier.height(15.dp))

                Surface(
                    modifier = Modifier
                        .padding(start = 8.dp, end = 8.dp)
                        .height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                ) {
                    Row(modifier = Modifier.padding(start = 15.dp, end = 7.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        Image(painter = painterResource(R.drawable.ic_notice),
                            modifier = Modifier.size(18.dp),
                            contentDescription = null)
                        // Animates on each change of index. The new notice slides in from below by
                        // its full height while the old one slides out. The index is used directly
                        // to look up the list, so it must lie within the list's bounds.
                        AnimatedContent(targetState = index,
                            modifier = Modifier.padding(start = 10.dp, end = 10.dp).weight(1f),
                            transitionSpec = { slideInVertically() { it } togetherWith slideOutVertically() },
                            content = {
                                val item = noticeList[it]
                                NoticeText(item.message, item.link)
                            }
                        )
                        Box(
                            contentAlignment = Alignment.TopStart,
                            modifier = Modifier.size(25.dp).composed {
                                clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                                    // The callback is cleared after it is called, so another tap
                                    // before the next bindView only updates the repository.
                                    _closeCallback?.call()
                                    _closeCallback = null
                                    NoticeRepository.setNoticeBarInvisibleManual()
                                }
                            }
                        ) {
                            Image(
                                painter = painterResource(R.drawable.ic_notice_close),
                                contentDescription = null,
                                modifier = Modifier.size(12.dp, 14.dp).align(Alignment.Center)
                            )
                        }
                    }
                }
            }
        }
    }



    @Composable
    private fun NoticeText(text: String, link: String?) {
        // The link icon and the tap action are enabled only when the link is neither null nor
        // empty.
        val showIcon = !link.isNullOrEmpty()
        val context = LocalContext.current
        // The inline slot is always appended. When there is no link, the icon is hidden with alpha
        // 0 rather than removed, so the text takes the same space either way.
        val text = buildAnnotatedString {
            append(text)
            appendInlineContent(id = "inlineContent", alternateText = "[myBox]")
        }
        // This id must match the id passed to appendInlineContent, or the placeholder gets no
        // content.
        val id = "inlineContent"
        // Reserves a 14 sp square centred on the text line for the icon.
        val placeholder = Placeholder(
            width = 14.sp,
            height = 14.sp,
            PlaceholderVerticalAlign.TextCenter
        )
        val inlineContent = mapOf(Pair(first = id, InlineTextContent(
            placeholder = placeholder) {
            Image(painter = painterResource(R.drawable.ic_notice_link),
                contentDescription = null,
                modifier = Modifier.size(14.dp, 14.dp).alpha(alpha = if (showIcon) 1f else 0f)
            )
        }))
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .defaultMinSize(minHeight = 30.dp)
                .background(Color.White)
                .composed {
                    clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                        if (showIcon) {
                            // Reached only when showIcon is true, so the link is non-empty here.
                            // orEmpty only satisfies the non-null parameter type. The title is
                            // passed as an empty string.
                            val intent = PolicyContainerActivity.makeIntent(context,"", link.orEmpty())
                            ActivityJumpUtils.startActivitySafely(context, intent)
                        }
                    }
                },
        ) {
            // The text is limited to two lines and ends in an ellipsis when it overflows.
            Text(
                text = text, color = Color(0xFF4280F0),
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                inlineContent = inlineContent,
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }
    }

    /**
     * Replaces any earlier callback, including one that has not been called yet.
     */
    fun bindView(closeCallback: Action0) {
        _closeCallback = closeCallback
    }
}
