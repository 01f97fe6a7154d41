/*
 * Adds a switch widget to a preference row and keeps its checked state in a field, so the state
 * outlives any one bound view. Every constructor sets the switch widget layout. onBindView
 * forwards row clicks to the caller's click listener and swallows clicks on the switch area. It
 * then applies the stored state to the switch and listens for toggles. Toggles update the field
 * first and then reach the caller's checked-change listener.
 */
package com.meizu.smarthome.view

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.meizu.common.widget.Switch
import com.meizu.smarthome.R

/**
 * @description 自定义开关偏好设置
 */
class AppSwitchPreference : Preference {
    /**
     * The switch view can be absent or replaced, so onBindView copies this value into each newly
     * bound switch.
     */
    private var _checked = false
    private var _switchButton: Switch? = null
    private var _listener: CompoundButton.OnCheckedChangeListener? = null
    private var _onClickListener: View.OnClickListener? = null
    private fun init(context: Context) {
        widgetLayoutResource = R.layout.pref_switch
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    @Deprecated("Deprecated in Java")
    override fun onBindView(view: View?) {
        super.onBindView(view)
        view?.setOnClickListener {
            // Nothing happens on a row click unless setOnClickListener was called.
            _onClickListener?.onClick(view);
        };
        // 消费开关区域的点击，避免触发整行点击
        view?.findViewById<ViewGroup>(R.id.ly_sw)?.setOnClickListener {

        };
        _switchButton = view?.findViewById(R.id.sw);
        // Re-applies the stored state each time a row view is bound.
        _switchButton?.setChecked(_checked, false);
        _switchButton?.setOnCheckedChangeListener { compoundButton, b ->
            _checked = b
            _listener?.onCheckedChanged(compoundButton, b);
        }

    }

    fun setChecked(checked: Boolean) {
        // Before the first bind _switchButton is null. Only the field changes then, and onBindView
        // applies it later.
        _switchButton?.setChecked(checked, false)
        _checked = checked
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        _listener = listener
    }

    fun setOnClickListener(listener: View.OnClickListener) {
        _onClickListener = listener
    }
}
