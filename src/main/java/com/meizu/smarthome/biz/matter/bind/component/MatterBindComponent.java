/*
 * Renders the Matter pairing screen. It inflates its layout into the given container, draws the QR
 * code, shows the manual code and remaining validity time, and switches between an open-window
 * panel and a closed-window panel. Each click is forwarded to the registered OnViewListener, and a
 * tap with no listener set does nothing. onCreate must run before any setter, because the setters
 * use the views it looks up.
 */
package com.meizu.smarthome.biz.matter.bind.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.util.QRCodeUtil;
import com.meizu.smarthome.util.StringUtil;

@AutoService(IMatterBindComponent.class)
public class MatterBindComponent implements IMatterBindComponent {
    private TextView mTvWindowTime;
    private TextView mTvManualCode;
    private ImageView mIvQrCode;
    private ViewGroup mLyWindowOpen;
    private ViewGroup mLyWindowClosed;

    private OnViewListener mListener;

    @Override
    public void onCreate(Context context, ViewGroup container) {
        // With attachToRoot set to true, inflate returns the container itself, so the lookups
        // below search the whole container, including the inflated layout.
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.layout_component_matter_bind, container, true);

        mTvWindowTime = rootView.findViewById(R.id.tv_window_time);
        mTvManualCode = rootView.findViewById(R.id.tv_manual_code);
        mIvQrCode = rootView.findViewById(R.id.iv_qr_code);
        mLyWindowOpen = rootView.findViewById(R.id.ly_window_open);
        mLyWindowClosed = rootView.findViewById(R.id.ly_window_closed);

        rootView.findViewById(R.id.tv_refresh_qr_code).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onRefreshQrCodeClick();
            }
        });
        rootView.findViewById(R.id.cv_copy).setOnClickListener(v -> {
            if (mListener != null) {
                // Sends the text currently displayed, which is the last value passed to
                // setManualCode.
                mListener.onCopyClick(mTvManualCode.getText().toString());
            }
        });
        rootView.findViewById(R.id.cv_download).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onDownloadClick();
            }
        });
        rootView.findViewById(R.id.lv_matter_faq).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onFaqClick();
            }
        });
    }

    @Override
    public void onDestroy() { }

    @Override
    public void setManualCode(String manualCode) {
        mTvManualCode.setText(manualCode);
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setQrCode(String qrCode) {
        // Renders the code as a fixed 220 by 220 bitmap each time a code is set.
        Bitmap qrCodeBitmap = QRCodeUtil.createQRCodeBitmap(qrCode, 220, 220);
        mIvQrCode.setImageBitmap(qrCodeBitmap);
    }

    @Override
    public void setQrCodeInvalid() {
        // Replaces the countdown with a timeout message. setQrCodeValid does not restore the
        // countdown text; the next setWindowTime call does.
        mTvWindowTime.setText(StringUtil.getString(R.string.txt_timeout));
        mLyWindowClosed.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the hidden panel's layout space, so switching panels does not shift the
        // surrounding views.
        mLyWindowOpen.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setQrCodeValid() {
        mLyWindowClosed.setVisibility(View.INVISIBLE);
        mLyWindowOpen.setVisibility(View.VISIBLE);
    }

    @Override
    public void setWindowTime(int time) {
        // For example, 15 gives the validity-period text formatted with 15 followed by the plural
        // unit. 1, 0 or any negative value takes the singular unit.
        String text = StringUtil.getString(R.string.txt_qr_code_validity_period, time) + StringUtil.getString((time > 1) ? R.string.txt_minutes : R.string.txt_minute);
        mTvWindowTime.setText(text);
    }
}
