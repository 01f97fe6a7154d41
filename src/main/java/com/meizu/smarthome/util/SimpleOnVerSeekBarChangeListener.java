package com.meizu.smarthome.util;

import com.meizu.common.widget.VerticalSeekBar;

/** Empty implementation of the vertical seek bar listener; override only what is needed. */
public class SimpleOnVerSeekBarChangeListener implements VerticalSeekBar.OnVerSeekBarChangeListener {

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
    }
}
