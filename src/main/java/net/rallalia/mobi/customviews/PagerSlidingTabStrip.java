/*
 * Builds one TextView tab per page of a ViewPager's adapter inside a horizontal LinearLayout, then
 * draws an indicator bar beneath them and dividers between them. A page-change listener copies the
 * pager's page and scroll fraction into currentPosition and currentOffset. onDraw and scrollToTab
 * both read that pair, so the bar slides between tabs and the strip scrolls to keep the current
 * tab in view. setViewPager must be called after the pager has its adapter, and each call rebuilds
 * the tabs.
 */
package net.rallalia.mobi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page title of a ViewPager. A tap on a tab shows its page, and
 * a line under the tabs follows the pager as it moves.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Holds only the tabs; a tab's index in this container equals its page position.
     */
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int dividerWidth;
    private final int dividerPadding;
    private final int tabPadding;
    /**
     * How far left of the tab's edge the strip scrolls, so part of the previous tab stays visible.
     */
    private final int scrollOffset;

    private int indicatorColor = Color.DKGRAY;
    private int dividerColor = Color.LTGRAY;
    private boolean shouldExpand;
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page, as reported by
     * onPageScrolled.
     */
    private float currentOffset;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; without this call, the indicator and dividers would
        // never be painted.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorHeight = dp(3);
        dividerWidth = dp(1);
        dividerPadding = dp(12);
        tabPadding = dp(20);
        scrollOffset = dp(52);
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            // Existing tabs get new params, so the setting also applies when it is changed after
            // setViewPager.
            tabsContainer.getChildAt(i).setLayoutParams(tabLayoutParams());
        }
    }

    public void setViewPager(final ViewPager pager) {
        // Clears earlier tabs so that calling this again does not add a second set.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // The pager's adapter must be non-null, because the tab count and titles come from it.
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextColor(Color.parseColor("#333333"));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, tabLayoutParams());
        }
        // Scroll progress and the settled state write to the same two fields. onPageSelected stays
        // empty because the idle state already records the final page.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                scrollToTab();
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once scrolling settles, the offset is reset to 0 so the bar sits exactly under
                // the selected tab, not at the last partial offset.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    currentPosition = pager.getCurrentItem();
                    currentOffset = 0f;
                    scrollToTab();
                    invalidate();
                }
            }
        });
        // Starting state before any scroll event, so the bar begins under the pager's current
        // page.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tabCount = tabsContainer.getChildCount();
        if (tabCount == 0) {
            return;
        }
        int height = getHeight();

        View current = tabsContainer.getChildAt(currentPosition);
        float left = current.getLeft();
        float right = current.getRight();
        // Linear blend toward the next tab. Example: with offset 0.25, the current tab spanning
        // 0–100 and the next spanning 100–300, the bar spans 25–150.
        if (currentOffset > 0f && currentPosition < tabCount - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        paint.setColor(dividerColor);
        // One divider after every tab except the last, inset by dividerPadding at top and bottom.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawRect(tab.getRight(), dividerPadding, tab.getRight() + dividerWidth,
                    height - dividerPadding, paint);
        }
    }

    private void scrollToTab() {
        View tab = tabsContainer.getChildAt(currentPosition);
        // The scroll target moves with the offset. Example: a tab at left 200 with width 100 and
        // offset 0.5 gives x = 250, and then 250 minus scrollOffset.
        int x = tab.getLeft() + (int) (currentOffset * tab.getWidth());
        // The first tab at rest scrolls to exactly its left edge; in every other case,
        // scrollOffset is subtracted.
        if (currentPosition > 0 || currentOffset > 0f) {
            x -= scrollOffset;
        }
        scrollTo(x, 0);
    }

    private LinearLayout.LayoutParams tabLayoutParams() {
        if (shouldExpand) {
            // Width 0 with weight 1 splits the strip equally among the tabs.
            return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        }
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Converts dp to whole pixels by truncating; for example, 3 dp at density 1.5 gives 4.5, which
     * becomes 4 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
