package com.meizu.smarthome.iot.wifi.pick;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.meizu.smarthome.wifi.R;
import com.meizu.textinputlayout.TextInputLayout;

/**
 * Password field of the Wi-Fi key dialog: a TextInputLayout (R.id.edit_layout) holding the
 * password EditText (R.id.mc_input_text), which the dialog looks up inside this view.
 */
public class PasswordEditor extends LinearLayout {

    public PasswordEditor(Context context) {
        this(context, null);
    }

    public PasswordEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextInputLayout inputLayout = new TextInputLayout(context);
        inputLayout.setId(R.id.edit_layout);
        EditText editText = new EditText(context);
        editText.setId(R.id.mc_input_text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputLayout.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
