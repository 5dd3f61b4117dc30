package com.welmevan.babyfunny.collections;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.welmevan.babyfunny.collections.list.CollectionRingtoneFragment;
import com.welmevan.babyfunny.collections.list.HomeRingtoneFragment;

/**
 * The toolbar, drawer and footer host. Footer taps, drawer items and the top bar icons are wired
 * to BaseActivity's handlers; the screen opens on the Home footer.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        // BaseActivity.onCreate assigns drawerLayout after this method, so it is read at tap time.
        findViewById(R.id.layout_topbar_icon_menu).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        findViewById(R.id.layout_top_icon_back).setOnClickListener(v -> onTopBack());
        findViewById(R.id.layout_topbar_icon_search).setOnClickListener(v -> openSearch());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is the name_title text in the toolbar, not the action bar's own title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(item -> {
            onMenuItemSelected(item.getItemId());
            return true;
        });

        // The toolbar exists only once BaseActivity.onCreate has run, so the first footer is
        // selected here.
        onFooterSelected(R.id.footer_home);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.footer_home || id == R.id.footer_collection
                || id == R.id.footer_profile || id == R.id.footer_moreapp) {
            onFooterSelected(id);
        }
    }

    /**
     * The back icon shows while a collection's ringtones are listed; it re-opens the collection
     * list. Anywhere else it acts as the back key.
     */
    private void onTopBack() {
        if (CollectionRingtoneFragment.collectionSelected) {
            onFooterSelected(R.id.footer_collection);
        } else {
            onBackPressed();
        }
    }

    /**
     * Opens or closes the search panel of the Home list, switching to Home first if another
     * screen is shown.
     */
    private void openSearch() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.containerList);
        if (!(current instanceof HomeRingtoneFragment)) {
            // -1 makes onFooterSelected load Home even if the Home footer is marked as current.
            currentFooterId = -1;
            onFooterSelected(R.id.footer_home);
            getSupportFragmentManager().executePendingTransactions();
            current = getSupportFragmentManager().findFragmentById(R.id.containerList);
        }
        if (current instanceof HomeRingtoneFragment) {
            ((HomeRingtoneFragment) current).toggleSearch();
        }
    }
}
