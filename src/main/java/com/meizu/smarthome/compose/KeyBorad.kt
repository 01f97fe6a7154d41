/*
 * Exposes Compose State flags that tell whether the soft keyboard is showing. On API R and later,
 * imeVisible reads WindowInsets.isImeVisible. Below R, and in keyboardAsState on every version, a
 * global-layout listener on the current view calls updateVisibility. That listener is removed when
 * the view changes or the composable leaves.
 */
package com.meizu.smarthome.compose

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun imeVisible(): State<Boolean> {
    val isAImeVisible = remember { mutableStateOf(false) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Set during composition, so the flag changes through recomposition rather than through a
        // listener.
        isAImeVisible.value = WindowInsets.isImeVisible
    } else {
        val view = LocalView.current
        // Keyed on the view, so a new view disposes the old listener before a new one is added.
        DisposableEffect(view) {
            val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                updateVisibility(view, isAImeVisible)
            }
            view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
            onDispose {
                view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            }
        }
    }
    return isAImeVisible
}


@Composable
fun keyboardAsState(): State<Boolean> {
    val keyboardState = remember { mutableStateOf(false) }
    val view = LocalView.current
    DisposableEffect(view) {
        val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            updateVisibility(view, keyboardState)
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }
    return keyboardState
}

private fun updateVisibility(view: View, isVisible: MutableState<Boolean>) {
    val rect = Rect()
    view.getWindowVisibleDisplayFrame(rect)
    val screenHeight = view.rootView.height
    // 当键盘被打开时，屏幕可用高度会变小
    val keypadHeight = screenHeight - rect.bottom
    // 设置一个阈值来判断键盘是否可见
    isVisible.value = keypadHeight > screenHeight * 0.15
}
