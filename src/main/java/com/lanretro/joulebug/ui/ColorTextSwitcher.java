/*
 * TextSwitcher holds two TextViews and swaps between them with the fades set here; switchText
 * colours the hidden view just before setText brings it in.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;

/**
 * A TextSwitcher that fades to a new text, optionally in a new colour.
 */
public class ColorTextSwitcher extends TextSwitcher {

    public ColorTextSwitcher(Context context) {
        this(context, null);
    }

    public ColorTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The factory creates each of the switcher's child views, so both show centred text.
        setFactory(this::createTextView);
        setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
    }

    private View createTextView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Fades to text shown in color.
     */
    public void switchText(String text, int color) {
        ((TextView) getNextView()).setTextColor(color);
        // setText writes into the next view and shows it, so the colour set just before applies to
        // the incoming text, not the outgoing one.
        setText(text);
    }
}
