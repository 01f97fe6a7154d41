// Stand-in for the Flyme letter-indexed list (com.meizu.common.fastscrollletter.FastScrollLetter), a
// vendor library that no registry serves. A list of sections, each a header row and its items (each
// item handed to the callback as the current row of a one-column "data" MatrixCursor), with a pinned
// header for the top section, a bar of navigation letters along the right edge that jumps to a
// letter's section when touched, and an overlay that shows the touched letter.
package com.meizu.common.fastscrollletter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FastScrollLetter extends FrameLayout {

    private static final String COLUMN_DATA = "data";
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /** Makes and fills the views of the list. */
    public interface FastScrollLetterHeaderObserverCallBack {
        View createScrollSectionHeaderView(Context context, int viewType, int position, ViewGroup parent);

        void bindScrollSectionHeaderView(View view, Context context, int viewType, int section, String label);

        /** A section header is on screen when scrolling starts or stops. */
        void disposeScrollSectionHeaderView(ListView listView, int viewType, int section, boolean isScrollStateIdle);

        View createPinnedSectionHeaderView(Context context, ViewGroup parent);

        void bindPinnedSectionHeaderView(View view, int sectionSize, String sectionName);

        View createItemView(Context context, int position, int section, Cursor cursor, int columnIndex, int dataType,
                            ViewGroup parent);

        void bindItemView(View view, Context context, int position, int section, Cursor cursor, int columnIndex,
                          int dataType);
    }

    /** Gives the distance from the list's top at which a section jumped to is placed. */
    public interface OffsetCallBack {
        int getOffset(int position, int scrollY);
    }

    private final FastScrollLetterListView mListView;
    private final LetterBar mLetterBar;
    private final TextView mOverlay;
    private final SectionAdapter mAdapter = new SectionAdapter();
    private View mPinnedHeader;
    private FastScrollLetterHeaderObserverCallBack mCallBack;
    private OffsetCallBack mOffsetCallBack;
    private final List<String> mNames = new ArrayList<>();
    private final List<MatrixCursor> mSections = new ArrayList<>();
    /** Row of each section's header in the list. */
    private final List<Integer> mHeaderRows = new ArrayList<>();
    private int mRowCount;
    private final List<String> mOverlayLetters = new ArrayList<>();
    private final Runnable mHideOverlay;

    public FastScrollLetter(Context context) {
        this(context, null);
    }

    public FastScrollLetter(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mListView = new FastScrollLetterListView(context);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLetterBar = new LetterBar(context);
        addView(mLetterBar, new LayoutParams((int) (24 * density), LayoutParams.MATCH_PARENT, Gravity.END));
        mOverlay = new TextView(context);
        mOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        mOverlay.setTextColor(Color.WHITE);
        mOverlay.setGravity(Gravity.CENTER);
        mOverlay.setBackgroundColor(0x99000000);
        mOverlay.setVisibility(GONE);
        int size = (int) (72 * density);
        addView(mOverlay, new LayoutParams(size, size, Gravity.CENTER));
        mHideOverlay = () -> mOverlay.setVisibility(GONE);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mCallBack == null) {
                    return;
                }
                boolean idle = scrollState == SCROLL_STATE_IDLE;
                for (int i = 0; i < view.getChildCount(); i++) {
                    int row = view.getFirstVisiblePosition() + i;
                    if (mAdapter.getItemViewType(row) == TYPE_HEADER) {
                        mCallBack.disposeScrollSectionHeaderView(mListView, TYPE_HEADER, sectionOfRow(row), idle);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                bindPinnedHeader(firstVisibleItem);
            }
        });
    }

    /** names[i] labels sections[i]; the items of a section are shown in its order. */
    public void initialize(ArrayList<String> names, ArrayList<ArrayList<Object>> sections) {
        mNames.clear();
        mSections.clear();
        mHeaderRows.clear();
        mRowCount = 0;
        for (int s = 0; s < sections.size(); s++) {
            MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_DATA});
            for (Object item : sections.get(s)) {
                cursor.addRow(new Object[]{item});
            }
            mNames.add(s < names.size() ? names.get(s) : "");
            mSections.add(cursor);
            mHeaderRows.add(mRowCount);
            mRowCount += 1 + cursor.getCount();
        }
        mAdapter.notifyDataSetChanged();
        bindPinnedHeader(mListView.getFirstVisiblePosition());
    }

    public void setNavigationLetters(ArrayList<String> letters) {
        mLetterBar.setLetters(letters);
    }

    /** The letters that have a section; only these show the overlay and move the list. */
    public void setOverlayLetters(ArrayList<String> letters) {
        mOverlayLetters.clear();
        if (letters != null) {
            mOverlayLetters.addAll(letters);
        }
    }

    public void setOffsetCallBack(OffsetCallBack callBack) {
        mOffsetCallBack = callBack;
    }

    public void setCallBack(FastScrollLetterHeaderObserverCallBack callBack) {
        mCallBack = callBack;
        if (mPinnedHeader != null) {
            removeView(mPinnedHeader);
            mPinnedHeader = null;
        }
        if (callBack != null) {
            mPinnedHeader = callBack.createPinnedSectionHeaderView(getContext(), this);
            if (mPinnedHeader != null) {
                addView(mPinnedHeader, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
            }
        }
        mAdapter.notifyDataSetChanged();
        bindPinnedHeader(mListView.getFirstVisiblePosition());
    }

    public ListView getListView() {
        return mListView;
    }

    private int sectionOfRow(int row) {
        int section = 0;
        for (int s = 0; s < mHeaderRows.size() && mHeaderRows.get(s) <= row; s++) {
            section = s;
        }
        return section;
    }

    private void bindPinnedHeader(int firstRow) {
        if (mPinnedHeader == null || mCallBack == null) {
            return;
        }
        if (mSections.isEmpty()) {
            mPinnedHeader.setVisibility(GONE);
            return;
        }
        int section = sectionOfRow(firstRow);
        mPinnedHeader.setVisibility(VISIBLE);
        mCallBack.bindPinnedSectionHeaderView(mPinnedHeader, mSections.get(section).getCount(), mNames.get(section));
    }

    private void onLetterTouched(String letter) {
        if (letter == null || !mOverlayLetters.contains(letter)) {
            return;
        }
        mOverlay.setText(letter);
        mOverlay.setVisibility(VISIBLE);
        removeCallbacks(mHideOverlay);
        int section = mNames.indexOf(letter);
        if (section >= 0) {
            int row = mHeaderRows.get(section);
            int y = mOffsetCallBack != null ? mOffsetCallBack.getOffset(row, 0) : 0;
            mListView.setSelectionFromTop(row, y);
        }
    }

    private void onLetterReleased() {
        postDelayed(mHideOverlay, 500);
    }

    private class SectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCallBack == null ? 0 : mRowCount;
        }

        @Override
        public Object getItem(int position) {
            int section = sectionOfRow(position);
            int index = position - mHeaderRows.get(section) - 1;
            if (index < 0) {
                return mNames.get(section);
            }
            MatrixCursor cursor = mSections.get(section);
            cursor.moveToPosition(index);
            return cursor.getString(0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mHeaderRows.contains(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            int section = sectionOfRow(position);
            if (getItemViewType(position) == TYPE_HEADER) {
                View view = convertView != null ? convertView
                        : mCallBack.createScrollSectionHeaderView(context, TYPE_HEADER, position, parent);
                view.setPadding(view.getPaddingLeft(), mListView.getHeaderPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());
                mCallBack.bindScrollSectionHeaderView(view, context, TYPE_HEADER, section, mNames.get(section));
                return view;
            }
            MatrixCursor cursor = mSections.get(section);
            cursor.moveToPosition(position - mHeaderRows.get(section) - 1);
            int type = cursor.getType(0);
            View view = convertView != null ? convertView
                    : mCallBack.createItemView(context, position, section, cursor, 0, type, parent);
            mCallBack.bindItemView(view, context, position, section, cursor, 0, type);
            return view;
        }
    }

    /** The column of navigation letters. */
    private class LetterBar extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<String> mLetters = new ArrayList<>();

        LetterBar(Context context) {
            super(context);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(Color.GRAY);
            mPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        void setLetters(List<String> letters) {
            mLetters.clear();
            if (letters != null) {
                mLetters.addAll(letters);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mLetters.isEmpty()) {
                return;
            }
            float cell = (float) getHeight() / mLetters.size();
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            for (int i = 0; i < mLetters.size(); i++) {
                float y = cell * i + cell / 2 - (fm.ascent + fm.descent) / 2;
                canvas.drawText(mLetters.get(i), getWidth() / 2f, y, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mLetters.isEmpty()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int index = (int) (event.getY() / getHeight() * mLetters.size());
                    onLetterTouched(mLetters.get(Math.max(0, Math.min(mLetters.size() - 1, index))));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onLetterReleased();
                    return true;
                default:
                    return true;
            }
        }
    }
}
