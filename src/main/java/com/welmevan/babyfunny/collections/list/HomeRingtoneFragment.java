package com.welmevan.babyfunny.collections.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmevan.babyfunny.collections.BaseActivity;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.adapter.KeywordAdapter;
import com.welmevan.babyfunny.collections.adapter.SuggestionAdapter;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.event.Event;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.RingtoneRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Home: the default ringtones stored at start-up and the server's top ringtones, reloaded on
 * "UpdateListView". The top bar's search icon toggles the search panel: a box with suggestions
 * and the keyword rows (#top new, #top downloads, #top downloads global, then the server's).
 */
public class HomeRingtoneFragment extends RingtoneListFragment {

    private final List<String> keywords = new ArrayList<>();
    private KeywordAdapter keywordAdapter;
    private View searchLayout;
    private AutoCompleteTextView searchBox;
    private RecyclerView keywordList;
    private BroadcastReceiver updateReceiver;
    private boolean searchOpen = false;

    public HomeRingtoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_ringtone, container, false);

        ListView listView = view.findViewById(R.id.list_ringtone);
        listView.setAdapter(createAdapter("home_ringtone"));

        searchLayout = view.findViewById(R.id.layout_search);
        searchBox = view.findViewById(R.id.search_box);
        final SuggestionAdapter suggestionAdapter = new SuggestionAdapter(getActivity());
        searchBox.setAdapter(suggestionAdapter);
        searchBox.setOnItemClickListener((parent, row, position, id) -> onSuggestionClick(suggestionAdapter.getItem(position)));
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            searchQuery(searchBox.getText().toString().trim());
            return true;
        });

        keywordList = view.findViewById(R.id.list_keyword);
        keywordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        keywordAdapter = new KeywordAdapter(keywords);
        keywordAdapter.setOnKeywordClickListener(this::onKeywordClick);
        keywordList.setAdapter(keywordAdapter);

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // New default data or a server switch: the home list is built again. Search
                // results stay until the search closes.
                CommonUtils.cachedRingtones = null;
                if (!searchOpen) {
                    loadHome();
                }
            }
        };
        ContextCompat.registerReceiver(requireContext(), updateReceiver,
                new IntentFilter("UpdateListView"), ContextCompat.RECEIVER_NOT_EXPORTED);

        loadHome();
        if (searchOpen) {
            showSearch(true);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        requireContext().unregisterReceiver(updateReceiver);
        updateReceiver = null;
        super.onDestroyView();
    }

    @Override
    public void onEvent(Event<Ringtone> event) {
        // A download or deletion changes the home list's entry for that ringtone.
        if (deferredUntilResumed(event)) {
            return;
        }
        if (searchOpen) {
            super.onEvent(event);
        } else {
            loadHome();
        }
    }

    /**
     * Called from the top bar's search icon: opens the search panel, or closes it and shows the
     * Home list again.
     */
    public void toggleSearch() {
        if (getView() == null) {
            searchOpen = !searchOpen;
        } else {
            showSearch(!searchOpen);
        }
    }

    private void showSearch(boolean open) {
        searchOpen = open;
        searchLayout.setVisibility(open ? View.VISIBLE : View.GONE);
        keywordList.setVisibility(View.VISIBLE);
        if (open) {
            if (keywords.isEmpty()) {
                loadKeywords();
            }
            searchBox.requestFocus();
        } else {
            searchBox.setText("", false);
            loadHome();
        }
    }

    /**
     * Shows the stored default ringtones at once, then CommonUtils' home list: the defaults and
     * the server's top ringtones, each replaced by its downloaded copy when there is one.
     */
    private void loadHome() {
        final List<Ringtone> defaults = CommonUtils.readRingtones(AccountManager.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA"));
        showRingtones(new ArrayList<>(defaults));
        load(() -> {
            CommonUtils.loadDelayedData();
            List<Ringtone> ringtones = CommonUtils.cachedRingtones;
            return new ArrayList<>(ringtones != null ? ringtones : defaults);
        });
    }

    /**
     * The first three rows are fixed by KeywordAdapter; their entries here are the same labels,
     * so a tapped row's text can go into the search box.
     */
    private void loadKeywords() {
        keywords.add("#" + getString(R.string.top_new));
        keywords.add("#" + getString(R.string.top_downloads));
        keywords.add("#" + getString(R.string.top_downloads_global));
        keywordAdapter.notifyDataSetChanged();
        LoadTask.run(this, RingtoneRepository::getKeywords, items -> {
            keywords.addAll(items);
            keywordAdapter.notifyDataSetChanged();
        });
    }

    private void onKeywordClick(int position) {
        final String keyword = keywords.get(position);
        searchBox.setText(keyword, false);
        keywordList.setVisibility(View.GONE);
        if (position == 0) {
            // Popular ranks by downloads per day since added, so new ringtones come first.
            load(RingtoneRepository::getPopularRingtones);
        } else if (position < 3) {
            // The repository has one list of the most downloaded, so both download rows show it.
            load(RingtoneRepository::getTopRingtones);
        } else {
            load(() -> RingtoneRepository.searchRingtones(keyword));
        }
    }

    /**
     * A "#name" suggestion is a collection (its id is the collection's); any other is a ringtone,
     * whose name is searched.
     */
    private void onSuggestionClick(Ringtone suggestion) {
        String name = suggestion.getName();
        if (name != null && name.startsWith("#")) {
            ((BaseActivity) getActivity()).openCollection(suggestion.getId());
        } else {
            searchBox.setText(name, false);
            searchQuery(name);
        }
    }

    private void searchQuery(final String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        searchBox.dismissDropDown();
        keywordList.setVisibility(View.GONE);
        load(() -> RingtoneRepository.searchRingtones(query));
    }
}
