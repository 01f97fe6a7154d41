// Stand-in for part of the Flyme app-update SDK (com.meizu.update.display), a vendor library that no
// registry serves: the texts of an update dialog and the listener of the user's choice.
package com.meizu.update.display;

public class DisplayInfo {

    public interface SelectedListener {
        enum SelectedCode {
            POSITIVE, NEGATIVE, NEUTRAL, CANCELED
        }

        void onSelected(SelectedCode code);
    }

    public final String mTitle;
    public final String mSubTitle;
    public final String mMsg;
    public final String mPositiveText;
    public final String mNegativeText;
    public final String mNeutralText;
    public final SelectedListener mListener;

    public DisplayInfo(String title, String subTitle, String msg, String positiveText, String negativeText,
                       String neutralText, SelectedListener listener) {
        mTitle = title;
        mSubTitle = subTitle;
        mMsg = msg;
        mPositiveText = positiveText;
        mNegativeText = negativeText;
        mNeutralText = neutralText;
        mListener = listener;
    }
}
