/*
 * Renders its initial text, including text set through XML attributes, as HTML-styled content by
 * parsing it once in every constructor.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class HTMLTextView extends AppCompatTextView {

    public HTMLTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Parsing happens only here, so text passed later through setText is not parsed again.
        CharSequence charSequence = Html.fromHtml(getText().toString());
        setText(charSequence);
    }

    public HTMLTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTMLTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
