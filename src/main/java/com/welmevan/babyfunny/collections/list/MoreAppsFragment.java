/*
 * Lists the apps the server names and opens the tapped app's store page. onCreateView binds an
 * ArrayAdapter to the names list, then starts LoadTask with RingtoneRepository::getMoreApps; when
 * the result arrives, it refills apps and names together so that a row position points to the same
 * entry in both.
 */
package com.welmevan.babyfunny.collections.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.welmevan.babyfunny.collections.BaseActivity;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.model.MoreApp;
import com.welmevan.babyfunny.collections.network.RingtoneRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * More apps: the server's list of apps; tapping one opens its store page.
 */
public class MoreAppsFragment extends Fragment {

    /**
     * Kept in step with names: names.get(i) is the name of apps.get(i), which the click handler
     * relies on to find the package name.
     */
    private final List<MoreApp> apps = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public MoreAppsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_apps, container, false);
        ListView listView = view.findViewById(R.id.list_more_app);
        // The adapter wraps the names list itself, so clearing and refilling names and then
        // calling notifyDataSetChanged redraws the rows.
        final ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_screen_row, R.id.text_row_name, names);
        listView.setAdapter(nameAdapter);
        listView.setOnItemClickListener((parent, row, position, id) -> ((BaseActivity) getActivity()).openStorePage(apps.get(position).getPackageName()));

        // A failed or null load arrives as an empty list, which leaves the screen empty.
        LoadTask.run(this, RingtoneRepository::getMoreApps, items -> {
            apps.clear();
            names.clear();
            apps.addAll(items);
            for (MoreApp app : items) {
                names.add(app.getName());
            }
            nameAdapter.notifyDataSetChanged();
        });
        return view;
    }
}
