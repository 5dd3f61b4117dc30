/*
 * Builds the profile list on the main thread from stored data: the downloads read from
 * "cached_data_down", followed by each favourite not already in that list, shown through the base
 * class's adapter. Events from DetailActivity rebuild the list at once, or after onResume if
 * another screen is in front.
 */
package com.welmevan.babyfunny.collections.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.event.Event;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;

import java.util.List;

/**
 * Profile: the downloaded ringtones, then the favourites that are not among them. Both are
 * stored on the device, and the list is rebuilt when DetailActivity changes either.
 */
public class UserProfileFragment extends RingtoneListFragment {

    public UserProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        ListView listView = view.findViewById(R.id.list_profile);
        listView.setAdapter(createAdapter("profile_collection"));
        loadProfile();
        return view;
    }

    @Override
    public void onEvent(Event<Ringtone> event) {
        // adapter is null before onCreateView. When the fragment is not resumed,
        // deferredUntilResumed stores the event and returns true, and onResume later runs it back
        // through this method.
        if (adapter != null && !deferredUntilResumed(event)) {
            loadProfile();
        }
    }

    private void loadProfile() {
        List<Ringtone> ringtones = CommonUtils.readRingtones(AccountManager.getInstance().getStringSet("cached_data_down"));
        for (Ringtone favorite : CommonUtils.getFavorites(getActivity())) {
            // contains uses Ringtone.equals, which compares ids. For example, downloads [a, b] and
            // favourites [b, c] give [a, b, c].
            if (!ringtones.contains(favorite)) {
                ringtones.add(favorite);
            }
        }
        // showRingtones increments loadCount, so a slower load still pending in the base class
        // cannot replace this list.
        showRingtones(ringtones);
    }
}
