package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.liskovsoft.mediaserviceinterfaces.ContentService;
import com.liskovsoft.mediaserviceinterfaces.data.FeedbackEndpoint;
import com.liskovsoft.sharedutils.mylogger.Log;
import com.liskovsoft.smartyoutubetv2.common.app.models.data.Video;
import com.liskovsoft.smartyoutubetv2.common.misc.NetPath;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * App-wide store of channel avatar URLs and videoId -> channelId mappings.
 *
 * - {@link #init} wires the application context and loads both stores from
 *   their TSV files on a background thread; {@link #request} does nothing
 *   until that load has finished.
 * - Subscription avatars are merged in bulk from
 *   {@code getSubscribedChannelAvatars} whenever that map instance changes.
 * - Other channels are looked up on background workers; videos without a
 *   known channel are first resolved through their feedback (menu) endpoint.
 *
 * Failed lookups are not retried for a while, and repeated failures pause
 * the affected stage. Listeners are told on the main thread which ids changed.
 */
public final class ChannelAvatars {
    /**
     * Channel avatar entries kept in memory and on disk.
     */
    private static final int MAX_AVATARS = 3_000;
    /** videoId -> channelId entries kept in memory and on disk. */
    private static final int MAX_VIDEOS = 1_500;
    private static final String TAG = "ChannelAvatars";
    private static final int MAX_PENDING = 40;
    private static final long NOTIFY_DELAY_MS = 50;
    /**
     * 30 days is 2,592,000,000 ms.
     */
    private static final long AVATAR_TTL_MS = 30L * 86_400_000L;              // re-verify monthly
    private static final long MISSING_TTL_MS = 3L * 86_400_000L;              // negative cache only
    private static final int LOOKUP_THREADS = 2;
    // A failed key is not looked up again before this much time has passed.
    private static final long RETRY_AFTER_MS = 60_000;
    // Consecutive failures in one stage pause that stage for PAUSE_MS.
    private static final int FAILURES_BEFORE_PAUSE = 3;
    private static final long PAUSE_MS = 30_000;
    private static final int STAGE_MENU = 0;
    private static final int STAGE_AVATAR = 1;
    private static final String AVATARS_FILE = "channel_avatars.tsv";   // channelId<TAB>URL<TAB>savedAtMs
    private static final String VIDEOS_FILE = "video_channels.tsv";     // videoId<TAB>channelId
    private static final long WRITE_DELAY_MS = 3_000;                   // coalesce write bursts
    public static final String ALL = "*";                               // changed-set marker: rebind everything
    private static final String VIDEO_KEY = "v:";                       // sPending/sInFlight/sFailedAtMs namespace
    private static final String NO_CHANNEL = "";                        // negative cache: menu lookup found no channel
    // Access-ordered LRUs; the files are written in their iteration order.
    private static final LinkedHashMap<String, Avatar> sAvatars = lru(MAX_AVATARS);
    private static final LinkedHashMap<String, String> sVideoChannels = lru(MAX_VIDEOS);
    // Menu endpoints of pending video keys; channel keys have no entry here.
    private static final Map<String, FeedbackEndpoint> sVideoMenus = new HashMap<>();
    private static final Set<String> sInFlight = new HashSet<>();
    private static final Map<String, Long> sFailedAtMs = new HashMap<>();
    // Newest requests go to the head; the oldest are dropped from the tail.
    private static final LinkedBlockingDeque<String> sPending = new LinkedBlockingDeque<>();
    private static final CopyOnWriteArrayList<WeakReference<Listener>> sListeners = new CopyOnWriteArrayList<>();
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    // Single daemon thread for file writes.
    private static final ExecutorService sWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ChannelAvatarsWrite");
        t.setDaemon(true);
        return t;
    });
    private static final Set<String> sChanged = new HashSet<>();
    private static final int[] sFailureStreak = new int[2];
    private static final long[] sPausedUntilMs = new long[2];
    private static boolean sLoaded;
    // Last subscription map merged; compared by identity.
    private static Map<String, String> sMergedSubscriptions;
    private static boolean sWriteScheduled;
    private static boolean sWorkersStarted;
    private static Context sAppContext;

    private ChannelAvatars() {}

    /**
     * Access order is on, so every get() moves the entry to the tail and changes the map's
     * structure. That is why even the read-only lookups here hold the class lock. The entry
     * touched least recently is evicted once size passes max.
     */
    private static <V> LinkedHashMap<String, V> lru(int max) {
        return new LinkedHashMap<String, V>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
                return size() > max;
            }
        };
    }

    public static void init(Context context) {
        synchronized (ChannelAvatars.class) {
            sAppContext = context.getApplicationContext();
        }
        // File reads happen off the calling thread; sLoaded gates requests until they finish.
        Thread reader = new Thread(ChannelAvatars::readFiles, "ChannelAvatarsRead");
        reader.setDaemon(true);
        reader.start();
    }

    public static void addListener(Listener listener) {
        for (WeakReference<Listener> ref : sListeners) {
            Listener l = ref.get();
            // CopyOnWriteArrayList iterates over a snapshot, so removing during the loop is
            // allowed.
            if (l == null) sListeners.remove(ref);
            else if (l == listener) return;
        }
        sListeners.add(new WeakReference<>(listener));
    }

    public static void removeListener(Listener listener) {
        for (WeakReference<Listener> ref : sListeners) {
            Listener l = ref.get();
            if (l == null || l == listener) sListeners.remove(ref);
        }
    }

    /** The video's own channelId, else the remembered mapping for its videoId,
     *  else null (unknown, or known to have no channel). */
    public static synchronized String channelIdOf(Video video) {
        if (video.channelId != null) return video.channelId;
        String remembered = video.videoId != null ? sVideoChannels.get(video.videoId) : null;
        return NO_CHANNEL.equals(remembered) ? null : remembered;
    }

    /** In-memory lookup of the avatar URL for the video's channel. */
    public static synchronized String get(Video video) {
        String channelId = channelIdOf(video);
        if (channelId == null) return null;
        mergeSubscriptions();
        Avatar avatar = sAvatars.get(channelId);
        return avatar != null ? avatar.url : null;
    }

    /** Queues an avatar lookup for the video's channel, or a menu lookup for
     *  its channel when only the video is known. */
    public static synchronized void request(Video video) {
        if (!sLoaded) return;
        String channelId = channelIdOf(video);
        if (channelId != null) {
            requestChannel(channelId);
        } else {
            FeedbackEndpoint menu = video.videoId != null && video.mediaItem != null
                    ? video.mediaItem.getFeedbackEndpoint() : null;
            // containsKey also matches NO_CHANNEL entries, so videos known to have no channel are
            // not asked about again.
            if (menu != null && !sVideoChannels.containsKey(video.videoId)) {
                String key = VIDEO_KEY + video.videoId;
                // The endpoint is stored only when the key was queued. A repeated request replaces
                // it with the latest one.
                if (enqueue(key)) sVideoMenus.put(key, menu);
            }
        }
    }

    private static void requestChannel(String channelId) {
        mergeSubscriptions();
        if (!isFresh(sAvatars.get(channelId))) {
            enqueue(channelId);
        }
    }

    private static boolean enqueue(String key) {
        if (sInFlight.contains(key) || isCoolingDown(key)) return false;
        // Removing first keeps each key at most once in the deque and moves a repeated request to
        // the head. takeFirst then serves the newest request first.
        sPending.remove(key);
        sPending.addFirst(key);
        trimPending();
        startWorkers();
        return true;
    }

    private static void trimPending() {
        while (sPending.size() > MAX_PENDING) {
            String dropped = sPending.pollLast();
            // The endpoint stays when another copy of the dropped key is still in the deque.
            if (dropped != null && !sPending.contains(dropped)) sVideoMenus.remove(dropped);
        }
    }

    private static boolean isCoolingDown(String key) {
        Long failedAt = sFailedAtMs.get(key);
        // Uptime is used because these timestamps are never persisted. A key that failed at
        // t=10,000 is refused until t=70,000.
        return failedAt != null && SystemClock.uptimeMillis() - failedAt < RETRY_AFTER_MS;
    }

    /** A Google-hosted avatar URL resized to {@code px}; other URLs are returned untouched. */
    public static String sized(String url, int px) {
        // Example: with px=176, a URL ending "/abc=s88-c-k" becomes
        // "/abc=s176-c-k-c0x00ffffff-no-rj". An '=' before the last '/' is not treated as a size
        // suffix.
        if (url != null && (url.contains("ggpht.com/") || url.contains("googleusercontent.com/"))) {
            int eq = url.lastIndexOf('=');
            if (eq > url.lastIndexOf('/')) url = url.substring(0, eq);
            url += "=s" + px + "-c-k-c0x00ffffff-no-rj";
        }
        return url;
    }

    private static boolean isFresh(Avatar a) {
        // Wall-clock time is used because savedAtMs is persisted and must still mean something
        // after a reboot. Found URLs stay fresh for 30 days and "no avatar" results for 3 days.
        return a != null && System.currentTimeMillis() - a.savedAtMs
                < (a.url != null ? AVATAR_TTL_MS : MISSING_TTL_MS);
    }

    /** Pulls the account's subscription avatars into the store; a no-op while
     *  the service returns the same map instance as last time. */
    private static void mergeSubscriptions() {
        Map<String, String> merged;
        try {
            merged = contentService().getSubscribedChannelAvatars();
        } catch (RuntimeException e) {
            return;
        }
        // The comparison is by identity, so a map the service mutates in place is never merged
        // again.
        if (merged == null || merged == sMergedSubscriptions) return;
        sMergedSubscriptions = merged;
        long now = System.currentTimeMillis();
        int changed = 0;
        for (Map.Entry<String, String> e : merged.entrySet()) {
            Avatar prev = sAvatars.get(e.getKey());
            // Same-url re-puts don't notify listeners.
            sAvatars.put(e.getKey(), new Avatar(e.getValue(), now));
            if (prev == null || !e.getValue().equals(prev.url)) {
                markChanged(e.getKey());
                changed++;
            }
        }
        NetPath.log("channel-avatar subscriptions channels=" + merged.size() + " changed=" + changed);
        scheduleWrite();
    }

    private static void startWorkers() {
        // This runs under the class lock because enqueue is only reached from synchronized code.
        // The workers never stop unless interrupted.
        if (sWorkersStarted) return;
        sWorkersStarted = true;
        for (int i = 0; i < LOOKUP_THREADS; i++) {
            Thread worker = new Thread(ChannelAvatars::lookupLoop, "ChannelAvatarLookup" + i);
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void lookupLoop() {
        while (true) {
            String key;
            try {
                key = sPending.takeFirst();
            } catch (InterruptedException e) {
                return;
            }
            boolean videoKey;
            long pauseLeft;
            FeedbackEndpoint menu;
            synchronized (ChannelAvatars.class) {
                // Re-checked at execution time: the entry may have been resolved since it was queued.
                videoKey = key.startsWith(VIDEO_KEY);
                int stage = videoKey ? STAGE_MENU : STAGE_AVATAR;
                boolean resolved = videoKey
                        ? sVideoChannels.containsKey(key.substring(VIDEO_KEY.length()))
                        : isFresh(sAvatars.get(key));
                if (resolved || sInFlight.contains(key) || isCoolingDown(key)) {
                    // The endpoint is kept while another copy of the key is still queued.
                    if (!sPending.contains(key)) sVideoMenus.remove(key);
                    continue;
                }
                pauseLeft = sPausedUntilMs[stage] - SystemClock.uptimeMillis();
                // A paused key goes to the tail, and this worker then sleeps out the rest of the
                // pause without holding the lock. Both workers may end up sleeping.
                if (pauseLeft > 0) {
                    if (!sPending.contains(key)) {
                        sPending.offerLast(key);
                        trimPending();
                    }
                    menu = null;
                } else {
                    // The endpoint is taken out as it is used. A video key with no endpoint left
                    // has nothing to fetch and is dropped.
                    menu = videoKey ? sVideoMenus.remove(key) : null;
                    if (videoKey && menu == null) continue;
                    // The key is marked in flight before the lock is released. The other worker
                    // and enqueue then skip it while the fetch runs outside the lock.
                    sInFlight.add(key);
                }
            }
            if (pauseLeft > 0) {
                SystemClock.sleep(pauseLeft);
                continue;
            }
            if (menu != null) {
                lookupVideo(key, menu);
            } else {
                lookupChannel(key);
            }
        }
    }

    private static void lookupVideo(String key, FeedbackEndpoint menu) {
        String videoId = key.substring(VIDEO_KEY.length());
        long started = SystemClock.uptimeMillis();
        String channelId = null;
        boolean failed = false;
        try {
            channelId = contentService().getChannelIdFromMenu(menu);
        } catch (RuntimeException e) {
            Log.d(TAG, "Channel lookup failed for %s: %s", videoId, e.getMessage());
            failed = true;
        }
        long lookupMs = SystemClock.uptimeMillis() - started;
        synchronized (ChannelAvatars.class) {
            sInFlight.remove(key);
            if (failed) {
                onLookupFailed(key, STAGE_MENU);
            } else {
                sFailureStreak[STAGE_MENU] = 0;
                sFailedAtMs.remove(key);
                // A null channel is stored as NO_CHANNEL. The video is then never requeued until
                // the LRU evicts it.
                sVideoChannels.put(videoId, channelId != null ? channelId : NO_CHANNEL);
                scheduleWrite();
                if (channelId != null) {
                    // The changed set carries this videoId, not a channelId, so listeners match it
                    // against videos.
                    markChanged(videoId);
                    // Chain into the avatar lookup for the resolved channel.
                    requestChannel(channelId);
                }
            }
        }
        NetPath.log("channel-avatar menu video=" + videoId + " ms=" + lookupMs
                + (failed ? " failed" : " channel=" + channelId));
    }

    private static void lookupChannel(String channelId) {
        long started = SystemClock.uptimeMillis();
        // Captured before the fetch: an entry saved while the fetch ran is newer and wins.
        long sentAt = System.currentTimeMillis();
        String url = null;
        boolean failed = false;
        try {
            url = contentService().getChannelAvatarUrl(channelId);
        } catch (RuntimeException e) {
            Log.d(TAG, "Avatar lookup failed for %s: %s", channelId, e.getMessage());
            failed = true;
        }
        long lookupMs = SystemClock.uptimeMillis() - started;
        synchronized (ChannelAvatars.class) {
            sInFlight.remove(channelId);
            if (failed) {
                onLookupFailed(channelId, STAGE_AVATAR);
            } else {
                sFailureStreak[STAGE_AVATAR] = 0;
                sFailedAtMs.remove(channelId);
                Avatar prev = sAvatars.get(channelId);
                // Any entry saved at or after sentAt, for example by a subscription merge during
                // the fetch, keeps its place. The fetched result is then dropped without a write.
                boolean raced = prev != null && prev.savedAtMs >= sentAt;
                if (!raced) {
                    sAvatars.put(channelId, new Avatar(url, System.currentTimeMillis()));
                    // Listeners are told only when the visible URL changes. A URL replacing null
                    // or no entry notifies, and so does null replacing a URL. Null replacing null
                    // or no entry does not.
                    if (url == null ? prev != null && prev.url != null
                            : !url.equals(prev != null ? prev.url : null)) {
                        markChanged(channelId);
                    }
                    scheduleWrite();
                }
            }
        }
        NetPath.log("channel-avatar lookup channel=" + channelId + " ms=" + lookupMs
                + (failed ? " failed" : url != null ? " found" : " none"));
    }

    private static void onLookupFailed(String key, int stage) {
        sFailedAtMs.put(key, SystemClock.uptimeMillis());
        // The streak is shared by every key of the stage and reset by any success. The third
        // failure in a row pauses the whole stage for 30 s and starts counting from zero again.
        if (++sFailureStreak[stage] >= FAILURES_BEFORE_PAUSE) {
            sFailureStreak[stage] = 0;
            sPausedUntilMs[stage] = SystemClock.uptimeMillis() + PAUSE_MS;
        }
    }

    private static void markChanged(String id) {
        // Only the first id of a batch posts a notify. Ids marked in the next 50 ms join that same
        // batch.
        boolean firstPending = sChanged.isEmpty();
        sChanged.add(id);
        if (firstPending) sMain.postDelayed(ChannelAvatars::notifyChanged, NOTIFY_DELAY_MS);
    }

    private static void notifyChanged() {
        Set<String> ids;
        synchronized (ChannelAvatars.class) {
            if (sChanged.isEmpty()) return;
            // The set is copied and cleared under the lock, so ids marked while listeners run
            // start a new batch.
            ids = new HashSet<>(sChanged);
            sChanged.clear();
        }
        for (WeakReference<Listener> ref : sListeners) {
            Listener l = ref.get();
            if (l == null) sListeners.remove(ref);
            else l.onAvatarsChanged(ids);
        }
    }

    private static ContentService contentService() {
        return YouTubeServiceManager.instance().getContentService();
    }

    private static void readFiles() {
        final Context context;
        synchronized (ChannelAvatars.class) {
            // init must have run first, because this uses the context it stored.
            context = sAppContext;
        }
        long started = SystemClock.uptimeMillis();
        List<String[]> avatarRows = readRows(new File(context.getFilesDir(), AVATARS_FILE), 3);
        List<String[]> videoRows = readRows(new File(context.getFilesDir(), VIDEOS_FILE), 2);
        synchronized (ChannelAvatars.class) {
            for (String[] f : avatarRows) {
                // Entries learned while the files were being read win over file rows.
                if (sAvatars.containsKey(f[0])) continue;
                try {
                    // An empty URL column is read back as a known "no avatar" entry. Rows are put
                    // in file order, which was LRU order when they were written, so recency
                    // survives a restart.
                    sAvatars.put(f[0], new Avatar(f[1].isEmpty() ? null : f[1], Long.parseLong(f[2])));
                } catch (NumberFormatException ignored) {
                    // malformed row: skipped
                }
            }
            for (String[] f : videoRows) {
                // A video known to have no channel was written with an empty channel column and
                // comes back as NO_CHANNEL, so that negative entry survives a restart.
                if (!sVideoChannels.containsKey(f[0])) sVideoChannels.put(f[0], f[1]);
            }
            // sLoaded becomes true only after both files are merged. ALL asks listeners to rebind
            // everything that may now have an avatar.
            sLoaded = true;
            markChanged(ALL);
        }

        NetPath.log("channel-avatar cache-read avatars=" + avatarRows.size()
                + " videos=" + videoRows.size() + " ms=" + (SystemClock.uptimeMillis() - started));
    }

    private static List<String[]> readRows(File file, int columns) {
        List<String[]> rows = new ArrayList<>();
        if (!file.isFile()) return rows;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a row for a channel with no avatar,
                // such as "UCx\t\t1700", still splits into 3 fields instead of 1.
                String[] f = line.split("\t", -1);
                // Rows with the wrong column count or an empty key are skipped.
                if (f.length == columns && !f[0].isEmpty()) rows.add(f);
            }
        } catch (IOException | RuntimeException e) {
            // a damaged file is dropped as a whole
            Log.d(TAG, "Read failed for %s: %s", file.getName(), e.getMessage());
            // Rows read before the error are discarded too.
            rows.clear();
        }
        return rows;
    }

    private static void scheduleWrite() {
        // Writes requested before init are skipped. Otherwise at most one write is pending per 3 s
        // window.
        if (sWriteScheduled || sAppContext == null) return;
        sWriteScheduled = true;
        // The delay runs on the main looper, and the file work is then handed to the writer
        // thread.
        sMain.postDelayed(() -> sWriter.execute(ChannelAvatars::writeFiles), WRITE_DELAY_MS);
    }

    private static void writeFiles() {
        StringBuilder avatars = new StringBuilder();
        StringBuilder videos = new StringBuilder();
        final Context context;
        synchronized (ChannelAvatars.class) {
            // The flag is cleared under the same lock as the snapshot, so a change made after the
            // snapshot schedules a new write.
            sWriteScheduled = false;
            context = sAppContext;
            for (Map.Entry<String, Avatar> e : sAvatars.entrySet()) {
                Avatar v = e.getValue();
                avatars.append(e.getKey()).append('\t').append(v.url != null ? v.url : "")
                        .append('\t').append(v.savedAtMs).append('\n');
            }
            for (Map.Entry<String, String> e : sVideoChannels.entrySet()) {
                videos.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
            }
        }
        writeFile(new File(context.getFilesDir(), AVATARS_FILE), avatars);
        writeFile(new File(context.getFilesDir(), VIDEOS_FILE), videos);
    }

    // Writes to a temp file and renames it over the target, so an interrupted
    // write leaves a partial tmp file rather than a half-written cache file.
    private static void writeFile(File file, CharSequence content) {
        // The temp file sits in the same directory, so the rename stays on one filesystem.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write(content.toString());
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Write failed for %s: %s", file.getName(), e.getMessage());
            tmp.delete();
            return;
        }
        // If the rename fails, the previous cache file is left unchanged.
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    private static final class Avatar {
        final String url; // nullable: looked up, channel has no avatar
        final long savedAtMs;

        Avatar(String url, long savedAtMs) {
            this.url = url;
            this.savedAtMs = savedAtMs;
        }
    }

    public interface Listener {
        void onAvatarsChanged(Set<String> ids); // main thread; channelIds and videoIds, may contain ALL
    }
}
