/*
 * Gives the password editor a text field, reusing one found among its inflated children or
 * building one in code. The code-only constructor calls ensureField at once, while the XML
 * constructor waits for onFinishInflate, when inflated children exist, so a field in the layout is
 * found rather than duplicated. Whichever field it gets, ensureField forces single-line
 * hidden-password input on it.
 */
package com.meizu.smarthome.iot.wifi.pick;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.meizu.smarthome.wifi.R;
import com.meizu.textinputlayout.TextInputLayout;

/**
 * The Wi-Fi password field of the key dialog: a TextInputLayout (id edit_layout) around an
 * EditText (id mc_input_text), kept a single-line, hidden password field. A layout may supply
 * the two views as children; otherwise the editor creates them.
 */
public class PasswordEditor extends LinearLayout {

    public PasswordEditor(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ensureField();
    }

    public PasswordEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No field is built here, since children declared in XML are added only after this
        // constructor.
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureField();
    }

    private void ensureField() {
        // Finds an EditText nested anywhere below, such as one inside a TextInputLayout.
        EditText editText = findEditText(this);
        if (editText == null) {
            TextInputLayout inputLayout = new TextInputLayout(getContext());
            inputLayout.setId(R.id.edit_layout);
            editText = new EditText(getContext());
            editText.setId(R.id.mc_input_text);
            inputLayout.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Applied to found and created fields alike, so an XML field's own input type is
        // overwritten.
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * Returns the view itself if it is an EditText, else the first match in child order searching
     * depth first, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
