package com.meizu.smarthome.compose.dialog

import android.app.Dialog
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Dismisses this dialog when the activity behind [context] is destroyed (a rotation too), then
 * hands it to [cleared], so a view model that outlives the activity drops its reference.
 */
fun <T : Dialog> T.dismissOnDestroy(context: Context, cleared: (T) -> Unit) {
    (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            dismiss()
            cleared(this)
        }
    })
}
