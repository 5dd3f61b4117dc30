/*
 * Builds one ViewPager page per ringtone and runs playback, a between-track countdown and a native
 * ad flipper on whichever page is currently primary. setPrimaryItem rebinds the shared view fields
 * (waiting bar, equalizer, next-track widgets) to the primary page, so later UI updates all target
 * that page. The player reports back through the state and finish listeners registered in the
 * constructor. A playing track restarts AdTimer, which may flip to the ad and later shows the
 * next-track preview near the end. A finished track starts a 3-second countdown that ends in a
 * next-play broadcast, and transformPage scales and fades the neighbouring pages.
 */
package com.welmevan.babyfunny.collections.adapter;

import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welmevan.babyfunny.collections.DetailActivity;
import com.welmevan.babyfunny.collections.R;
import com.welmevan.babyfunny.collections.ads.InterstitialAdManager;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.common.RingtoneList;
import com.welmevan.babyfunny.collections.RingtonePlayer;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.ui.CustomLinearLayout;
import com.welmevan.babyfunny.collections.ui.EqualizerView;

/**
 * Ringtone pages for the Detail screen's ViewPager
 */

public class RingtonePagerAdapter extends PagerAdapter implements ViewPager.PageTransformer {

    private DetailActivity activity;
    private RingtoneList<Ringtone> ringtones;
    /**
     * Page most recently made primary. playPosition and the delayed auto-play in resetPlayback act
     * on it, and it stays null until the first setPrimaryItem.
     */
    private View currentItemView;
    /**
     * These view references are null until a page is bound, either in setPrimaryItem or in
     * playItem, which is why the helpers that use them check for null first.
     */
    private ProgressBar waitingBar;
    private ImageView statusIcon;
    private ImageView nextIcon;
    private TextView nextNameText;
    private TextView countText;
    private View nextLayout;
    /**
     * Countdown between tracks. Each startCountdown cancels the old timer and replaces it with a
     * new one.
     */
    private CountDownTimer countdownTimer;
    /**
     * Created once by the first resetPlayback call; later calls cancel it and start it again.
     */
    private CountDownTimer pendingTimer;
    private EqualizerView equalizerView;

    /**
     * -1 means no page has been made primary yet, and setPrimaryItem checks for it.
     */
    private int lastPosition = -1;

    private RingtonePlayer player;
    /**
     * Index of the playing ringtone, resynced in onPlaying. showNextPreview moves it forward by
     * one, so it then points at the upcoming track.
     */
    private int ringtoneIndex = 0;
    /**
     * True while the flipper shows the ad child. stopFlipping flips back only when this is set,
     * and shouldShowNativeAd refuses a second flip while it is set.
     */
    private boolean adShowing = false;
    /**
     * Keeps showNextPreview from moving ringtoneIndex forward more than once per track, until
     * resetNextPreview clears it.
     */
    private boolean previewShowing = false;
    /**
     * Lets a tap on the play icon skip the rest of the countdown through consumeCountdown.
     */
    private boolean countingDown = false;
    /**
     * Last ad that loaded. It is shown again on pages where no new request is made, and
     * shouldShowNativeAd needs it to be non-null.
     */
    private UnifiedNativeAd nativeAd;

    private AdTimer adTimer;
    private ViewFlipper flipper;
    /**
     * Allows only one delayed flipper setup until resetPlayback clears the flag.
     */
    private boolean flipperScheduled;
    private ProgressBar timeRingBar;
    /**
     * Counts pages that got a new ad request or the stored ad. loadNativeAd uses it to decide when
     * to request again.
     */
    private int adPageCount = 0;


    /**
     * When a track ends, starts the countdown to the next one if ringtoneIndex is within the list.
     * Any exception is logged and does not reach the player's callback.
     */
    private RingtonePlayer.FinishListener finishListener = new RingtonePlayer.FinishListener() {
        @Override
        public void onFinish(Ringtone ringtone) {
            try {
                if(ringtoneIndex < ringtones.size()){
                    startCountdown();
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }
    };

    /**
     * Translates player state changes into UI changes on the currently bound page.
     */
    private RingtonePlayer.PlaybackStateListener stateListener = new RingtonePlayer.PlaybackStateListener() {
        @Override
        public void onPlaying(final Ringtone ringtone) {
            hideWaiting();
            // Points the player's progress ring and status icon at the views that playItem took
            // from the page.
            player.bindViews(timeRingBar, statusIcon);
            equalizerView.startAnimation();
            // Resyncs the index from the ringtone that is actually playing, which undoes an
            // earlier advance by showNextPreview. indexOf gives -1 if the ringtone is not in the
            // list.
            ringtoneIndex = ringtones.indexOf(ringtone);
            resetNextPreview();
            // A new track hides the preview and runs the ad timer again from the full 100 seconds.
            restartAdTimer();
        }

        @Override
        public void onResumed(Ringtone ringtone) {

        }

        @Override
        public void onPaused(Ringtone ringtone) {
            if (equalizerView.isAnimating()) {
                equalizerView.stopAnimation();
            }
            // Pausing flips back from the ad and cancels AdTimer. The timer only starts again on
            // the next onPlaying.
            stopFlipping();
        }

        @Override
        public void onStopped(Ringtone ringtone) {
            // Releases the keep-screen-on flag that onLoading sets for online ringtones.
            activity.clearKeepScreenOn();
            hideWaiting();
            if (equalizerView.isAnimating()) {
                equalizerView.stopAnimation();
                equalizerView.setVisibility(View.GONE);
            }
            stopFlipping();
        }

        @Override
        public void onError(Ringtone ringtone) {
            hideWaiting();
        }

        @Override
        public void onLoading(Ringtone ringtone) {
            // Only online ringtones show the waiting bar and keep the screen on. Local ones skip
            // this step.
            if (ringtone != null && ringtone.isOnline()) {
                activity.keepScreenOn();
                showWaiting();
                if (equalizerView.isAnimating()) {
                    equalizerView.stopAnimation();
                }
            }
        }
    };

    /**
     * Runs for 100 s and ticks every 2 s, about 50 ticks. The ticks decide when to flip to the ad
     * and when to swap the ad for the next-track preview.
     */
    private class AdTimer extends CountDownTimer {

        AdTimer() {
            super(100000, 2000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();
            // Elapsed time is 100000 minus the remaining time. At 94000 remaining, 6000 ms have
            // passed (more than 5000), so each tick from then on checks the ad. Once adShowing is
            // set, shouldShowNativeAd returns false, so the flipper flips once.
            if (100000 - millisUntilFinished > 5000) {
                if (shouldShowNativeAd()) {
                    showNextAd();
                }
            }
            // Near the end of the track the ad gives way to the preview and the timer stops. For
            // example, with a duration of 30000 and a position of 24500, 5500 is at most 6000, so
            // the preview shows.
            if (ringtonePlayer.getDuration() - ringtonePlayer.getCurrentPosition() <= 6000) {
                showNextPreview();
                stopFlipping();
                cancel();
            }
        }

        @Override
        public void onFinish() {
            // If the full 100 s pass, the flipper flips back from the ad.
            stopFlipping();
        }
    }

    /**
     * Keeps the list reference it is given, so getCount and getRingtone always read it live.
     * Registers both listeners on the player singleton.
     */
    public RingtonePagerAdapter(DetailActivity activity, RingtoneList<Ringtone> data) {
        this.ringtones = data;
        this.activity = activity;
        this.player = RingtonePlayer.getInstance();
        player.setStateListener(stateListener);
        player.setFinishListener(finishListener);
    }

    /**
     * True only when no ad is showing, an ad has loaded, and the current track is at least 15000
     * ms long and playing. A 12-second track never shows the ad.
     */
    private boolean shouldShowNativeAd() {
        boolean show = false;
        if (!adShowing && nativeAd != null) {
            if (RingtonePlayer.getInstance().getDuration() >= 15000) {
                if (RingtonePlayer.getInstance().isPlaying()) {
                    show = true;
                    CommonUtils.logDebug("checkShowNativeAd true");
                }
            }
        }
        return show;
    }

    /**
     * Before API 23 this uses Resources.getColor, which has no theme argument. From API 23 on it
     * uses Context.getColor.
     */
    private int getColorCompat(int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return activity.getResources().getColor(id);
        }
        return activity.getColor(id);
    }

    /**
     * Flips back only if the ad is showing. flipper is set in that case, because showNextAd used
     * it. The ad timer is cancelled either way.
     */
    private void stopFlipping() {
        if (adShowing) flipper.showPrevious();
        adShowing = false;
        if (adTimer != null) {
            adTimer.cancel();
        }
    }

    /**
     * Waits 2 s, then puts an ad into the given page and sets up its flipper animations. Only the
     * first call after a reset does this. The page is captured when the call is made, so a swipe
     * during those 2 s still targets the earlier page.
     */
    private void scheduleFlipper(final View pageView) {
        if (activity != null) {
            if (!flipperScheduled) {
                flipperScheduled = true;
                new CountDownTimer(2000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        loadNativeAd(pageView);
                        flipper = pageView.findViewById(R.id.viewFlipper);
                        flipper.setAutoStart(false);
                        Animation slideInLeftAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_flipper_in);
                        Animation slideOutRightAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_flipper_out);
                        flipper.setInAnimation(slideInLeftAnim);
                        flipper.setOutAnimation(slideOutRightAnim);
                    }
                }.start();
            }

        }
    }

    /**
     * If a countdown is running, it is cancelled and the next-play broadcast is sent at once. The
     * method then returns true so the click handler does not replay the current item.
     */
    private boolean consumeCountdown() {
        boolean consume = false;
        if (countingDown) {
            stopCountdown();
            sendNextBroadcast();
            consume = true;
        }
        return consume;
    }

    /**
     * adPageCount decides whether to request a new ad or show the stored one. A count of 0
     * requests, then 1 to 3 reuse the stored ad, then 4 requests again, and so on up to 40. That
     * makes 11 requests (at 0, 4, ..., 40), and after that the stored ad is only reused.
     */
    private void loadNativeAd(final View pageView) {
        // A new ad is requested on the first page and then every fourth page, up to 40
        if (adPageCount == 0 || (adPageCount > 0 && adPageCount % 4 == 0 && adPageCount < 41) ) {
            adPageCount++;
            AdLoader.Builder builder = new AdLoader.Builder(activity, activity.getString(R.string.admod_ad_native_detail_id));
            builder.forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // The ad goes into the page captured when the request started. If that
                            // page has no ad frame, the ad is neither shown nor stored.
                            FrameLayout frameLayout = pageView.findViewById(R.id.ad_place_detail);
                            if (frameLayout != null) {
                                CommonUtils.logDebug("load native success");
                                nativeAd = unifiedNativeAd;
                                // Inflated with no parent, then added to the frame after any
                                // earlier ad has been removed, so a frame holds at most one ad.
                                UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.native_ad_unified_detail, null);
                                populateAdView(unifiedNativeAd, adView);
                                frameLayout.removeAllViews();
                                frameLayout.addView(adView);
                            }
                        }
                    });

            // Video ads start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    CommonUtils.logDebug("load native failed: " + errorCode);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    CommonUtils.logDebug("load detail native ad success");
                }
            }).build();
            CommonUtils.logDebug("load detail native ad !!!!!!");
            adLoader.loadAd(InterstitialAdManager.getInstance().buildAdRequest());
        } else {
            // With no ad stored yet, the count does not move, so the request schedule waits until
            // an ad arrives.
            if (nativeAd != null) {
                adPageCount++;
                FrameLayout frameLayout = pageView.findViewById(R.id.ad_place_detail);
                if (frameLayout != null) {
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.native_ad_unified_detail, null);
                    populateAdView(nativeAd, adView);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            }
        }

    }

    /**
     * Sends a broadcast with this action and nothing else. Moving to the next ringtone is left to
     * whoever receives it.
     */
    private void sendNextBroadcast() {
        Intent intent = new Intent("key_broadcast_next_play");
        activity.sendBroadcast(intent);
    }

    /**
     * Binds the status icon, progress ring and waiting bar from the given page, then plays or
     * resumes. equalizerView must already be bound by setPrimaryItem. If the id matches the
     * player's current id the track resumes; otherwise it starts over with the waiting bar shown.
     * A non-numeric id makes Integer.valueOf throw, and that is logged with ringtoneId still 0.
     */
    private void playItem(int position, View view) {
        int ringtoneId = 0;
        try {
            // Any running countdown is stopped first, so a manual play cannot be followed by an
            // automatic skip.
            stopCountdown();
            equalizerView.setBarCount(250);
            equalizerView.setAnimationDuration(5000);
            equalizerView.setBarWidth(3);
            equalizerView.setVisibility(View.VISIBLE);
            statusIcon = view.findViewById(R.id.icon_playing_status);
            timeRingBar = view.findViewById(R.id.progressBarTimeRingDetail);
            waitingBar = view.findViewById(R.id.progress_bar_waiting);
            Ringtone ringtone = getRingtone(position);
            if (ringtone != null) {
                ringtoneId = Integer.valueOf(ringtone.getId());
                if (player.getCurrentId() != ringtoneId) {
                    showWaiting();
                    player.play(ringtone, activity, timeRingBar, statusIcon, null);
                } else {
                    player.resume();
                }
            }
        } catch (Exception e) {
            CommonUtils.logFeatureException(e, "Ringtones", "error item click at ringtone:" + ringtoneId);
        }
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView   the view to be populated
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the media view.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // These assets may be missing, so check before displaying them.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Attach the ad to the populated view.
        adView.setNativeAd(nativeAd);

        // Get the video controller for the ad.
        VideoController vc = nativeAd.getVideoController();

        // The media view is taller when the ad has video content.
        if (vc.hasVideoContent()) {
            // setMinimumHeight takes pixels: 120 for a video ad, 100 otherwise.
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
     * Only the ringtone name gets the color, because the span runs from the end of the prefix to
     * the end of the text. For example, with a 7-character prefix and a 5-character name, the span
     * covers characters 7 to 12.
     */
    private void showNextName(String name) {
        String prefix = activity.getString(R.string.next_ringtone) + " : ";
        String text = prefix + name;
        Spannable spannableText = new SpannableString(text);
        spannableText.setSpan(new ForegroundColorSpan(getColorCompat(R.color.color_text_next)), prefix.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nextNameText.setText(spannableText, TextView.BufferType.SPANNABLE);
    }

    /**
     * Does nothing on the last ringtone. For example, with 5 ringtones and an index of 4, isLast
     * is true. Otherwise it moves ringtoneIndex forward and shows the next ringtone's name, once
     * per track because previewShowing blocks a repeat.
     */
    private void showNextPreview() {
        boolean isLast = ringtoneIndex >= ringtones.size()-1;
        if (!isLast && (nextLayout != null && !previewShowing)) {
            previewShowing = true;
            nextLayout.setVisibility(View.VISIBLE);
            ringtoneIndex++;
            Ringtone ringtone = getRingtone(ringtoneIndex);

            if (ringtone != null) {
                showNextName(ringtone.getName());
            }
        }
    }

    private void showNextAd() {
        adShowing = true;
        // Moves the flipper to its next child, the ad.
        flipper.showNext();
    }

    /**
     * Creates a single AdTimer the first time and reuses it after that. Cancelling before start
     * makes each call restart from the full 100 s.
     */
    private void restartAdTimer() {
        if (adTimer == null) {
            adTimer = new AdTimer();
        }
        adTimer.cancel();
        adTimer.start();
    }

    /**
     * Runs only when a page's count text is bound. It shows the count instead of the next icon,
     * and when the count ends it restores the icon and sends the next-play broadcast. countingDown
     * is set after start so consumeCountdown can cut the count short.
     */
    private void startCountdown() {
        try {
            if (countText != null) {
                countText.setText(R.string.number_three);
                countText.setVisibility(View.VISIBLE);
                nextIcon.setVisibility(View.GONE);
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
                countdownTimer = new CountDownTimer(3000, 1000) {
                    int time = 3;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The first tick comes right at start and shows three, then two and one
                        // follow. Any extra tick keeps showing one.
                        if (time == 3) {
                            countText.setText(R.string.number_three);
                        } else {
                            if (time == 2) {
                                countText.setText(R.string.number_two);
                            } else countText.setText(R.string.number_one);
                        }
                        time--;
                    }

                    @Override
                    public void onFinish() {
                        countingDown = false;
                        countText.setVisibility(View.GONE);
                        nextIcon.setVisibility(View.VISIBLE);
                        sendNextBroadcast();
                    }
                }.start();
                countingDown = true;
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

    }

    /**
     * Besides cancelling the timer, this hides the preview and clears previewShowing, so the next
     * track can advance ringtoneIndex again.
     */
    public void stopCountdown() {
        countingDown = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        resetNextPreview();
    }

    /**
     * Positions past the end are clamped to the last index: with 3 items, position 7 returns item
     * 2. An empty list gives null, and negative positions are not adjusted.
     */
    public Ringtone getRingtone(int position) {
        if (getCount() == 0 ) {
            return null;
        } else {
            while (position >= getCount() && position > 0) {
                position--;
            }
            return ringtones.get(position);
        }
    }

    public void hideEqualizer() {
        if (equalizerView != null) {
            equalizerView.stopAnimation();
            equalizerView.setVisibility(View.GONE);
        }
    }

    /**
     * countText and nextIcon are used without a null check. setPrimaryItem binds them from the
     * same page as nextLayout.
     */
    public void resetNextPreview() {
        if (nextLayout != null) {
            countText.setVisibility(View.GONE);
            nextIcon.setVisibility(View.VISIBLE);
            nextLayout.setVisibility(View.GONE);
        }
        previewShowing = false;
    }

    public void hideWaiting() {
        if (waitingBar != null) {
            waitingBar.setVisibility(View.GONE);
        }
    }

    /**
     * position is 0 for the centred page and ±1 for a page one width away. delta is 1 -
     * 0.35·|position|: 1 gives 0.65, -0.5 gives 0.825, and 3 gives -0.05, clamped to 0. Only the
     * exactly centred page (delta 1) is fully opaque; every other page is drawn at 0.7 alpha.
     */
    @Override
    public void transformPage(@NonNull View page, float position) {
        CustomLinearLayout item =  page.findViewById(R.id.item_root);
        float delta = position * 0.35000002f;
        if (position > 0) {
            delta = 1 - delta;
        } else  {
            delta = 1 + delta;
        }
        if (delta < 0) delta = 0;
        item.setScaleBoth(delta);
        float alpha = (delta >= 1) ? 1.0f : 0.7f;

        item.setAlpha(alpha);
    }

    @Override
    public int getCount() {
        return ringtones.size();
    }

    /**
     * Returns the object's index in the ringtone list, or POSITION_NONE when it is absent.
     * ViewPager destroys and recreates POSITION_NONE pages on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        int index  = ringtones.indexOf(object);
        if (index >= 0) {
            return index;
        } else {
            CommonUtils.logDebug("return POSITION_NONE !!!");
            return POSITION_NONE;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Inflates a page, wires its click handlers and tags it with its position so setPrimaryItem
     * can find it later. nextIcon and nextNameText end up pointing at the last page inflated,
     * which may be an off-screen neighbour, until setPrimaryItem binds them again.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.single_item_viewpaper_detail, container, false);
        final CustomLinearLayout itemRoot = view.findViewById(R.id.item_root);
        View detailLayout = itemRoot.findViewById(R.id.layout_item_detail);
        detailLayout.setBackgroundResource(R.drawable.bg_item_detail);

        View playingIconLayout = itemRoot.findViewById(R.id.layout_icon_playing);
        // A tap on the play icon skips a running countdown; otherwise it plays this page's
        // ringtone.
        playingIconLayout.setOnClickListener(v -> {
            if (!consumeCountdown()) {
                playItem(position, itemRoot);
            }
        });

        nextIcon = itemRoot.findViewById(R.id.icon_next);
        nextIcon.setOnClickListener(v -> sendNextBroadcast());
        nextNameText = itemRoot.findViewById(R.id.txt_name_next_ringtone);
        nextNameText.setOnClickListener(v -> sendNextBroadcast());
        container.addView(view);
        view.setTag(position);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public void showWaiting() {
        if (waitingBar != null) {
            waitingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tears down the ad flipper and clears flipperScheduled so the next setPrimaryItem sets it up
     * again. It then stops the player and the countdown and shows the waiting bar. After 1 s, if
     * nothing is playing, it clicks the current page's play icon to start it. The first call
     * starts that timer only when ringtoneIndex is 0, and later calls always restart it.
     */
    public void resetPlayback() {
        if (flipperScheduled) stopFlipping();
        flipperScheduled = false;
        if (adTimer != null) {
            adTimer.cancel();
        }
        player.stop();
        stopCountdown();
        showWaiting();
        if (pendingTimer == null) {
            pendingTimer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (currentItemView != null) {
                        CustomLinearLayout root = currentItemView.findViewById(R.id.item_root);
                        final View playingIcon = root.findViewById(R.id.layout_icon_playing);
                        if (playingIcon != null) {
                            if (!RingtonePlayer.getInstance().isPlaying()) {
                                playingIcon.callOnClick();
                            }
                        }
                    }
                }
            };
            if (ringtoneIndex == 0) {
                pendingTimer.start();
            }
        } else {
            pendingTimer.cancel();
            pendingTimer.start();
        }

    }

    public void pausePlaying() {
        stopCountdown();
        player.pause();
    }

    public void stopPlaying() {
        stopCountdown();
        player.stop();
    }

    public void resetPlayViews() {
        hideWaiting();
        hideEqualizer();
    }

    /**
     * Does exactly what resetPlayback does.
     */
    public void refreshViews() {
        resetPlayback();
    }

    /**
     * Does nothing before any page has been made primary.
     */
    public void playPosition(int position) {
        if (currentItemView != null) {
            playItem(position, currentItemView);
        }
    }

    /**
     * ViewPager may call this many times for the same page. After the first call, scheduleFlipper
     * does nothing until resetPlayback clears its flag.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        try {
            View view = (View) object;
            ViewGroup pageRoot;
            // Pages are found by the position tag set in instantiateItem. The previously primary
            // page gets its background reset, unless a far jump has already destroyed it. On the
            // first call there is no previous page, so the new one is used.
            if (lastPosition == -1) {
                pageRoot = container.findViewWithTag(position);
            } else {
                pageRoot = container.findViewWithTag(lastPosition);
            }
            if (pageRoot != null) {
                View detailLayout = pageRoot.findViewById(R.id.layout_item_detail);
                detailLayout.setBackgroundResource(R.drawable.bg_item_detail);
            }
            // Updated only after the previous page's background has been reset, so the next call
            // can find that page by its tag.
            lastPosition = position;

            if (view != null) {
                // All the shared view fields are rebound here, so helpers such as showWaiting and
                // startCountdown act on this page from now on.
                currentItemView = view;
                waitingBar = view.findViewById(R.id.progress_bar_waiting);
                equalizerView = view.findViewById(R.id.equalizer);
                nextLayout = view.findViewById(R.id.layout_next_ringtone);
                nextIcon = view.findViewById(R.id.icon_next);
                countText = view.findViewById(R.id.txt_count_next);
                nextNameText = view.findViewById(R.id.txt_name_next_ringtone);
                scheduleFlipper(view);

            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

}
