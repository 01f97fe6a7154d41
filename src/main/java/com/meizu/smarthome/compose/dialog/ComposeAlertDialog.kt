/*
 * Builds and shows a Flyme AlertDialog. Its body is an inflated layout with a title TextView and a
 * ComposeView that holds caller-supplied composable content. show() fills that view and wires the
 * positive button to the confirm callback. It then creates the dialog, attaches the activity's
 * lifecycle, view-model and saved-state owners to the dialog's decor view, and shows it. Only
 * after that does it restyle and relabel both buttons, then return the dialog already showing.
 */
package com.meizu.smarthome.compose.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.meizu.smarthome.R
import flyme.support.v7.app.AlertDialog

class ComposeAlertDialog {
    companion object {
        /**
         * The lint check is suppressed because the layout is inflated with a null parent, and the
         * dialog supplies the container through setView.
         */
        @SuppressLint("InflateParams")
        fun show(
            context: Activity, title: String,
            isWelnonexStyle: Boolean = true,
            cancelable: Boolean = true,
            posStr: String? = null,
            negStr: String? = null,
            onConfirmCallback: () -> Unit,
            content: @Composable () -> Unit
        ): Dialog {
            val builder = AlertDialog.Builder(context, com.meizu.colortheme_limegreen.R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_compose, null)
            val titleView = view.findViewById<TextView>(R.id.title)
            val composeView = view.findViewById<ComposeView>(R.id.compose_view)
            titleView.text = title
            // setContent only stores the lambda, and composition happens when the view is attached
            // to a window, so the view-tree owners must be set before show().
            composeView.setContent { content() }

            builder.setCancelable(cancelable)
            builder.setView(view)
            // This label is only the default, because a non-null posStr replaces it after show();
            // the callback runs on click.
            builder.setPositiveButton(context.getString(R.string.btn_ok)) { _, _ ->
                onConfirmCallback()
            }
            // No listener is passed, so a tap on cancel runs none of the caller's code; negStr can
            // relabel the button later.
            builder.setNegativeButton(context.getString(R.string.txt_cancel), null)
            val dialog = builder.create()
            // The compose view inside the dialog needs the activity's owners on the dialog's decor view
            dialog.window?.decorView?.apply {
                // This cast throws ClassCastException if the activity is not a LifecycleOwner, and
                // the next two casts assume the same object also implements the other owner
                // interfaces.
                val lifeCycleOwner = context as LifecycleOwner
                setViewTreeLifecycleOwner(lifeCycleOwner)
                setViewTreeViewModelStoreOwner(lifeCycleOwner as ViewModelStoreOwner?)
                setViewTreeSavedStateRegistryOwner(lifeCycleOwner as SavedStateRegistryOwner?)
            }
            // The buttons are styled after show(), by which point the dialog has built them; the
            // ?. skips any button that getButton does not return.
            dialog.show()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                // With isWelnonexStyle true only the text colour changes; false also recolours the
                // button background.
                if (isWelnonexStyle) {
                    setTextColor(context.getColor(R.color.color_themed))
                } else {
                    setTextColor(context.getColor(R.color.actionbar_progress_color))
                    // Only a StateListDrawable whose current state drawable is a GradientDrawable
                    // gets recoloured, and any other background is left untouched.
                    background.let {
                        if (it is StateListDrawable) {
                            val drawable = it.current
                            if (drawable is GradientDrawable) {
                                drawable.setColor(0x05000000)
                                background = it
                            }
                        }
                    }
                }
                // A null posStr keeps the default OK label.
                posStr?.let { text = it }
            }
            // Gets the same treatment as the positive button, with negStr overriding the cancel
            // label.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                if (isWelnonexStyle) {
                    setTextColor(context.getColor(R.color.color_themed))
                } else {
                    setTextColor(context.getColor(R.color.actionbar_progress_color))
                    background.let {
                        if (it is StateListDrawable) {
                            val drawable = it.current
                            if (drawable is GradientDrawable) {
                                drawable.setColor(0x05000000)
                                background = it
                            }
                        }
                    }
                }
                negStr?.let { text = it }
            }
            return dialog
        }
    }
}
