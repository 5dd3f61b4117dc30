package com.welmevan.babyfunny.collections.list;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welmevan.babyfunny.collections.BaseActivity;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.model.Collection;
import com.welmevan.babyfunny.collections.network.RingtoneRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Collections: the server's collections; tapping one opens it through BaseActivity.openCollection,
 * which gives this fragment the "collection_id_key" argument, and then its ringtones are listed.
 */
public class CollectionRingtoneFragment extends RingtoneListFragment {

    /**
     * True while a collection's ringtones are shown. BaseActivity reloads the collection footer
     * when it is set, and the Home footer clears it.
     */
    public static boolean collectionSelected = false;

    private final List<Collection> collections = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public CollectionRingtoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_ringtone, container, false);
        ListView listView = view.findViewById(R.id.list_collection);
        BaseActivity activity = (BaseActivity) getActivity();

        final String collectionId = getArguments() != null ? getArguments().getString("collection_id_key") : null;
        collectionSelected = !TextUtils.isEmpty(collectionId);
        // The back icon replaces the menu icon while a collection is open.
        activity.showMenuIcon(!collectionSelected);

        if (collectionSelected) {
            listView.setAdapter(createAdapter("collection_ringtone"));
            load(() -> RingtoneRepository.getCollectionRingtones(collectionId));
            // The collection's name becomes the title.
            LoadTask.run(this, RingtoneRepository::getCollections, items -> {
                for (Collection collection : items) {
                    if (collectionId.equals(collection.getId())) {
                        activity.updateTitle(collection.getName());
                    }
                }
            });
        } else {
            final ArrayAdapter<String> nameAdapter = new ArrayAdapter<>(activity, R.layout.item_screen_row, R.id.text_row_name, names);
            listView.setAdapter(nameAdapter);
            listView.setOnItemClickListener((parent, row, position, id) -> activity.openCollection(collections.get(position).getId()));
            LoadTask.run(this, RingtoneRepository::getCollections, items -> {
                collections.clear();
                names.clear();
                collections.addAll(items);
                for (Collection collection : items) {
                    names.add(collection.getName());
                }
                nameAdapter.notifyDataSetChanged();
            });
        }
        return view;
    }
}
