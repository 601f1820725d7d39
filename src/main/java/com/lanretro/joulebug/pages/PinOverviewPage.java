package com.lanretro.joulebug.pages;

import android.widget.ListView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.CategoryData;
import com.lanretro.joulebug.data.Pin;

import java.util.ArrayList;

import adapters.PinOverviewAdapter;

/**
 * One category tab of the pin screen: the category's pins in a list. The page is tagged with its
 * position, so the pin screen can find it in the pager.
 */
public class PinOverviewPage extends Page {
    private final ListView listView;
    private final PinOverviewAdapter adapter;
    private final String categoryId;
    private ArrayList<Pin> pins;

    public PinOverviewPage(BaseActivity activity, CategoryData category, int position) {
        super(activity);
        categoryId = category.id;
        pins = category.pins;
        setTag(position);
        setPageIndex(position);
        listView = new ListView(activity);
        listView.setDivider(null);
        adapter = new PinOverviewAdapter(activity, pins, position);
        listView.setAdapter(adapter);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Shows these pins in place of the current ones, keeping the list's scroll position.
     */
    @SuppressWarnings("unchecked")
    public void setPins(ArrayList<Pin> newPins) {
        pins = newPins;
        adapter.setItems(pins);
    }

    /**
     * Binds the rows again, so ring progress and challenge counts show the current data.
     */
    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
    }
}
