/*
 * Plays one ringtone at a time through a single shared MediaPlayer, from a local file or from a
 * URL resolved through ApiClient. play() records the ringtone and its views in loadRingtone and
 * then queues a PlayRunnable on a worker HandlerThread, which resets the player, sets the source
 * and calls prepareAsync. When preparation finishes, startPlayback starts the sound, and a
 * ProgressUpdater polls the position every 50 ms while isPlaying holds. A 10-second TimeoutTimer
 * guards preparation; it and the error paths retry through PrepareTask, which may switch
 * ApiClient.baseUrl between the primary and backup hosts. View updates and listener callbacks are
 * posted to the main looper, and release() tears everything down so that getInstance builds a
 * fresh player.
 */
package com.welmevan.babyfunny.collections;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.welmevan.babyfunny.collections.common.CommonUtils;
import com.welmevan.babyfunny.collections.common.NetworkChecker;
import com.welmevan.babyfunny.collections.manager.MntManager;
import com.welmevan.babyfunny.collections.manager.AccountManager;
import com.welmevan.babyfunny.collections.model.Ringtone;
import com.welmevan.babyfunny.collections.network.ApiClient;

import java.io.File;
import java.lang.ref.WeakReference;

public class RingtonePlayer {

    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance call
     * builds a new player and worker thread.
     */
    private static RingtonePlayer instance;

    /**
     * One player reused for every ringtone; each new source is preceded by reset(). release() sets
     * it to null.
     */
    private MediaPlayer mediaPlayer;
    private Handler mainHandler = null;
    /**
     * Worker thread for player calls and progress polling. release() quits it, after which
     * getWorkerHandler returns null.
     */
    private HandlerThread handlerThread;
    private Handler workerHandler;

    /**
     * Pending tasks are kept so that a newer request or stop() can remove them from the worker
     * queue before they run.
     */
    private Runnable startTask = null;
    private PlayRunnable prepareTask = null;

    private ProgressBar progressBar;
    private ImageView statusImage;
    /**
     * A single ProgressUpdater that posts itself again through scheduleProgress while playback
     * lasts.
     */
    private Runnable progressTask;
    /**
     * Either a local path or a URL, chosen in loadRingtone; PlayRunnable reads it as a URL when
     * the ringtone is online.
     */
    private String sourcePath;

    private Ringtone currentRingtone;
    /**
     * A value of -1 means no ringtone, or an id that did not parse as an integer; stop() resets it
     * to -1.
     */
    private int currentId = -1;
    /**
     * Starts at 1 rather than 0, so a progress read before the duration is known divides by a
     * nonzero value.
     */
    private int durationMs = 1;

    /**
     * On API 21 and above, isPlaying returns this flag. loadRingtone sets it before preparation
     * has finished, so a ringtone that is still loading already counts as playing.
     */
    private boolean playingFlag = false;
    /**
     * Set while a ringtone is loaded or playing. onPrepared only starts playback while it is set,
     * and stopProgress clears it.
     */
    private boolean active = false;
    private String sourceTag;
    /**
     * These two flags only change the list icon chosen in updateStatusIcon.
     */
    private boolean downloadFlag = false;
    private boolean fromDownload;
    /**
     * When this is false, play() returns at once.
     */
    private boolean ready = true;
    private FinishListener finishListener;
    private PlaybackStateListener stateListener;

    /**
     * Runs when a ringtone plays to its end, unless an error listener returned true first.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            dispatchState("stop");
            // Checked before stop(), because stop() clears playingFlag, after which isPlaying
            // would be false and "finish" would never be sent.
            if (active && isPlaying()) {
                dispatchState("finish");
            }
            stop();
        }
    };

    /**
     * Routes audio to the music stream, using AudioAttributes from API 26 and the older
     * stream-type call below that. The worker thread is started here so that getWorkerHandler can
     * use its looper.
     */
    private RingtonePlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder().setLegacyStreamType(
                            AudioManager.STREAM_MUSIC).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        handlerThread = new HandlerThread("RingtonePlayerThread", Thread.MAX_PRIORITY);
        handlerThread.start();
    }

    /**
     * Takes a snapshot of the current ringtone now, so the callback gets the ringtone that was
     * current at dispatch even if play() switches tracks first. A null state means loading. State
     * names are matched exactly, including case.
     */
    private void dispatchState(String state) {
        final Ringtone r = currentRingtone;
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    if (state == null) stateListener.onLoading(r);
                    else if ("playing".equals(state)) stateListener.onPlaying(r);
                    else if ("pause".equals(state)) stateListener.onPaused(r);
                    else if ("stop".equals(state)) {
                        // A stopped ringtone is stored as fully played: its position is set to its
                        // duration before MntManager saves it.
                        r.setCurrentPosition(r.getDuration());
                        MntManager.getInstance().updateRingtone(r);
                        stateListener.onStopped(r);
                    } else if ("Resume".equals(state)) stateListener.onResumed(r);
                    else if ("error".equals(state)) stateListener.onError(r);
                }
                // "finish" goes only to the finish listener, and it is checked whether or not a
                // state listener is set.
                if ("finish".equals(state) && finishListener != null)
                    finishListener.onFinish(r);
            }
        });
    }

    public static RingtonePlayer getInstance() {
        if (instance == null) instance = new RingtonePlayer();
        return instance;
    }

    /**
     * HandlerThread.getLooper blocks until the thread's looper exists. Once release() has cleared
     * both fields, this returns null.
     */
    private synchronized Handler getWorkerHandler() {
        if (workerHandler == null && handlerThread != null) {
            workerHandler = new Handler(handlerThread.getLooper());
        }
        return workerHandler;
    }

    private void hideProgress() {
        if (progressBar != null) {
            // The bar is copied to a local, so a later bindViews or release cannot change which
            // view is reset.
            final ProgressBar pb = progressBar;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    pb.setProgress(0);
                    pb.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Clears the progress and the active flag, marks the ringtone as no longer loading with a
     * loading time of -1, saves that state, and tells listeners. Crashlytics is only called when
     * there is an exception, a non-empty source and crash reporting is enabled, so the calls with
     * "" and null from the timeout and no-network paths are never logged.
     */
    private void handleError(String src, Exception e) {
        stopProgress();
        currentRingtone.setLoading(false).setLoadingTime(-1);
        MntManager.getInstance().updateLoadingState(currentRingtone);
        dispatchState("error");
        if (e != null && !TextUtils.isEmpty(src) && AccountManager.getInstance().isCrashReportEnabled())
            Crashlytics.logException(new CountryException("Play error: " + src + "\n", e));
    }

    private synchronized void startPlayback() {
        // An AccountManager setting chooses whether start() runs on the worker thread or directly
        // on the thread that delivered onPrepared. Any queued start is replaced first.
        if (AccountManager.getInstance().isPlayOnWorkerThread()) {
            if (startTask != null) getWorkerHandler().removeCallbacks(startTask);
            startTask = new Runnable() {
                @Override
                public void run() {
                    getInstance().mediaPlayer.start();
                    durationMs = mediaPlayer.getDuration();
                    currentRingtone.setLoading(false).setDuration(durationMs);
                    showProgressBar();
                }
            };
            getWorkerHandler().post(startTask);
        } else {
            mediaPlayer.start();
            durationMs = mediaPlayer.getDuration();
            currentRingtone.setLoading(false).setDuration(durationMs);
            showProgressBar();
        }
        // This runs right after the post in worker mode, so listeners may hear "playing" before
        // start() has actually run.
        notifyPlaying();
    }

    /**
     * ProgressUpdater calls back into this method, which forms a 50 ms loop. The loop ends once
     * isPlaying turns false or stop() removes the task.
     */
    private void scheduleProgress() {
        if (isPlaying()) {
            if (progressTask == null) progressTask = new ProgressUpdater(this);
            updateStatusIcon("playing");
            if (handlerThread != null) getWorkerHandler().postDelayed(progressTask, 50);
        }
    }

    /**
     * Runs on the thread pool executor instead of AsyncTask's default serial one, so a retry does
     * not wait behind other tasks.
     */
    private static void executePrepareTask() {
        new PrepareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The main-thread handler is created on first use from the main looper, so this can be called
     * from any thread.
     */
    private synchronized void postToMain(Runnable r) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        if (mainHandler != null) mainHandler.post(r);
    }

    private void markActive() {
        active = true;
    }

    private void markInactive() {
        active = false;
    }

    /**
     * The bar is shown on the main thread before polling starts. A failure here is only printed.
     */
    private void showProgressBar() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        scheduleProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

   /**
    * Stops any current playback, or just clears the progress if nothing plays, then resets the
    * state for the new ringtone. A null bar or image keeps the views bound earlier.
    */
   private void loadRingtone(Ringtone r, final ProgressBar pb, final ImageView iv) {
        if (isPlaying()) stop();
        else stopProgress();

        markActive();
        durationMs = 1;
        playingFlag = true;
        downloadFlag = false;
        if (pb != null) progressBar = pb;
        if (iv != null) statusImage = iv;
        currentId = -1;
        try {
            // A non-numeric id is logged and leaves currentId at -1.
            currentId = Integer.valueOf(r.getId());
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        sourcePath = r.getFile();
        if (!TextUtils.isEmpty(sourcePath)) {
            File f = new File(sourcePath);
            if (!f.exists()) {
                // Nếu từng lưu đường dẫn file nhưng file không còn, chuyển sang phát theo URL
                sourcePath = r.getUrl();
                r.setFile("");
                r.online(true);
            }
        } else {
            // With no stored path the URL is used, and the ringtone's online flag is left as it
            // is.
            sourcePath = r.getUrl();
        }

        // The previous ringtone is saved before it is replaced, so its last position is kept.
        // dispatchState(null) then reports loading for the new one.
        if (currentRingtone != null) MntManager.getInstance().updateRingtone(currentRingtone);
        currentRingtone = r;
        dispatchState(null);
    }

    private void notifyPlaying() {
        showProgressBar();
        updateStatusIcon("playing");
        dispatchState("playing");
    }

    /**
     * Divides the player position by durationMs and also stores the position on the ringtone, so
     * polling keeps the saved position current. For example, 1500 ms of 6000 ms gives 25. Returns
     * 0 when inactive, when the duration is not positive, or on any exception.
     */
    public int getProgressPercent() {
        if (active) {
            try {
                if (durationMs <= 0) return 0;
                int position = mediaPlayer.getCurrentPosition();
                currentRingtone.setCurrentPosition(position);
                return (int) (position / (float) durationMs * 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Holds 1 until a ringtone has started, then the player's duration in milliseconds.
     */
    public int getDuration(){
        return durationMs;
    }
    public int getCurrentPosition() {
        if (active) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getCurrentId() {
        return currentId;
    }

    /**
     * Below API 21 the player itself is asked; any exception counts as not playing.
     */
    public boolean isPlaying() {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? playingFlag : mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns when the player is neither active nor playing. The pause itself is queued on the
     * worker thread behind pending player calls, and only if the worker handler already exists.
     * Listeners and the icon are told "pause" at once, before that worker job runs.
     */
    public void pause() {
        if (!active && !isPlaying()) return;
        markActive();

        if (workerHandler != null) {
            getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isPlaying()) {
                        active = false;
                        playingFlag = false;
                        mediaPlayer.pause();
                    }
                }
            });
        }
        dispatchState("pause");
        updateStatusIcon("pause");
    }

    /**
     * Works as a toggle: if playing, it stops the progress polling and pauses; otherwise it starts
     * the player on the worker thread.
     */
    public void resume() {
        markActive();
        if (isPlaying()) {
            if (progressTask != null) getWorkerHandler().removeCallbacks(progressTask);
            pause();
        } else {
            // Cleared before the post, so isPlaying reports false until the worker has called
            // start().
            playingFlag = false;
            getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                    playingFlag = true;
                    durationMs = mediaPlayer.getDuration();
                    // A restart is reported as "playing", the same state as a fresh start.
                    notifyPlaying();
                    showProgressBar();
                }
            });
        }
    }

    /**
     * Synchronized with startPlayback and getWorkerHandler on this player.
     */
    public synchronized void play(Ringtone r, final BaseActivity ctx, ProgressBar progress, ImageView iv, String sourceTag) {
        if (ctx.getClass().equals(DetailActivity.class)) ;

        // A cleared ready flag swallows exactly one call. That call only sets the flag back and
        // returns without loading anything. The local-file fallback in PlayRunnable leaves the
        // flag set after its own replay.
        if (!ready) {
            ready = true;
            return;
        }
        loadRingtone(r, progress, iv);
        // A null tag keeps the tag from the previous call.
        if (sourceTag != null) this.sourceTag = sourceTag;

        // Only the newest queued request is prepared. A PlayRunnable reads currentRingtone when it
        // runs, so even an older one that is already running prepares the latest ringtone.
        if (prepareTask != null) getWorkerHandler().removeCallbacks(prepareTask);
        prepareTask = new PlayRunnable(ctx);
        getWorkerHandler().post(prepareTask);
    }

    public void stopBackgroundSound() {
        stop();
    }

    /**
     * The flag is cleared at once, but stop() and reset() are queued on the worker thread so they
     * run after player calls that are already pending. Pending progress, start and prepare tasks
     * are then removed. This sends no "stop" state; the completion listener does that.
     */
    public void stop() {
        if (isPlaying()) {
            playingFlag = false;
            getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    } catch (Exception e) {
                        CommonUtils.logException(e);
                    }
                }
            });
        }

        currentId = -1;
        if (progressTask != null) getWorkerHandler().removeCallbacks(progressTask);
        if (startTask != null) {
            getWorkerHandler().removeCallbacks(startTask);
            startTask = null;
        }
        if (prepareTask != null) {
            getWorkerHandler().removeCallbacks(prepareTask);
            prepareTask = null;
        }

        stopProgress();
    }

    /**
     * Rebinds the views, for example to a recreated list row, and shows the bar again if a
     * ringtone is still active. Null views are accepted.
     */
    public void bindViews(ProgressBar pb, ImageView iv) {
        statusImage = iv;
        progressBar = pb;
        if (active && pb != null) {
            pb.setVisibility(View.VISIBLE);
        }
    }

    public void setCurrentId(int id) {
        currentId = id;
    }

    public void setDownloadFlags(boolean isDownload, boolean fromDownload) {
        downloadFlag = isDownload;
        this.fromDownload = fromDownload;
    }

    /**
     * The detail screen's icon is recognised by its view id and gets no background (resource 0).
     * In a list row, the download flag takes precedence over the playback state; otherwise the
     * icon follows "pause" or "playing", and any other state shows the download icon for an
     * offline ringtone or the normal icon. For example, a stop() on a list row with an offline
     * ringtone and no download flag shows icon_download_status. The resources are chosen on the
     * calling thread and applied on the main thread to the captured view.
     */
    public void updateStatusIcon(String newState) {
        if (statusImage != null) {
            boolean isDetailPlayer = statusImage.getId() == R.id.icon_playing_status;
            final int resId;
            final int bgRes;
            if (isDetailPlayer) {
                bgRes = 0;
                if ("pause".equals(newState)) {
                    resId = R.drawable.icon_pause_detail;
                } else if ("playing".equals(newState)) {
                    resId = R.drawable.icon_play_detail;
                } else {
                    resId = R.drawable.icon_pause_detail;
                }
            } else {
                if (downloadFlag) {
                    bgRes = R.drawable.bg_img_status_ringtone;
                    resId = fromDownload ? R.drawable.icon_normal : R.drawable.icon_download_status;
                } else if ("pause".equals(newState)) {
                    resId = R.drawable.icon_pause;
                    bgRes = R.drawable.bg_img_status_ringtone;
                } else if ("playing".equals(newState)) {
                    resId = R.drawable.icon_playing;
                    bgRes = R.drawable.bg_img_status_ringtone;
                } else if (currentRingtone != null && !currentRingtone.isOnline()) {
                    resId = R.drawable.icon_download_status;
                    bgRes = R.drawable.bg_img_status_ringtone;
                } else {
                    resId = R.drawable.icon_normal;
                    bgRes = R.drawable.bg_img_status_ringtone;
                }
            }
            final ImageView target = statusImage;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    target.setImageResource(resId);
                    target.setBackgroundResource(bgRes);
                }
            });
        }
    }

    public void setFinishListener(FinishListener l) {
        finishListener = l;
    }

    public void setStateListener(PlaybackStateListener l) {
        this.stateListener = l;
    }

    /**
     * The bar is hidden only when the player was active, but the icon is always reset to its
     * "stop" look, which falls into the default branches of updateStatusIcon.
     */
    public void stopProgress() {
        if (active) {
            markInactive();
            hideProgress();
        }
        updateStatusIcon("stop");
    }

    /**
     * reset() comes before release() on the MediaPlayer. quitSafely lets messages that are already
     * due finish before the worker looper stops. Any exception is logged, not thrown.
     */
    public synchronized void release() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            progressBar = null;
            statusImage = null;
            currentRingtone = null;
            progressTask = null;
            if (handlerThread != null) handlerThread.quitSafely();
            handlerThread = null;
            // The load timeout runs on the worker thread it was built on, so it is built again.
            TimeoutTimer.instance = null;

            workerHandler = null;
            mainHandler = null;
            instance = null;
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Called on the main thread when a ringtone reaches its end while still active and playing.
     */
    public interface FinishListener {
        void onFinish(Ringtone ringtone);
    }

    /**
     * Every callback arrives on the main thread through dispatchState, with the ringtone that was
     * current when the state was sent.
     */
    public interface PlaybackStateListener {
        void onPlaying(Ringtone ringtone);

        void onError(Ringtone ringtone);

        void onPaused(Ringtone ringtone);

        void onResumed(Ringtone ringtone);

        void onStopped(Ringtone ringtone);

        void onLoading(Ringtone ringtone);
    }

    /**
     * Runs on the worker thread and holds the player only weakly. It writes the percentage to the
     * bound bar and then schedules itself again.
     */
    private static class ProgressUpdater implements Runnable {
        private WeakReference<RingtonePlayer> playerRef;

        public ProgressUpdater(RingtonePlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void run() {
            RingtonePlayer player = playerRef.get();
            if (player != null) {
                if (player.progressBar != null)
                    player.progressBar.setProgress(player.getProgressPercent());
                player.scheduleProgress();
            }
        }
    }

    /*
     * Chuẩn bị MediaPlayer trên luồng phụ cho bài đang chọn.
     */
    private static class PlayRunnable implements Runnable {

        /**
         * A weak reference, so a queued task does not keep a closed activity alive; run() returns
         * if the activity is gone.
         */
        private WeakReference<BaseActivity> hostRef;

        public PlayRunnable(BaseActivity context) {
            hostRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            final RingtonePlayer player = getInstance();
            Ringtone ringtone = player.currentRingtone;
            BaseActivity ctx = hostRef.get();
            if (ctx == null || ringtone == null) return;

            String source = player.sourcePath;
            // The 10-second timeout starts before any player call; every path that ends
            // preparation cancels it.
            TimeoutTimer.startTimer();
            try {
                if (!CommonUtils.isActivityAlive(ctx)) {
                    TimeoutTimer.cancelTimer();
                    return;
                }

                try {
                    player.mediaPlayer.reset();
                } catch (Exception e) {
                    CommonUtils.logException(e);
                }

                // Online ringtones go through ApiClient's URL resolver; offline ones are opened as
                // a file Uri through the application context.
                if (ringtone.isOnline()) {
                    source = ApiClient.getInstance().getUrlResolver().resolve(player.sourcePath).getUrl();
                    player.mediaPlayer.setDataSource(source);
                    ringtone.setLoading(true);
                } else {
                    player.mediaPlayer.setDataSource(ctx.getApplicationContext(), Uri.fromFile(new File(player.sourcePath)));
                }
                player.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        TimeoutTimer.cancelTimer();
                        // The active check stops a request that was stopped during preparation
                        // from starting.
                        if (player.active && !reportedNoNetwork(ctx, player, ringtone)) {
                            player.startPlayback();
                        }
                    }
                });
                final String finalSource = source;
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. A retry through PrepareTask happens only while the player
                // still counts as playing.
                player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        try {
                            TimeoutTimer.cancelTimer();
                            if (player.isPlaying() && !reportedNoNetwork(ctx, player, ringtone)) {
                                executePrepareTask();
                            }
                        } catch (Exception e) {
                            player.handleError(finalSource, e);
                        }
                        return true;
                    }
                });

                player.mediaPlayer.prepareAsync();
                // On API 21 and above, an online ringtone with no connection keeps the player
                // active, cancels the timeout so no retry fires, and asks NetworkChecker to report
                // the connection. Older versions handle this in reportedNoNetwork.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ringtone.isOnline() && !NetworkChecker.isConnected(ctx)) {
                    player.markActive();
                    TimeoutTimer.cancelTimer();
                    NetworkChecker.checkConnection(ctx, true);
                }
            } catch (Exception e) {
                // A failure while setting up falls back: an offline ringtone loses its local file
                // and is played again from its URL, and an online one is retried through
                // PrepareTask.
                TimeoutTimer.cancelTimer();
                if (ringtone != null) {
                    if (!ringtone.isOnline()) {
                        try {
                            File f = new File(ringtone.getFile());
                            if (f.exists()) f.delete();
                        } catch (Exception ee) {
                            // ignore
                        }
                        ringtone.setFile("").online(true).getUrl();
                        // Because the file was cleared, loadRingtone in this call picks the URL as
                        // the source. The current views and tag are passed along.
                        player.play(ringtone, ctx, player.progressBar, player.statusImage, player.sourceTag);
                        // The player stays ready after the replay above, so the next play()
                        // request is served (see the ready check in play()).
                        player.ready = true;
                    } else {
                        try {
                            RingtonePlayer.executePrepareTask();
                        } catch (Exception e2) {
                            player.handleError(source, e2);
                        }
                    }
                }
            }
        }

        /*
         * Trả về true nếu đã báo lỗi vì không có mạng (API 20-); false nếu không.
         */
        private boolean reportedNoNetwork(BaseActivity ctx, RingtonePlayer player, Ringtone ringtone) {
            // Setting active first makes handleError's stopProgress take the branch that hides the
            // bar. The empty source keeps the error out of Crashlytics.
            if (ringtone.isOnline() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (!NetworkChecker.checkConnection(ctx, true)) {
                    player.active = true;
                    player.handleError("", null);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A retry that may switch hosts and then prepares the ringtone again from the chosen base URL.
     */
    private static class PrepareTask extends AsyncTask<String, Integer, Boolean> {
        private Exception error;

        @Override
        protected Boolean doInBackground(String... params) {
            final RingtonePlayer player = getInstance();
            try {
                if (player.mediaPlayer.isPlaying()) player.mediaPlayer.stop();

                // The host is switched only when the resolved URL contains the current base URL.
                // If the base equals the primary one, ignoring case, it becomes the backup; any
                // other value becomes the primary. The service is rebuilt in either case.
                if (ApiClient.getInstance().getUrlResolver().resolve(player.sourcePath).getUrl().contains(ApiClient.baseUrl)) {
                    ApiClient.baseUrl = ApiClient.baseUrl.equalsIgnoreCase(ApiClient.primaryBaseUrl) ? ApiClient.backupBaseUrl : ApiClient.primaryBaseUrl;
                }
                ApiClient.getInstance().rebuildService(ApiClient.baseUrl);

                // Player calls go to the worker thread, which also handles the other reset, start
                // and stop calls. A failed reset is only printed; a retry that cannot start is
                // reported as an error, as in onPostExecute.
                player.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            player.mediaPlayer.reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The ringtone's URL is appended to the base URL, so the retry uses
                            // the host chosen above.
                            String url = ApiClient.baseUrl + player.currentRingtone.getUrl();
                            player.mediaPlayer.setDataSource(url);
                            player.mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            player.handleError(player.currentRingtone.getUrl(), e);
                        }
                    }
                });
                // True only means the worker job was posted; its own failures go to handleError
                // from the worker thread.
                return true;
            } catch (Exception e) {
                CommonUtils.logException(e);
                error = e;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (!result) {
                    RingtonePlayer player = getInstance();
                    player.handleError(player.currentRingtone.getUrl(), error);
                }
            } catch (Exception e) {
                CommonUtils.logException(e);
            }
        }
    }

    /**
     * One shared 10-second countdown with 1-second ticks, used to detect a preparation that never
     * finishes.
     */
    private static class TimeoutTimer extends CountDownTimer {

        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        private static TimeoutTimer instance;

        public static void cancelTimer() {
            // Does nothing before the first startTimer call.
            if (instance != null) instance.cancel();
        }

        @Override
        public void onFinish() {
            final RingtonePlayer player = getInstance();
            try {
                // handleError marks the player inactive; the retry gets back the state it had, so
                // its onPrepared still starts a ringtone that was loading.
                boolean wasActive = player.active;
                player.handleError("", null);
                ApiClient.getInstance().rebuildService(ApiClient.baseUrl);
                if (player.currentRingtone != null) {
                    player.active = wasActive;
                    player.dispatchState(null);
                    executePrepareTask();
                }
            } catch (Exception e) {
                CommonUtils.logException(e, "onFinish");
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Only logs the remaining milliseconds and the thread name.
            CommonUtils.logDebug("PlayerCountDownTimer.onTick() " + millisUntilFinished + " "
                    + Thread.currentThread().getName());
        }

        /**
         * Cancels before starting, so each preparation gets a full 10 seconds instead of what was
         * left of an earlier countdown.
         */
        public static void startTimer() {
            if (instance == null) instance = new TimeoutTimer(10000, 1000);
            instance.cancel();
            instance.start();
        }
    }
}
