package adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.data.CategoryData;
import com.lanretro.joulebug.pages.PinOverviewPage;

import java.util.ArrayList;

/**
 * The pin screen's pages: one PinOverviewPage per category, titled with the category name.
 */
public class PinPagerAdapter extends PagerAdapter {
    private final PinActivity activity;
    private final ArrayList<CategoryData> categories = new ArrayList<>();
    /** While set, every live page is dropped and built again. */
    private boolean rebuildPages;

    public PinPagerAdapter(PinActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the categories. A page whose category is still at its position stays and shows the
     * category's current pins; other pages are built again.
     */
    public void setCategories(ArrayList<CategoryData> newCategories) {
        categories.clear();
        if (newCategories != null)
            categories.addAll(newCategories);
        notifyDataSetChanged();
    }

    /**
     * Replaces the categories and builds every page again, so no page keeps rows made from the
     * earlier data.
     */
    public void clearCategories(ArrayList<CategoryData> newCategories) {
        rebuildPages = true;
        setCategories(newCategories);
        rebuildPages = false;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).name;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PinOverviewPage page = new PinOverviewPage(activity, categories.get(position), position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        PinOverviewPage page = (PinOverviewPage) object;
        int position = (Integer) page.getTag();
        if (!rebuildPages && position < categories.size() && categories.get(position).id != null
                && categories.get(position).id.equals(page.getCategoryId())) {
            page.setPins(categories.get(position).pins);
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }
}
