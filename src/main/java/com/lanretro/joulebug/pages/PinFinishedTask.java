/*
 * Concrete PinLoadTask for the page's pin response: after the reload it starts the first-link and
 * YouTube tasks, binds bonuses and impact stats on the UI thread, and fills the friend section.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;

import com.lanretro.joulebug.pbj.carebug.R;

import app.account.AppUtils;

class PinFinishedTask extends PinDetailPage.PinLoadTask {

    final PinDetailPage detailPage;
    PinFinishedTask(PinDetailPage page, String json) {
        // PinLoadTask is an inner class, so its constructor needs the enclosing page, supplied
        // through page.super.
        page.super(json);
        detailPage = page;
    }

    private void applyLoadedData(){
        detailPage.populateContentBonuses();
        detailPage.populateImpactStats();
    }

    @Override
    public void onPinLoaded(String overviewType) {
        // Only the "pin_finished" signal from PinLoadTask.onPostExecute starts this work; the page
        // itself is the YouTube listener.
        if(overviewType.equals("pin_finished")){
            detailPage.new FirstPinUrlLoadTask(detailPage.pinUrls,AppUtils.dpToPx(104.0f,detailPage.getResources().getDisplayMetrics())).execute();
            detailPage.new YoutubeLoadTask(detailPage,detailPage.getContext().getResources().getString(R.string.google_api_key)).execute();
            Activity act = (Activity) detailPage.getContext();
            act.runOnUiThread(PinFinishedTask.this::applyLoadedData);
            detailPage.loadLeaderboard();
        }
    }
}
