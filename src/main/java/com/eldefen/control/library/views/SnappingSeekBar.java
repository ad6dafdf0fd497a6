package com.eldefen.control.library.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A SeekBar with a fixed number of positions. The bar moves freely while dragged and snaps to
 * the nearest position when the user lets go; only then the OnItemSelectionListener fires.
 * With setItems the labels are shown under the bar, one centred under each position.
 * Thumb and progress are tinted with the colour of the selected position.
 */
public class SnappingSeekBar extends RelativeLayout {

    /**
     * Called when the user lets go of the bar, after it snapped to a position.
     */
    public interface OnItemSelectionListener {
        void onItemSelected(int itemIndex, String itemString);
    }

    private static final int COLORS_NONE = 0;
    private static final int COLORS_PER_INDICATOR = 1;
    private static final int COLORS_GRADIENT = 2;

    /** Roughly this many SeekBar steps over the whole bar, so dragging feels smooth. */
    private static final int RESOLUTION = 100;

    private final SeekBar mSeekBar;
    private final List<TextView> mLabelViews = new ArrayList<>();
    private OnItemSelectionListener mListener;

    private String[] mItems;
    private int mItemsAmount = 2;
    private int mSelectedIndex = 0;
    private int mStepsPerItem = RESOLUTION;

    private int mColorMode = COLORS_NONE;
    private int[] mColors = new int[0];

    private int mIndicatorSizePx = -1;
    private Drawable mThumb;
    private int mTextTopMarginPx = 0;

    public SnappingSeekBar(Context context) {
        this(context, null);
    }

    public SnappingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSeekBar = new SeekBar(context);
        mSeekBar.setId(View.generateViewId());
        // The position is kept in mSelectedIndex; a restored SeekBar state would bypass it.
        mSeekBar.setSaveEnabled(false);
        Drawable progress = mSeekBar.getProgressDrawable();
        if (progress != null) {
            progress.mutate();
        }
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        addView(mSeekBar, lp);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyColor(nearestIndex(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSelectedIndex = nearestIndex(seekBar.getProgress());
                updateBar();
                if (mListener != null) {
                    mListener.onItemSelected(mSelectedIndex, labelOf(mSelectedIndex));
                }
            }
        });
        updateBar();
    }

    /**
     * One position per label; the labels are shown under the bar.
     */
    public void setItems(String[] items) {
        String[] copy = items == null ? new String[0] : items.clone();
        if (!Arrays.equals(copy, mItems)) {
            mItems = copy;
            rebuildLabels();
        }
        setAmount(copy.length);
    }

    /**
     * n positions without labels.
     */
    public void setItemsAmount(int n) {
        if (mItems != null) {
            mItems = null;
            rebuildLabels();
        }
        setAmount(n);
    }

    /**
     * Colour resource ids, one per position; the selected one tints the bar.
     */
    public void setIndicatorColorPerIndicator(int[] colorResIds) {
        int[] colors = new int[colorResIds == null ? 0 : colorResIds.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        mColors = colors;
        mColorMode = colors.length == 0 ? COLORS_NONE : COLORS_PER_INDICATOR;
        updateBar();
    }

    /**
     * Colour resource ids for the first, middle and last position; positions in between are
     * interpolated.
     */
    public void setIndicatorColorGradient(int fromColorRes, int midColorRes, int toColorRes) {
        mColors = new int[]{
                ContextCompat.getColor(getContext(), fromColorRes),
                ContextCompat.getColor(getContext(), midColorRes),
                ContextCompat.getColor(getContext(), toColorRes)
        };
        mColorMode = COLORS_GRADIENT;
        updateBar();
    }

    /**
     * Size of the thumb (the indicator) in dp.
     */
    public void setIndicatorSize(int sizeDp) {
        mIndicatorSizePx = dpToPx(sizeDp);
        if (mThumb != null) {
            setThumb(mThumb);
        }
    }

    /**
     * Drawable resource used as the thumb, sized by setIndicatorSize when it is a shape.
     */
    public void setIndicatorDrawable(int drawableResId) {
        Drawable d = ContextCompat.getDrawable(getContext(), drawableResId);
        if (d != null) {
            setThumb(d.mutate());
        }
    }

    /**
     * Drawable resource for the track; its android:id/progress layer gets tinted.
     */
    public void setProgressDrawable(int drawableResId) {
        Drawable d = ContextCompat.getDrawable(getContext(), drawableResId);
        if (d != null) {
            mSeekBar.setProgressDrawable(d.mutate());
            updateBar();
        }
    }

    /**
     * Gap in dp between the bar and the labels under it.
     */
    public void setTextIndicatorTopMargin(int marginDp) {
        mTextTopMarginPx = dpToPx(marginDp);
        for (TextView label : mLabelViews) {
            ((LayoutParams) label.getLayoutParams()).topMargin = mTextTopMarginPx;
        }
        requestLayout();
    }

    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        mListener = listener;
    }

    public int getSelectedItemIndex() {
        return mSelectedIndex;
    }

    /**
     * Moves the bar to the position (clamped to the valid range) without calling the listener.
     */
    public void setProgressToIndex(int index) {
        mSelectedIndex = clampIndex(index);
        updateBar();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Centre each label under its position on the track, kept inside this view.
        int n = mLabelViews.size();
        int trackLeft = mSeekBar.getLeft() + mSeekBar.getPaddingLeft();
        int trackWidth = mSeekBar.getWidth() - mSeekBar.getPaddingLeft() - mSeekBar.getPaddingRight();
        for (int i = 0; i < n; i++) {
            TextView label = mLabelViews.get(i);
            int centre = n > 1 ? trackLeft + trackWidth * i / (n - 1) : trackLeft + trackWidth / 2;
            int left = centre - label.getWidth() / 2;
            left = Math.max(0, Math.min(left, (r - l) - label.getWidth()));
            label.offsetLeftAndRight(left - label.getLeft());
        }
    }

    private void setAmount(int n) {
        mItemsAmount = Math.max(1, n);
        mStepsPerItem = mItemsAmount > 1 ? Math.max(1, RESOLUTION / (mItemsAmount - 1)) : 1;
        mSelectedIndex = clampIndex(mSelectedIndex);
        updateBar();
    }

    private void setThumb(Drawable thumb) {
        if (thumb instanceof GradientDrawable && mIndicatorSizePx > 0) {
            ((GradientDrawable) thumb).setSize(mIndicatorSizePx, mIndicatorSizePx);
        }
        mThumb = thumb;
        mSeekBar.setThumb(thumb);
        updateBar();
    }

    private void rebuildLabels() {
        for (TextView label : mLabelViews) {
            removeView(label);
        }
        mLabelViews.clear();
        if (mItems == null) {
            return;
        }
        for (String item : mItems) {
            TextView label = new TextView(getContext());
            label.setText(item);
            label.setGravity(Gravity.CENTER);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(BELOW, mSeekBar.getId());
            lp.addRule(ALIGN_PARENT_LEFT);
            lp.topMargin = mTextTopMarginPx;
            addView(label, lp);
            mLabelViews.add(label);
        }
    }

    /** Puts the SeekBar exactly on the selected position and tints it. */
    private void updateBar() {
        mSeekBar.setMax((mItemsAmount - 1) * mStepsPerItem);
        mSeekBar.setProgress(mSelectedIndex * mStepsPerItem);
        applyColor(mSelectedIndex);
    }

    private void applyColor(int index) {
        if (mColorMode == COLORS_NONE) {
            return;
        }
        PorterDuffColorFilter filter =
                new PorterDuffColorFilter(colorOf(index), PorterDuff.Mode.SRC_IN);
        Drawable thumb = mSeekBar.getThumb();
        if (thumb != null) {
            thumb.mutate().setColorFilter(filter);
        }
        Drawable progress = mSeekBar.getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            Drawable layer = ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.progress);
            if (layer != null) {
                layer.setColorFilter(filter);
            }
        }
        mSeekBar.invalidate();
    }

    private int colorOf(int index) {
        if (mColorMode == COLORS_PER_INDICATOR) {
            return mColors[Math.min(index, mColors.length - 1)];
        }
        float f = mItemsAmount > 1 ? index / (float) (mItemsAmount - 1) : 0f;
        return f <= 0.5f ? blend(mColors[0], mColors[1], f * 2f)
                : blend(mColors[1], mColors[2], (f - 0.5f) * 2f);
    }

    private static int blend(int from, int to, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int fromChannel = (from >>> shift) & 0xff;
            int toChannel = (to >>> shift) & 0xff;
            result |= (Math.round(fromChannel + (toChannel - fromChannel) * t) & 0xff) << shift;
        }
        return result;
    }

    private int nearestIndex(int progress) {
        return clampIndex(Math.round(progress / (float) mStepsPerItem));
    }

    private int clampIndex(int index) {
        return Math.max(0, Math.min(index, mItemsAmount - 1));
    }

    private String labelOf(int index) {
        return mItems != null && index < mItems.length ? mItems[index] : String.valueOf(index);
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
