/*
 * Holds the icon and label views of one tab button and keeps their selected state in step with a
 * single flag.
 */
package com.meizu.smarthome;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TabBtnHolder {
    public View view;
    public ImageView img;
    public TextView text;
    public boolean selected;

    public TabBtnHolder(@Nullable View view, int imgResId, int txtResId) {
        this.view = view;
        // With a null view, img and text stay null and setSelected only updates the flag.
        if (view != null) {
            img = view.findViewById(imgResId);
            text = view.findViewById(txtResId);
        }
    }

    public void setSelected(boolean selected) {
        // Views are touched only when the state actually changes, so repeated calls with the same
        // value do nothing.
        if (this.selected != selected) {
            this.selected = selected;
            if (img != null) {
                img.setSelected(selected);
            }
            if (text != null) {
                text.setSelected(selected);
            }
        }
    }
}
