// Stand-in for the Flyme alert dialog (flyme.support.v7.app.AlertDialog), a vendor library that no
// registry serves. It is a platform android.app.AlertDialog (works under any theme) with the Flyme
// additions the code calls: setButtonTextColor and a Builder whose setItems takes per-item colours.
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Colours the text of one button (BUTTON_POSITIVE...) from a colour resource. */
    public void setButtonTextColor(int whichButton, int colorResId) {
        Button button = getButton(whichButton);
        if (button != null) {
            button.setTextColor(getContext().getColorStateList(colorResId));
        }
    }

    public static class Builder {
        protected final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private View mCustomTitle;
        private CharSequence mMessage;
        private View mView;
        private boolean mCancelable = true;
        private final CharSequence[] mButtonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private CharSequence[] mItems;
        private DialogInterface.OnClickListener mItemsListener;
        private boolean mDismissOnItemClick;
        private ColorStateList[] mItemColors;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            mContext = context;
            mTheme = themeResId;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setCustomTitle(View customTitleView) {
            mCustomTitle = customTitleView;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return button(0, mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return button(1, mContext.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return button(2, mContext.getText(textId), listener);
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            mButtonTexts[index] = text;
            mButtonListeners[index] = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        /**
         * A list of items; a tap reports the item's index to the listener and, with
         * dismissOnClick, closes the dialog. Item i takes itemColors[i] as its text colour
         * (the last colour goes on for further items; none keeps the theme's colour).
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener,
                                boolean dismissOnClick, ColorStateList... itemColors) {
            mItems = items;
            mItemsListener = listener;
            mDismissOnItemClick = dismissOnClick;
            mItemColors = itemColors;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext, mTheme);
            if (mCustomTitle != null) {
                dialog.setCustomTitle(mCustomTitle);
            } else if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mItems != null) {
                dialog.setView(createItemList(dialog));
            } else if (mView != null) {
                dialog.setView(mView);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (mButtonTexts[i] != null) {
                    dialog.setButton(which[i], mButtonTexts[i], mButtonListeners[i]);
                }
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private ListView createItemList(final AlertDialog dialog) {
            ListView list = new ListView(dialog.getContext());
            list.setAdapter(new ArrayAdapter<CharSequence>(dialog.getContext(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, mItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (mItemColors != null && mItemColors.length > 0) {
                        ColorStateList color = mItemColors[Math.min(position, mItemColors.length - 1)];
                        if (color != null) {
                            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(color);
                        }
                    }
                    return view;
                }
            });
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (mItemsListener != null) {
                    mItemsListener.onClick(dialog, position);
                }
                if (mDismissOnItemClick) {
                    dialog.dismiss();
                }
            });
            return list;
        }
    }
}
