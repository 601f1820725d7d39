package com.lanretro.joulebug.pages;

import android.content.Context;

/**
 * A page of the milestone screen's pager: a milestone notification or the buzz bonus summary.
 */
public abstract class MilestonePageType extends Page {

    public MilestonePageType(Context context) {
        super(context);
    }
}
