/*
 * Drives ChannelAvatars end to end under Robolectric, acting as a screen that requests avatars,
 * reads them with get and listens for batches of changed ids. Each test registers a listener and
 * waits for the ALL batch that the app's start sends after reading its files, and restart runs
 * App.onCreate again to exercise those files. Lookups go to the shared LocalContentService, which
 * throws for unknown ids, and tests use that to produce failed lookups. Time-based rules are
 * driven by idling the main looper, which runs only when the test idles it, and NetPath lines
 * captured by ShadowLog count calls.
 */
package com.valvitra.mobile.ui.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;

import com.liskovsoft.mediaserviceinterfaces.data.MediaItem;
import com.liskovsoft.smartyoutubetv2.common.app.models.data.Video;
import com.liskovsoft.youtubeapi.service.LocalContentService;
import com.liskovsoft.youtubeapi.service.YouTubeServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The test is the screen: it requests, reads and listens, through App's start and the YouTube
 * stand-in. ChannelAvatars' statics outlive a test, so each test uses ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelAvatarsTest {
    /**
     * Prefix for every avatar URL put into the service; each channel appends its own suffix so
     * results can be told apart.
     */
    private static final String URL = "https://yt3.ggpht.com/";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used to date file rows relative to now.
     */
    private static final long DAY_MS = 86_400_000L;
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Channels and videos put into this process-wide content service are what the avatar lookups
     * in these tests find.
     */
    private final LocalContentService mService =
            (LocalContentService) YouTubeServiceManager.instance().getContentService();
    /**
     * Every batch the listener receives, in order; told searches all of them, and some tests clear
     * the list to look only at later batches.
     */
    private final List<Set<String>> mBatches = new ArrayList<>();
    /**
     * Kept in a field because removeListener must get the same object that addListener got.
     */
    private final ChannelAvatars.Listener mListener = mBatches::add;

    @Before
    public void started() throws InterruptedException {
        // Registering before idling lets this listener catch the start's ALL batch; the first
        // test's get(0) depends on this order.
        ChannelAvatars.addListener(mListener);
        await(() -> told(ChannelAvatars.ALL));
    }

    @After
    public void settle() {
        // Removing first keeps later tests' batches out of this test's list.
        ChannelAvatars.removeListener(mListener);
        // Pending notifies and writes run now: the host drops the main looper's queue after a test.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void startReadsTheFilesThenTellsAll() {
        // The first batch must be exactly {ALL}, with no channel ids mixed in.
        assertEquals(Collections.singleton(ChannelAvatars.ALL), mBatches.get(0));
    }

    @Test
    public void requestLooksUpTheChannelsAvatar() throws InterruptedException {
        mService.putChannel("UCjob2", URL + "job2");
        Video video = video(null, "UCjob2", null);
        // With only a channel id, one avatar lookup is needed, and the batch naming the channel
        // marks it done.
        ChannelAvatars.request(video);
        await(() -> told("UCjob2"));
        assertEquals(URL + "job2", ChannelAvatars.get(video));
    }

    @Test
    public void requestFindsTheVideosChannelThenItsAvatar() throws InterruptedException {
        mService.putChannel("UCjob3", URL + "job3");
        Video video = video("job3", null, mService.putVideo("job3", "UCjob3"));
        ChannelAvatars.request(video);
        // Only the menu leads to the channel here, so two stages run: menu to channel id, told as
        // the video id, then channel to avatar, told as the channel id.
        await(() -> told("job3") && told("UCjob3"));
        assertEquals("UCjob3", ChannelAvatars.channelIdOf(video));
        assertEquals(URL + "job3", ChannelAvatars.get(video));
    }

    @Test
    public void subscriptionsAreMergedOncePerMapAndTellTheChangedChannels() throws InterruptedException {
        mService.putChannel("UCsub1", URL + "sub1");
        mService.putChannel("UCsub2", URL + "sub2");
        mService.subscribe("UCsub1");
        mService.subscribe("UCsub2");
        // get alone, with no request, must already answer from the subscriptions map.
        assertEquals(URL + "sub1", ChannelAvatars.get(video(null, "UCsub1", null)));
        assertEquals(URL + "sub2", ChannelAvatars.get(video(null, "UCsub2", null)));
        // Two gets but one subscriptions fetch: the map is merged once per instance the service
        // returns.
        assertEquals(1, logged("channel-avatar subscriptions"));
        await(() -> told("UCsub1") && told("UCsub2"));

        mBatches.clear();
        // Changing a subscribed channel makes the service build a new map, so the next get merges
        // again; only UCsub1, whose URL changed, is told, and UCsub2 is not.
        mService.putChannel("UCsub1", URL + "sub1b");
        assertEquals(URL + "sub1b", ChannelAvatars.get(video(null, "UCsub1", null)));
        await(() -> !mBatches.isEmpty());
        assertEquals(Collections.singleton("UCsub1"), mBatches.get(0));
    }

    @Test
    public void changesAreWrittenInLruOrderAndReadOnTheNextStart() throws Exception {
        mService.putChannel("UCfileA", URL + "A");
        mService.putChannel("UCfileB", URL + "B");
        Video a = video("fileV", null, mService.putVideo("fileV", "UCfileA"));
        ChannelAvatars.request(a);
        await(() -> told("UCfileA"));
        ChannelAvatars.request(video(null, "UCfileB", null));
        await(() -> told("UCfileB"));
        ChannelAvatars.get(a); // A is now the most recently used
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        File avatars = file("channel_avatars.tsv");
        File videos = file("video_channels.tsv");
        await(() -> read(videos).contains("fileV\tUCfileA\n"));
        String rows = read(avatars);
        int rowA = rows.indexOf("UCfileA\t" + URL + "A\t");
        // Rows go least recently used first: B was looked up after A, but get then used A, so B's
        // row precedes A's; rowA > 0 shows A is not the first row.
        assertTrue(rows.indexOf("UCfileB\t" + URL + "B\t") < rowA && rowA > 0);
        // The .tmp sibling must be gone once writing has finished.
        assertFalse(file("channel_avatars.tsv.tmp").exists());

        // Avatar rows are channelId, URL and epoch ms saved, tab-separated; video rows are videoId
        // and channelId.
        write(avatars, "UCreadA\t" + URL + "readA\t" + System.currentTimeMillis() + "\n");
        write(videos, "readV\tUCreadA\n");
        restart();
        // readV resolves through the videos file to UCreadA and then through the avatars file to
        // its URL; the service knows neither id.
        assertEquals(URL + "readA", ChannelAvatars.get(video("readV", null, null)));
    }

    @Test
    public void fileRowsAreCheckedAndStaleOnesLookedUpAgain() throws Exception {
        long now = System.currentTimeMillis();
        // Worked ages: a URL row at 29 days stays and one at 31 days is looked up again; an empty
        // row at 2 days stays and one at 4 days is looked up again.
        write(file("channel_avatars.tsv"),
                "UCfresh\t" + URL + "old\t" + (now - 29 * DAY_MS) + "\n"
                + "UCstale\t" + URL + "old\t" + (now - 31 * DAY_MS) + "\n"
                + "UCnone\t\t" + (now - 2 * DAY_MS) + "\n"
                + "UCnoneStale\t\t" + (now - 4 * DAY_MS) + "\n"
                + "UCbadTime\t" + URL + "old\tsoon\n"
                + "UCbadColumns\t" + URL + "old\n");
        restart();
        // A row with only two columns is dropped entirely.
        assertNull(ChannelAvatars.get(video(null, "UCbadColumns", null)));
        for (String id : new String[] {"UCfresh", "UCstale", "UCnone", "UCnoneStale", "UCbadTime"}) {
            mService.putChannel(id, URL + "new");
            ChannelAvatars.request(video(null, id, null));
        }
        // Only the stale, stale-empty and bad-time rows lead to new lookups and batches.
        await(() -> told("UCstale") && told("UCnoneStale") && told("UCbadTime"));
        // The pause gives any unwanted lookup of the fresh rows time to land before they are
        // checked.
        Thread.sleep(200);
        assertEquals(URL + "old", ChannelAvatars.get(video(null, "UCfresh", null)));
        // Stays null though the service now has a URL: a 2-day-old empty row still counts as a
        // known absence.
        assertNull(ChannelAvatars.get(video(null, "UCnone", null)));
        assertEquals(URL + "new", ChannelAvatars.get(video(null, "UCstale", null)));
    }

    @Test
    public void theFilesKeepTheMostRecentUpToTheirCaps() throws Exception {
        long now = System.currentTimeMillis();
        StringBuilder avatarRows = new StringBuilder();
        StringBuilder videoRows = new StringBuilder();
        // With <=, there are 3,001 avatar rows and 1,501 video rows, one over each cap, and
        // capV0/UCcap0 is the eldest.
        for (int i = 0; i <= 3_000; i++) avatarRows.append("UCcap" + i + "\t" + URL + "\t" + now + "\n");
        for (int i = 0; i <= 1_500; i++) videoRows.append("capV" + i + "\tUCcap" + i + "\n");
        File avatars = file("channel_avatars.tsv");
        File videos = file("video_channels.tsv");
        write(avatars, avatarRows.toString());
        write(videos, videoRows.toString());
        restart();
        mService.putChannel("UCcapNew", URL + "capNew");
        // A new avatar changes the map, which leads to writing the files again.
        ChannelAvatars.request(video(null, "UCcapNew", null));
        await(() -> told("UCcapNew"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The videos file is written second: once it has lost its eldest row, both are written.
        await(() -> !read(videos).contains("capV0\t"));
        // split drops the trailing empty string, so the count is the number of rows: 3,001 + 1
        // new, trimmed to 3,000.
        assertEquals(3_000, read(avatars).split("\n").length);
        assertTrue(read(avatars).contains("UCcapNew\t"));
        assertEquals(1_500, read(videos).split("\n").length);
    }

    @Test
    public void aVideoWithoutChannelIsNotAskedAboutAgain() throws InterruptedException {
        // The service maps this video's menu to a null channel.
        Video video = video("noChannel", null, mService.putVideo("noChannel", null));
        ChannelAvatars.request(video);
        await(() -> logged("menu video=noChannel ") == 1);
        // The second request must make no second menu call, because the null answer is remembered.
        ChannelAvatars.request(video);
        Thread.sleep(200);
        assertEquals(1, logged("menu video=noChannel "));
        assertNull(ChannelAvatars.channelIdOf(video));
    }

    @Test
    public void aFailedLookupIsNotRetriedForAMinute() throws InterruptedException {
        // UCretry is unknown to the service at first, so its lookup throws and counts as a
        // failure.
        Video video = video(null, "UCretry", null);
        ChannelAvatars.request(video);
        await(() -> logged("lookup channel=UCretry ms=") == 1);
        mService.putChannel("UCretry", URL + "retry");
        // Within the minute, the request makes no call even though the channel now exists.
        ChannelAvatars.request(video);
        Thread.sleep(200);
        assertEquals(1, logged("lookup channel=UCretry ms="));
        // Idling advances Robolectric's clock by 60 s, past the retry wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        ChannelAvatars.request(video);
        await(() -> ChannelAvatars.get(video) != null);
    }

    @Test
    public void threeFailuresInARowPauseTheStage() throws InterruptedException {
        mService.putChannel("UCpauseOk", URL + "ok"); // a success first: the streak starts at zero
        ChannelAvatars.request(video(null, "UCpauseOk", null));
        await(() -> told("UCpauseOk"));
        // Three unknown channels throw in turn: three failures in a row.
        for (int i = 1; i <= 3; i++) ChannelAvatars.request(video(null, "UCpauseFail" + i, null));
        await(() -> logged("channel=UCpauseFail") == 3);
        long failedAt = SystemClock.uptimeMillis();
        Video next = video(null, "UCpauseNext", null);
        mService.putChannel("UCpauseNext", URL + "next");
        ChannelAvatars.request(next);
        await(() -> ChannelAvatars.get(next) != null);
        // uptimeMillis advances only through the looper idles in await, so this measures how long
        // the stage held the next lookup back.
        assertTrue(SystemClock.uptimeMillis() - failedAt >= 29_000);
    }

    @Test
    public void theQueueKeepsTheNewestRequests() throws InterruptedException {
        List<Video> videos = new ArrayList<>();
        // Holding the service's monitor blocks every synchronized lookup while all 47 requests
        // queue.
        synchronized (mService) { // the workers wait in their lookups while the queue fills
            for (int i = 0; i < 47; i++) {
                mService.putChannel("UCqueue" + i, URL + i);
                videos.add(video(null, "UCqueue" + i, null));
                ChannelAvatars.request(videos.get(i));
            }
        }
        await(() -> found(videos) >= 40);
        Thread.sleep(300);
        assertTrue(found(videos) <= 42); // 40 queued, and at most one in each worker
        // With 47 requests and room for 40, the oldest ones are dropped, and the newest, index 46,
        // must still be served.
        assertNotNull(ChannelAvatars.get(videos.get(46)));
    }

    @Test
    public void sizedResizesGoogleHostedAvatarsOnly() {
        // An existing size suffix is replaced: =s88-c-k becomes =s176 plus the fixed style suffix.
        assertEquals("https://yt3.ggpht.com/abc=s176-c-k-c0x00ffffff-no-rj",
                ChannelAvatars.sized("https://yt3.ggpht.com/abc=s88-c-k", 176));
        // With no suffix, one is appended; the '=' in an earlier path segment is left alone.
        assertEquals("https://lh3.googleusercontent.com/a=b/abc=s48-c-k-c0x00ffffff-no-rj",
                ChannelAvatars.sized("https://lh3.googleusercontent.com/a=b/abc", 48));
        // Other hosts come back unchanged, even with an =s suffix.
        assertEquals("https://example.com/abc=s88", ChannelAvatars.sized("https://example.com/abc=s88", 176));
    }

    @Test
    public void listenersAreToldEachBurstInOneBatchUntilRemoved() throws InterruptedException {
        List<Set<String>> removedBatches = new ArrayList<>();
        ChannelAvatars.Listener removed = removedBatches::add;
        ChannelAvatars.addListener(removed);
        // Added and removed at once, so it must never receive a batch.
        ChannelAvatars.removeListener(removed);
        mService.putChannel("UCburst1", URL + "burst1");
        mService.putChannel("UCburst2", URL + "burst2");
        Video first = video(null, "UCburst1", null);
        Video second = video(null, "UCburst2", null);
        ChannelAvatars.request(first);
        ChannelAvatars.request(second);
        long end = System.currentTimeMillis() + 10_000;
        // Polls with plain sleeps instead of await, so no notification runs between the two
        // results.
        while ((ChannelAvatars.get(first) == null || ChannelAvatars.get(second) == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(5); // the main looper stands still: both changes fall in one burst
        }
        // A short idle then delivers the pending notification as one set holding both ids.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Set.of("UCburst1", "UCburst2"), mBatches.get(mBatches.size() - 1));
        assertTrue(removedBatches.isEmpty());
    }

    private static Video video(String videoId, String channelId, MediaItem mediaItem) {
        Video video = new Video();
        video.videoId = videoId;
        video.channelId = channelId;
        video.mediaItem = mediaItem;
        return video;
    }

    private boolean told(String id) {
        for (Set<String> batch : mBatches) if (batch.contains(id)) return true;
        return false;
    }

    /**
     * Counts lines that NetPath logged under its tag that contain the text, as a tally of calls
     * made.
     */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("NetPath").stream().filter(item -> item.msg.contains(text)).count();
    }

    private static int found(List<Video> videos) {
        int found = 0;
        for (Video video : videos) if (ChannelAvatars.get(video) != null) found++;
        return found;
    }

    /** Starts the app again, as a later launch would, and waits until it has read the files. */
    private void restart() throws InterruptedException {
        // Clearing first makes told(ALL) see only this start's batch, not the earlier one.
        mBatches.clear();
        mApp.onCreate();
        await(() -> told(ChannelAvatars.ALL));
    }

    /** Lets the main looper run, 10 ms at a time, until done; fails after 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling moves the looper's clock 10 ms and runs what is due; the sleep gives worker
            // threads real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private File file(String name) {
        // The app's files directory, where the avatar and video files are read and written.
        return new File(mApp.getFilesDir(), name);
    }

    private static String read(File file) {
        try {
            // A missing file reads as "", so contains checks return false instead of throwing.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
