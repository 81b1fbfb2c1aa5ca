/*
 * Hosts three fragments in a ViewPager with tabs kept in step in both directions. Swiping moves
 * the selected tab, and selecting a tab moves the pager. The page can also be switched from
 * outside through the currentPage LiveData of a UserViewModel. The adapter and the view model are
 * created lazily on first use and then reused. The toolbar's navigation button closes the
 * activity.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.example.sj.aobo.beginnerappasversion.R;
import com.example.sj.aobo.beginnerappasversion.ui.fragment.HomeFragment;
import com.example.sj.aobo.beginnerappasversion.ui.fragment.MineFragment;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import adapter.MainPagerAdapter;

import fragment.ListFragment;

import viewmodel.UserViewModel;

public final class BookActivity extends AppCompatActivity {
    private UserViewModel viewModel;
    private MainPagerAdapter pagerAdapter;

    private static void onBackClick(BookActivity activity, View view) {
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        ViewPager viewPager = findViewById(R.id.vp);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        toolbar.setNavigationOnClickListener(view -> onBackClick(this, view));
        viewPager.setAdapter(getPagerAdapter());
        // With three pages, a limit of 2 keeps every page attached once it has been created, so
        // switching tabs does not recreate fragments.
        viewPager.setOffscreenPageLimit(2);
        // Page changes select the matching tab; the tab listener below does the reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The view model comes from this activity's ViewModelStore, so it survives configuration
        // changes. Anything else that requests UserViewModel from the same store gets this same
        // instance.
        LiveData<Integer> currentPage = getViewModel().getCurrentPage();
        // Observing with the activity as owner delivers values only while it is started and
        // removes the observer on destroy. The emitted value is a page index, 0 to 2.
        currentPage.observe(this, position -> viewPager.setCurrentItem(position));
    }

    private MainPagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // List order fixes page positions: home is 0, list is 1, mine is 2.
            List<Fragment> fragments = Arrays.asList(new HomeFragment(), new ListFragment(), new MineFragment());
            pagerAdapter = new MainPagerAdapter(fragmentManager, fragments);
        }
        return pagerAdapter;
    }

    private UserViewModel getViewModel() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory(),
                    getDefaultViewModelCreationExtras()).get(UserViewModel.class);
        }
        return viewModel;
    }
}
