/*
 * Checks that SearchResultActivity starts and shows only an empty FrameLayout as the single child
 * of its content view; it needs no server.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    @Test
    public void opensOnTheBaseLayout() {
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class).setup().get();
        ViewGroup content = (ViewGroup) search.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
        // Zero children means the base layout puts nothing into its frame.
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }
}
