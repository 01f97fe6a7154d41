/*
 * Builds and shows a firmware update confirmation dialog that reports the user's choice through
 * one callback. The two button handlers and the dismiss listener share one atomic flag, so
 * whichever fires first reports and the others are ignored. The positive button is the only path
 * that reports true; the negative button, cancelling, or any other dismissal reports false.
 */
package com.meizu.smarthome.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil
import flyme.support.v7.app.AlertDialog
import rx.functions.Action1
import java.util.concurrent.atomic.AtomicBoolean

// 更新对话框
object FirmwareUpdateDialog {

    fun show(context: Context, version: String, desc: String, callback: Action1<Boolean>): Dialog {
        // 保证回调只触发一次
        val callbackGuard = AtomicBoolean(false)
        val dialog = AlertDialog.Builder(context, R.style.AppAlertDialog)
            .setTitle(StringUtil.getString(R.string.device_firmware_update))
            .setCancelable(true)
            .setNegativeButton(StringUtil.getString(R.string.txt_cancel)) { _, _ ->
                if (!callbackGuard.getAndSet(true)) callback.call(false)
            }
            .setPositiveButton(StringUtil.getString(R.string.update)) { _, _ ->
                if (!callbackGuard.getAndSet(true)) callback.call(true)
            }
            .setOnDismissListener {
                // This listener also runs when a button tap dismisses the dialog, so the shared
                // flag keeps it from sending a second, false report.
                if (!callbackGuard.getAndSet(true)) callback.call(false)
            }.create()

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_firmware_update, null)
        val textSummary = view.findViewById<TextView>(R.id.tv_summary)
        val textContent = view.findViewById<TextView>(R.id.tv_content)
        textSummary.text = StringUtil.getString(R.string.txt_firmware_update_summary1, version)
        textContent.text = desc

        dialog.setView(view)
        dialog.show()
        return dialog
    }
}
