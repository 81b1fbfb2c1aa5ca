/*
 * Checks that BookActivity keeps its three-page ViewPager, its TabLayout and the current page in
 * UserViewModel in step whichever of them changes, and that the toolbar's navigation button
 * finishes the screen.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import viewmodel.UserViewModel;

public class BookActivityTest extends AppTestSupport {
    @Test
    public void tabsPagesAndViewModelKeepInStepAndBackCloses() {
        BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
        ViewPager pager = book.findViewById(R.id.vp);
        TabLayout tabs = book.findViewById(R.id.tabLayout);
        assertEquals(3, pager.getAdapter().getCount());
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        // Idling the main looper lets pending main-thread work run before the tab position is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getSelectedTabPosition());
        // Asking ViewModelProvider with the activity as owner returns the activity's own instance,
        // so setting this page value must move both pager and tabs.
        MutableLiveData<Integer> page = new ViewModelProvider(book).get(UserViewModel.class).getCurrentPage();
        page.setValue(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());

        ViewGroup toolbar = book.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar rather than looking one up by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(book.isFinishing());
    }
}
