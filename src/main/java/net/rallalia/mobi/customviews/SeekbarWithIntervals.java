/*
 * A vertical LinearLayout that holds a SeekBar with a row of TextView labels beneath it.
 * setIntervals sets the bar's max to one less than the number of labels, so each whole progress
 * value is the index of one interval. It also weights the labels so they line up with those steps.
 * The change listener is passed straight through to the inner SeekBar.
 */
package net.rallalia.mobi.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * A SeekBar with one step per interval and the interval labels in a row under it.
 */
public class SeekbarWithIntervals extends LinearLayout {

    private final SeekBar seekBar;
    private final LinearLayout labels;

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        labels = new LinearLayout(context);
        labels.setOrientation(HORIZONTAL);
        // The label row takes the SeekBar's horizontal padding, so label positions follow the
        // track rather than the bar's outer edges.
        labels.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);
        addView(labels, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The end labels take half a share of the row and the others a full share, so each label sits
     * under its step of the bar.
     */
    public void setIntervals(List<String> intervals) {
        // A single interval takes the first branch below, giving max 0 and one start-aligned
        // label.
        seekBar.setMax(intervals.size() - 1);
        // Clears the labels from an earlier call, so new ones replace them instead of being
        // appended.
        labels.removeAllViews();
        // With 3 intervals, max is 2 and the weights are 1, 2, 1. The row splits into quarters,
        // and the middle label centres at half width, under step 1.
        int last = intervals.size() - 1;
        for (int i = 0; i <= last; i++) {
            TextView label = new TextView(getContext());
            label.setText(intervals.get(i));
            float weight = 2f;
            if (i == 0) {
                label.setGravity(Gravity.START);
                weight = 1f;
            } else if (i == last) {
                label.setGravity(Gravity.END);
                weight = 1f;
            } else {
                label.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            labels.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        }
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }
}
