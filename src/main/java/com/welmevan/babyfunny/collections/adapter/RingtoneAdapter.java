/*
 * Feeds a ListView with ringtone rows and mixes in native ad placeholder rows when the account
 * should see ads. updateItems rebuilds the backing list and inserts a placeholder Ringtone whose
 * id is "nativeAd". getView inflates a fresh row for each position and tells the two kinds apart
 * by that id. Ringtone rows take their highlight and progress views from the shared
 * RingtonePlayer. Ad rows go through bindNativeAd, which loads a new ad only at certain values of
 * adCounter and otherwise reuses the last loaded one. replaceItems and appendItems rebuild the
 * list and then notify the ListView.
 */
package com.welmevan.babyfunny.collections.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.RingtonePlayer;
import com.welmevan.babyfunny.collections.ads.InterstitialAdManager;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.event.EventListener;
import com.welmevan.babyfunny.collections.listener.ItemClickListener;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class RingtoneAdapter extends BaseAdapter {
    private List<Ringtone> items;
    private Context context;
    private LayoutInflater inflater;
    private ItemClickListener listener;
    /**
     * Static, so it is shared by every adapter instance. addCallback keeps at most one entry in
     * it.
     */
    private static List<EventListener<Ringtone>> callbacks = new ArrayList<>();
    private boolean adsEnabled;
    private UnifiedNativeAd nativeAd;
    private String listType = "";
    /**
     * Spacing between ad placeholders, read from the account settings in the constructor with 10
     * as the default. It must be positive, because updateItems takes a modulo by it.
     */
    private int nativeAdInterval = 10;
    /**
     * Counts ad binds in bindNativeAd. Its value decides whether a bind requests a new ad or
     * reuses the last loaded one.
     */
    private int adCounter = 0;

    public RingtoneAdapter(Context context, String listType, List<Ringtone> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listType = listType;
        this.adsEnabled = AccountManager.getInstance().shouldShowAds();
        this.nativeAdInterval = AccountManager.getInstance().getInt("native_ad_count", nativeAdInterval);
        updateItems(items);
    }

    /**
     * Clears the current content and rebuilds it from the given items only. As a result,
     * appendItems also ends up holding just the new batch, not the old rows plus the new ones.
     */
    private void updateItems(List<Ringtone> items) {
        if(this.items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items.clear();
        }

        if(adsEnabled) { // ads is enabled
            for (int i = 0; i < items.size(); i++) {
                // With an interval of 10, i=3 gives (3+7)%10=0 and i=13 gives 20%10=0. A
                // placeholder therefore goes before the 4th item and then before every 10th item
                // after it. The index restarts at 0 on each call.
                if(i > 1 && (i + nativeAdInterval - 3) % nativeAdInterval == 0) { // insert an ad placeholder every nativeAdInterval items
                    this.items.add(Ringtone.newRingtone("nativeAd", "", ""));
                }
                this.items.add(items.get(i));
            }
        } else {
            // Only when the current list is empty does the adapter take a copy of the caller's
            // list. Later updates then clear and refill that copy, never the caller's list.
            if(this.items.size() > 0) {
                this.items.addAll(items);
            } else {
                this.items = new ArrayList<>(items);
            }
        }
    }

    /**
     * Returns the live static list, so callers see and can change the same list that addCallback
     * fills.
     */
    public static List<EventListener<Ringtone>> getCallbacks() {
        return callbacks;
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ad_placeholder);

            // hidden at first
            adContainer.setVisibility(View.INVISIBLE);
        }
    }

    public class RingtoneViewHolder {
        public RelativeLayout layout;
        public ImageView statusIcon;
        public ProgressBar progressBar;
        public TextView nameView;
        public ProgressBar waitingProgress;
        public ImageView detailButton;
        public ImageView favoriteButton;
        public int position;
    }

    /**
     * Requests a new ad when adCounter is 0 or a multiple of 4 up to 40, that is at 0, 4, 8 … 40.
     * Every other bind shows the last loaded ad. On the reuse path the counter only advances when
     * an ad is already held. While none has arrived, the counter does not move and no further
     * request is made.
     */
    private void bindNativeAd(final AdViewHolder holder) {
        if(context == null) return;
        // limit native ad when loading
        if(adCounter == 0 ||
                (adCounter > 0 && adCounter % 4 == 0 && adCounter < 41)) {
            adCounter++;
        }else {
            // reuse the last loaded ad
            if(nativeAd != null) {
                // bin nativead view to holder item
                final FrameLayout layout = holder.adContainer;
                // Each reused bind inflates its own ad view, because one view can only sit in one
                // container.
                final UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.native_ad_unified, null);
                populateAdView(nativeAd, adView);
                layout.removeAllViews();
                layout.addView(adView);

                adCounter++;
            }

            return; // not load more items
        }

        // adCounter has already been incremented above, so the bind after this request takes the
        // reuse path.
        AdLoader.Builder builder = new AdLoader.Builder(context, context.getString(R.string.admod_ad_native_search_id));

        final FrameLayout layout = holder.adContainer;

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // The previously held ad is destroyed before it is replaced, so only the latest
                // loaded ad is kept.
                if(nativeAd != null) {
                    nativeAd.destroy();
                }

                nativeAd = unifiedNativeAd;

                // bin nativead view to holder item
                final UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.native_ad_unified, null);
                populateAdView(unifiedNativeAd, adView);
                layout.removeAllViews();
                // The ad is placed in the container of the row that made the request, even if that
                // row is no longer shown.
                layout.addView(adView);
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        // create ad loader
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load still makes the container visible, leaving it empty.
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // show layout
                layout.setVisibility(View.VISIBLE);
            }
        }).build();

        CommonUtils.log("load native ad !!!!!!");

        // call load ad
        adLoader.loadAd(InterstitialAdManager.getInstance().buildAdRequest());
    }

    /**
     * Registers the asset views with the ad view first, then fills each one. Any optional asset
     * the ad does not provide has its view hidden. Nothing is done if the layout has no media view
     * or no ad is given.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);

        if(mediaView == null || nativeAd == null) return;

        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        // headline ad
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // callactionbtn
        if(nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // iconview
        if(nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());

            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // star rating
        if(nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());

            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        //advertised
        if(nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Attaches the ad after its asset views are registered and filled.
        adView.setNativeAd(nativeAd);

        VideoController vc = nativeAd.getVideoController();

        if(vc.hasVideoContent()) {
            // setMinimumHeight takes pixels: 120 for ads with video content, 100 for the rest.
            mediaView.setMinimumHeight(120);
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        } else {
            mediaView.setMinimumHeight(100);
        }
    }

    /**
     * Highlights the row whose parsed id equals the player's current id and hands that row's
     * progress bar and status icon to the player. Other rows get the default background and have
     * their extra views hidden.
     */
    private void updateRingtoneState(RingtoneViewHolder holder, Ringtone ringtone) {
        try {
            // A non-numeric id, such as a placeholder's, throws here. The empty catch then leaves
            // the row as it was inflated.
            int id = Integer.parseInt(ringtone.getId());
            int selectedId = RingtonePlayer.getInstance().getCurrentId();
            if (selectedId == id) {
                holder.layout.setBackgroundResource(R.drawable.bg_ringtone_item_select);
                RingtonePlayer.getInstance().bindViews(holder.progressBar, holder.statusIcon);
            } else {
                holder.layout.setBackgroundResource(R.drawable.bg_ringtone_item_home);
                holder.progressBar.setVisibility(View.GONE);
                holder.detailButton.setVisibility(View.GONE);
                holder.waitingProgress.setVisibility(View.GONE);
                if (ringtone.isOnline()) {
                    holder.statusIcon.setImageResource(R.drawable.icon_normal);
                } else if(!ringtone.isOnline()) {
                    holder.statusIcon.setImageResource(R.drawable.icon_download_status);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any earlier callback is dropped, so only the latest one registered, from any instance, stays
     * in the static list.
     */
    public void addCallback(EventListener<Ringtone> cb) {
        if(callbacks.size() > 0) {
            callbacks.clear();
        }
        callbacks.add(cb);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Ringtone getItem(int position) {
        // An empty adapter returns a blank Ringtone instead of throwing.
        if(getCount() <= 0)
            return new Ringtone();
        // Clamps positions past the end to the last index: with 5 items, position 7 gives index 4.
        // Negative positions are not adjusted.
        for (; position >= getCount(); position--);
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RingtoneViewHolder viewHolder = null;
        AdViewHolder adViewHolder = null;

        final Ringtone ringtone = getItem(position);
        final View view;

        // Any entry with id "nativeAd" is treated as an ad placeholder, including a real ringtone
        // that happens to have that id.
        if(ringtone.getId().equals("nativeAd")) {
            // get view for native ad
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_row_item, parent, false);
            adViewHolder = new AdViewHolder(view);
            // set tag
            view.setTag(adViewHolder);
        } else {
            viewHolder = new RingtoneViewHolder();
            // Each ringtone row is inflated anew, and listType picks the layout. Any other
            // listType leaves convertView as it was passed in, and that view must then contain the
            // same ids.
            if (listType.equals("home_ringtone")) {
               convertView = inflater.inflate(
                        R.layout.ringtone_listview, null);
            } else if (listType.equals("collection_ringtone")) {
                convertView = inflater.inflate(
                        R.layout.ringtone_listview_collection, null);
            } else if(listType.equals("profile_collection")) {
                convertView = inflater.inflate(
                        R.layout.ringtone_listview_profile, null);
            }

            view = convertView;
            viewHolder.position = position;
            viewHolder.layout = view.findViewById(R.id.list_ringtone_layout);

            viewHolder.statusIcon = view.findViewById(R.id.icon_ringtone_status_left);
            viewHolder.progressBar = view.findViewById(R.id.progressBarTimeRingDetail);
            viewHolder.nameView = view.findViewById(R.id.ringtone_list_name);
            viewHolder.waitingProgress = view.findViewById(R.id.progress_bar_waiting);
            viewHolder.detailButton = view.findViewById(R.id.btn_click_detail);
            viewHolder.favoriteButton = view.findViewById(R.id.img_favorite);
            // set tag
            view.setTag(viewHolder);
        }

        if(viewHolder != null) {
            viewHolder.layout.setTag(ringtone);

            viewHolder.nameView.setText(ringtone.getName());
            updateRingtoneState(viewHolder, ringtone);

            // This runs after updateRingtoneState, so it also overwrites the status icon of the
            // highlighted row.
            if (ringtone.isOnline()) {
                viewHolder.statusIcon.setImageResource(R.drawable.icon_normal);
            } else if (!ringtone.isOnline()) {
                viewHolder.statusIcon.setImageResource(R.drawable.icon_download_status);
            }

            // Favorite state is found with contains, so it depends on how Ringtone defines
            // equality.
            viewHolder.favoriteButton.setImageResource(CommonUtils.getFavorites(context).contains(ringtone) ? R.drawable.img_favorited_status : R.drawable.img_favorite_status);

            if(listener != null) {
                // Only ringtone rows are reported to the listener. Ad rows are not.
                listener.onViewBound(view);
            }
        } else if(adViewHolder != null) {
            // bind ads info
            adViewHolder.adContainer.setVisibility(View.VISIBLE);
            // The container is made visible before loading, which overrides the invisible state
            // set in AdViewHolder.
            bindNativeAd(adViewHolder);
        }

        return view;
    }

    public List<Ringtone> getItems() {
        // Returns a copy that includes any ad placeholders.
        return new ArrayList<>(items);
    }

    public void replaceItems(List<Ringtone> items) {
        if(items == null) return;
        updateItems(items);
        // -1 clears the current selection so that no row in the new list is highlighted.
        RingtonePlayer.getInstance().setCurrentId(-1);
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void appendItems(List<Ringtone> items) {
        // Null or empty batches are ignored, so the current rows and the ListView stay untouched.
        if(items == null || items.isEmpty()) return;
        updateItems(items);
        notifyDataSetChanged();
    }
}
