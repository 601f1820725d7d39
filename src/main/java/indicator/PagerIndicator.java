/*
 * Draws one dot per page of the attached pager and fills the dot of the selected page.
 * setViewPager moves the page-change registration from any earlier pager to the new one and copies
 * its current item, and onPageSelected then keeps current in step and redraws. The dot count is
 * read from the pager's adapter at each measure and draw, so the view has no dots and only its
 * padding as width until a pager with an adapter is set.
 */
package indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.pbj.carebug.R;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot filled in the primary
 * colour. It follows the pager once setViewPager has been called.
 */
public class PagerIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius and the gap between dots in pixels, fixed at construction as 4dp and 8dp times
     * the screen density; at density 2 they are 8 and 16.
     */
    private final float radius;
    private final float spacing;
    private ViewPager pager;
    private int current;

    public PagerIndicator(Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 8 * density;
        activePaint.setColor(ContextCompat.getColor(context, R.color.primaryColor));
        inactivePaint.setColor(ContextCompat.getColor(context, R.color.gray_light));
    }

    public void setViewPager(ViewPager viewPager) {
        // The old pager is unregistered so its page changes no longer move this indicator after a
        // switch.
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        current = pager.getCurrentItem();
        // requestLayout is needed besides invalidate because the new pager's page count changes
        // the measured width.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return pager != null && pager.getAdapter() != null ? pager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // At density 2 three dots need 3 * 16 + 2 * 16 = 80 pixels plus the horizontal padding;
        // resolveSize then lets the parent's spec shrink or override that.
        int width = (int) (count * 2 * radius + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // The dots are centred in the view, each 2 * radius wide with spacing between them.
        float total = count * 2 * radius + Math.max(0, count - 1) * spacing;
        // The first centre sits one radius past the left edge of the centred row, and each later
        // centre is one diameter plus one gap further on.
        float x = (getWidth() - total) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == current ? activePaint : inactivePaint);
            x += 2 * radius + spacing;
        }
    }

    /**
     * Scroll offsets are ignored, so the filled dot jumps once a page is selected instead of
     * sliding with the swipe.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
