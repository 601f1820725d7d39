package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.NumberFormat;

/**
 * A score of a leaderboard or profile (points, buzzes, pins...), shown with grouping separators.
 */
public class LBScoreView extends AppCompatTextView {

    public LBScoreView(Context context) {
        super(context);
    }

    public LBScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LBScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScore(int score) {
        setText(NumberFormat.getIntegerInstance().format(score));
    }
}
