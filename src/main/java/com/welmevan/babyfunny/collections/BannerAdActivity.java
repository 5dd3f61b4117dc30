/*
 * Shows one banner ad in the activity's ad area. The banner comes from one of three sources: an
 * AppLovin banner, a fixed AdMob view from the layout, or an AdMob adaptive banner sized to its
 * container. loadAds, run from onResume, finds the views on first use, then starts AdMob for
 * premium accounts, or AppLovin otherwise when it is enabled. Load failures go to loadNextBanner,
 * which uses the requested flags to try each source in turn until one loads or hideAdLayout gives
 * up. The adLoaded and adsHidden flags stop later resumes from reloading, onPause pauses the AdMob
 * view, and onDestroy releases both views.
 */
package com.welmevan.babyfunny.collections;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welmevan.babyfunny.collections.ads.InterstitialAdManager;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.common.NetworkChecker;
import com.welmevan.babyfunny.collections.manager.AccountManager;

public abstract class BannerAdActivity extends BaseActivity{
    private ViewGroup adViewContainer;
    private ViewGroup adaptiveAdContainer;
    private AppLovinAdView appLovinAdView;
    private AdView admobView=null;
    private View gmsAdsLayout=null;
    private View adLayout=null;
    private boolean appLovinEnabled;
    private boolean adaptiveEnabled;
    private boolean adsHidden;
    private boolean appLovinRequested;
    private boolean appLovinLoaded;
    private boolean admobValidated;
    private boolean adMobRequested;
    private boolean adLoaded;
    private boolean adaptiveLoaded;
    private boolean admobListenerSet=false;

    /**
     * Converts the container width from pixels to dp by dividing by the screen density, then asks
     * AdMob for an adaptive size for the current orientation.
     */
    private AdSize computeAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Get the adaptive ad size to set on the ad view.
        float scale = outMetrics.density;
        float adWidthPixels = adaptiveAdContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        // The cast truncates the result: 1080 px at density 2.625 gives 411.43, which becomes 411
        // dp.
        int adWidth = (int) (adWidthPixels / scale);
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth);
    }

    private void loadAdMobLayout()
    {
        if(adViewContainer!=null)
            adViewContainer.setVisibility(View.GONE);
        // This is true only when the account setting equals "admob_validate". In that case an
        // AdMob failure hides the ads instead of moving on to another source.
        admobValidated="admob_validate".equals(AccountManager.getInstance().getAdmobAdsValidation());
        if(adaptiveEnabled && adaptiveAdContainer!=null)
        {
            adaptiveAdContainer.setVisibility(View.VISIBLE);
            // Posting the load waits until the container has been laid out, so computeAdSize can
            // read its real width rather than 0.
            adaptiveAdContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadAdaptiveBanner();
                }
            });
            return;
        }
        else
        {
            if(gmsAdsLayout!=null) {

                admobView = gmsAdsLayout.findViewById(R.id.ad_detail);
                gmsAdsLayout.setVisibility(View.VISIBLE);
                // The listener is attached only once, until releaseAds clears the flag, but every
                // call still sends a new ad request.
                if(!admobListenerSet) {
                    admobListenerSet = true;
                    admobView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if(!admobValidated)
                                loadNextBanner();
                            else
                                hideAdLayout();
                        }

                        @Override
                        public void onAdLoaded() {
                            adLoaded = true;
                            adLayout.setVisibility(View.VISIBLE);
                            gmsAdsLayout.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    });
                }
                admobView.loadAd(InterstitialAdManager.getInstance().buildAdRequest());
            }
        }
    }

    private void loadAppLovinBanner()
    {
        // The flag is set before the enabled check, so a call always counts as an AppLovin attempt
        // in loadNextBanner.
        appLovinRequested=true;
        if(!appLovinEnabled)
            return;
        if(gmsAdsLayout!=null)
            gmsAdsLayout.setVisibility(View.GONE);
        // The old view is destroyed and the container is emptied before a new view is added, so
        // the container holds at most one AppLovin banner.
        if(appLovinAdView!=null)
            appLovinAdView.destroy();
        if(adViewContainer!=null) {
            adViewContainer.removeAllViews();
            appLovinAdView=new AppLovinAdView(AppLovinAdSize.BANNER, this);
            appLovinAdView.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    adLoaded = true;
                    appLovinLoaded = true;
                    adLayout.setVisibility(View.VISIBLE);
                    adViewContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    // A failure only moves to the next source when no AppLovin ad has arrived
                    // since the last releaseAds. Once an ad has shown, a later failure leaves it
                    // in place.
                    if(!appLovinLoaded)
                        loadNextBanner();
                }
            });


            adViewContainer.addView(appLovinAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
            appLovinAdView.loadNextAd();
        }
    }


    private void loadAdaptiveBanner()
    {
        try
        {
            // A fresh AdView is made on every call, the old one destroyed first; its size must be
            // set before loadAd.
            if(admobView!=null)
                admobView.destroy();
            // setAdSize must be called before loadAd on this new view.
            admobView=new AdView(this);
            admobView.setAdUnitId(getAdUnitId());
            admobView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if(!adaptiveLoaded)
                    {
                        // The empty adaptive container is collapsed before falling back or hiding.
                        adaptiveAdContainer.setVisibility(View.GONE);
                        if(!admobValidated)
                            loadNextBanner();
                        else
                            hideAdLayout();
                    }

                }

                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                    adaptiveLoaded=true;
                    adLayout.setVisibility(View.VISIBLE);
                    adaptiveAdContainer.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });

            adaptiveAdContainer.removeAllViews();
            adaptiveAdContainer.addView(admobView);

            AdSize adSize = computeAdSize();
            admobView.setAdSize(adSize);

            admobView.loadAd(InterstitialAdManager.getInstance().buildAdRequest());
        }
        catch (Exception ex)
        {
            CommonUtils.logException(ex);
        }
    }

    // Tries the next banner source after a failure, or hides the ad area when none is left
    private void loadNextBanner()
    {
        // When AppLovin went first, AdMob is the fallback; either fallback is tried at most once.
        if(!adMobRequested)
        {
            adMobRequested = true;
            loadAdMobLayout();
        }
        else
        {
            // Example for a non-premium account: AppLovin fails, then AdMob is tried. If AdMob
            // also fails, both flags are set and the ads are hidden. For a premium account,
            // AppLovin is the fallback after AdMob, but only if it is enabled.
            if(!appLovinEnabled || appLovinRequested)
                hideAdLayout();
            else
                loadAppLovinBanner();
        }
    }

    /**
     * Subclasses can override this to use a different unit id for the adaptive banner.
     */
    protected String getAdUnitId()
    {
        return getString(R.string.admod_ad_list_banner_unit_id);
    }


    protected void hideAdLayout()
    {
        // Setting adsHidden makes every later loadAds call do nothing. INVISIBLE keeps the space
        // the ad area takes up in the layout.
        adsHidden=true;
        if(adLayout!=null && adLayout.getVisibility()==View.VISIBLE) {
            adLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must run before any load, because the loaders use these views. The two account flags are
     * read once here and then kept.
     */
    protected void findAdViews()
    {
        adLayout=findViewById(R.id.layout_ad);
        gmsAdsLayout=findViewById(R.id.layout_gms_ads);
        adViewContainer=findViewById(R.id.adViewContainer);

        adaptiveAdContainer=findViewById(R.id.adaptive_ad_view_banner);
        appLovinEnabled=AccountManager.getInstance().allowAppLovinAds();
        adaptiveEnabled=AccountManager.getInstance().allowAdaptiveBannerAds();
    }

    public void releaseAds()
    {
        // Clearing these flags lets a later load attach a new AdMob listener and let AppLovin
        // failures fall back again. adLoaded and adsHidden are left as they are.
        appLovinLoaded=false;
        admobListenerSet=false;
        if(admobView!=null)
        {
            admobView.removeAllViews();
            admobView.destroy();
        }
        if(appLovinAdView!=null)
            appLovinAdView.destroy();
        if(adLayout!=null)
            adLayout.setVisibility(View.GONE);
    }

    public void loadAds()
    {
        // Once an ad has loaded or the ads have been hidden, resuming the activity requests
        // nothing.
        if(!adsHidden && !adLoaded) {
            if(adLayout==null)
                findAdViews();
            // With no network, the ad area is removed from the layout and no source is tried.
            if(NetworkChecker.isNetworkAvailable(this)) {
                if (AccountManager.getInstance().isPremium()) {
                    // Marking AdMob as already requested makes AppLovin its only possible
                    // fallback.
                    adMobRequested = true;
                    loadAdMobLayout();
                } else {
                    adMobRequested = false;
                    if(appLovinLoaded && admobView!=null)
                    {
                        admobView.resume();
                    }
                    else
                    {
                        if (appLovinEnabled)
                            loadAppLovinBanner();
                    }
                }
            }
            else
                adLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        // Ad views are released before the activity's own teardown runs.
        releaseAds();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the AdMob view is paused; the AppLovin view is not touched here.
        if(admobView!=null)
            admobView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAds();
    }


}
