package com.welmevan.babyfunny.collections.list;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.welmevan.babyfunny.collections.BaseActivity;
import com.welmevan.babyfunny.collections.DetailActivity;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.RingtonePlayer;
import com.welmevan.babyfunny.collections.adapter.FavoriteListenerHub;
import com.welmevan.babyfunny.collections.adapter.RingtoneAdapter;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.event.Event;
import com.welmevan.babyfunny.collections.event.EventListener;
import com.welmevan.babyfunny.collections.listener.ItemClickListener;
import com.welmevan.babyfunny.collections.model.Ringtone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the ringtone lists (Home, a collection, Profile). A row tap plays the ringtone through
 * RingtonePlayer; a second tap on the selected row pauses or resumes it. The selected row's
 * detail button opens DetailActivity on the list. While its view is shown, the fragment hears
 * DetailActivity's "UpdateFavorite" and "UpdateDownload" events through FavoriteListenerHub.
 */
public abstract class RingtoneListFragment extends Fragment implements ItemClickListener, EventListener<Ringtone> {

    protected RingtoneAdapter adapter;
    /**
     * Counts the lists asked for, so a slow load never replaces a list shown after it.
     */
    private int loadCount = 0;
    /**
     * An event heard while another screen (DetailActivity) is in front, handled on return: a list
     * rebuilt behind that screen would reset the player's selection.
     */
    private Event<Ringtone> pendingEvent;

    protected RingtoneAdapter createAdapter(String listType) {
        adapter = new RingtoneAdapter(getActivity(), listType, new ArrayList<>());
        adapter.setListener(this);
        FavoriteListenerHub.addListener(this);
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingEvent != null) {
            Event<Ringtone> event = pendingEvent;
            pendingEvent = null;
            onEvent(event);
        }
    }

    /**
     * True when the fragment is behind another screen: the event then waits for onResume.
     */
    protected boolean deferredUntilResumed(Event<Ringtone> event) {
        if (isResumed()) return false;
        pendingEvent = event;
        return true;
    }

    @Override
    public void onDestroyView() {
        FavoriteListenerHub.removeListener(this);
        super.onDestroyView();
    }

    /**
     * The adapter shows a copy of the list it is given.
     */
    protected void showRingtones(List<Ringtone> ringtones) {
        loadCount++;
        adapter.replaceItems(ringtones);
    }

    protected void load(Callable<List<Ringtone>> source) {
        final int load = ++loadCount;
        LoadTask.run(this, source, ringtones -> {
            if (load == loadCount) {
                adapter.replaceItems(ringtones);
            }
        });
    }

    /**
     * The row's ringtone is the tag of list_ringtone_layout, which may be the row itself, so the
     * views are looked up rather than taken from the row's holder tag.
     */
    @Override
    public void onViewBound(View view) {
        final View layout = view.findViewById(R.id.list_ringtone_layout);
        final Ringtone ringtone = (Ringtone) layout.getTag();
        final ProgressBar progressBar = view.findViewById(R.id.progressBarTimeRingDetail);
        final ImageView statusIcon = view.findViewById(R.id.icon_ringtone_status_left);
        View detailButton = view.findViewById(R.id.btn_click_detail);
        // The adapter hides the detail button of every other row.
        if (isSelected(ringtone)) {
            detailButton.setVisibility(View.VISIBLE);
        }
        layout.setOnClickListener(v -> playRingtone(ringtone, progressBar, statusIcon));
        detailButton.setOnClickListener(v -> openDetail(ringtone));
    }

    @Override
    public void onEvent(Event<Ringtone> event) {
        // Redraws the rows, so favourite and download marks follow DetailActivity's changes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private static boolean isSelected(Ringtone ringtone) {
        return String.valueOf(RingtonePlayer.getInstance().getCurrentId()).equals(ringtone.getId());
    }

    private void playRingtone(Ringtone ringtone, ProgressBar progressBar, ImageView statusIcon) {
        RingtonePlayer player = RingtonePlayer.getInstance();
        if (isSelected(ringtone)) {
            // resume() toggles: a playing ringtone pauses, a paused one plays on.
            player.resume();
            return;
        }
        player.play(ringtone, (BaseActivity) getActivity(), progressBar, statusIcon, getClass().getSimpleName());
        // Redraws the rows so the tapped one is marked as selected and shows its detail button.
        adapter.notifyDataSetChanged();
    }

    private void openDetail(Ringtone ringtone) {
        List<Ringtone> ringtones = new ArrayList<>();
        for (Ringtone item : adapter.getItems()) {
            if (!"nativeAd".equals(item.getId())) {
                ringtones.add(item);
            }
        }
        // DetailActivity stops the player, then plays on if the row was playing.
        boolean playing = RingtonePlayer.getInstance().isPlaying();
        DetailActivity.ringtoneList = ringtones;
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra("KeyPositionRingtone", ringtones.indexOf(ringtone));
        intent.putExtra("KeyRingtone", new Gson().toJson(ringtone));
        intent.putExtra("isPlay", playing);
        startActivity(intent);
    }
}
