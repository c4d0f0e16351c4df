/*
 * Checks, under Robolectric, the tracking proxies that TrackingService hands out for annotated
 * interfaces. It reads what was sent from the lines MetricManager logs under its tag, and what was
 * saved from the pending file in the cache directory. setUp inits the service before each test
 * with a fresh PublishSubject of app states, makes PlayerTracking the working API and sets region
 * and tier in the APP chain. Tests that save or flush wait on awaitBackground, which queues a
 * no-op on ThreadUtils behind the earlier work.
 */
package com.cv.media.lib.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cv.media.lib.common_utils.appstat.features.IAppFeatures.AppStat;
import com.cv.media.lib.common_utils.async.ThreadUtils;
import com.cv.media.lib.metric.manager.MetricManager;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    /**
     * getValue gives the height, so HD is expected to be sent as quality=720 rather than by its
     * name.
     */
    enum Quality implements Tracking.TrackEnum {
        HD(720), SD(480);

        final int height;

        Quality(int height) {
            this.height = height;
        }

        @Override
        public Object getValue() {
            return height;
        }
    }

    interface PlayerTracking extends Tracking {
        @TrackEvent(action = "stop")
        void stop();

        /**
         * source is both a fixed param and an argument; the test expects the fixed value to win,
         * giving source=fixed.
         */
        @TrackEvent(action = "play")
        @TrackEventParam(key = "source", value = "fixed")
        void play(@TrackEventParamKey("quality") Quality quality,
                  @TrackEventParamKey("count") Integer count,
                  @TrackEventParamKey("ids") List<Integer> ids,
                  @TrackEventParamKey("muted") Boolean muted,
                  @TrackEventParamKey("title") String title,
                  @TrackEventParamKey("source") String source);

        /**
         * player has no key annotation, so it is expected to be left out of the params.
         */
        @TrackEvent(action = "seek")
        void seek(Object player, @TrackEventParamKey("position") Long position);

        /**
         * The test expects the saved params to take region and tier from the chain at call time,
         * so the argument ca and the fixed tier both give way, to us and 480.
         */
        @TrackEvent(action = "saved_start", isPending = true, strategy = PendingStrategy.WHEN_APP_START)
        @TrackEventParam(key = "tier", value = "fixed")
        void savedForStart(@TrackEventParamKey("user") Object user,
                           @TrackEventParamKey("region") String region);

        /**
         * Pending but with no strategy given: it is expected to be sent at once, while other saved
         * requests stay in the file.
         */
        @TrackEvent(action = "saved_now", isPending = true)
        void savedNow(@TrackEventParamKey("user") String user);
    }

    /**
     * Not the working API, so its proxy is expected to return null and send nothing.
     */
    interface OtherTracking extends Tracking {
        @TrackEvent(action = "other")
        Object other();
    }

    private PublishSubject<AppStat> appStats;
    private PlayerTracking tracking;

    @Before
    public void setUp() {
        appStats = PublishSubject.create();
        TrackingService.init(RuntimeEnvironment.getApplication(), appStats);
        TrackingService.setWorkingTrackingAPI(PlayerTracking.class);
        // Every expected line carries these two. tier holds the enum itself: immediate lines print
        // it as SD, saved ones as 480.
        MetricManager.getInstance().putChainParam(MetricManager.MetricKey.APP, "region", "us");
        MetricManager.getInstance().putChainParam(MetricManager.MetricKey.APP, "tier", Quality.SD);
        tracking = TrackingService.get(PlayerTracking.class);
    }

    @Test
    public void getGivesOnlyTheWorkingApiAProxyThatSends() {
        // Each get for the same interface is expected to return the same proxy instance.
        assertSame(tracking, TrackingService.get(PlayerTracking.class));
        assertNull(TrackingService.get(OtherTracking.class).other());
        // Neither get nor the call on the other API may log a metric.
        assertTrue(metrics().isEmpty());

        tracking.stop();
        assertEquals(Collections.singletonList("APP stop {region=us, tier=SD}"), metrics());
    }

    @Test
    public void immediateEventSendsConvertedArgumentsAndFixedParamWins() {
        // Lines print params sorted by name because MetricManager copies them into a TreeMap. A
        // null title still appears, as title=null.
        tracking.play(Quality.HD, 3, Arrays.asList(1, 2), true, null, "argument");
        tracking.seek("player", 5L);

        assertEquals(Arrays.asList("APP play {count=3, ids=[1, 2], muted=true, "
            + "quality=720, region=us, source=fixed, tier=SD, title=null}",
            "APP seek {position=5, region=us, tier=SD}"), metrics());
    }

    @Test
    public void pendingEventKeepsTheChainAsItWasUntilForeground() throws Exception {
        tracking.savedForStart(42, "ca");
        awaitBackground();
        assertTrue(metrics().isEmpty());
        Map<String, Object> saved = new HashMap<>();
        saved.put("user", 42);
        saved.put("region", "us");
        saved.put("tier", 480);
        assertEquals(saved, pending().get(0).params);

        // The expected line still has us and 480, not eu and SD, so the flush must send the saved
        // params without the current chain overwriting them.
        MetricManager.getInstance().putChainParam(MetricManager.MetricKey.APP, "region", "eu");
        appStats.onNext(AppStat.Foreground);
        awaitBackground();
        assertEquals(Collections.singletonList("APP saved_start {region=us, tier=480, user=42}"),
            metrics());
    }

    @Test
    public void foregroundSendsEachSavedRequestOnceAndBackgroundNothing() throws Exception {
        tracking.savedForStart(true, "ca");
        tracking.savedForStart(7L, "ca");
        // A Boolean argument is expected to be saved as the string "true".
        assertEquals("true", pending().get(0).params.get("user"));

        // Background must flush nothing.
        appStats.onNext(AppStat.Background);
        awaitBackground();
        assertTrue(metrics().isEmpty());

        // Two Foregrounds in a row must still send each saved request once, in save order, and
        // leave the file empty.
        appStats.onNext(AppStat.Foreground);
        appStats.onNext(AppStat.Foreground);
        awaitBackground();
        assertEquals(Arrays.asList("APP saved_start {region=us, tier=480, user=true}",
            "APP saved_start {region=us, tier=480, user=7}"), metrics());
        assertTrue(pending().isEmpty());
    }

    @Test
    public void corruptPendingFileIsReplacedByTheNextSave() throws Exception {
        File file = pendingFile();
        file.getParentFile().mkdirs();
        // These bytes can't be read back as a serialized list, so the next save must start a new
        // file rather than fail.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a list".getBytes("UTF-8"));
        }

        tracking.savedForStart(1, "ca");
        appStats.onNext(AppStat.Foreground);
        awaitBackground();
        assertEquals(Collections.singletonList("APP saved_start {region=us, tier=480, user=1}"),
            metrics());
    }

    @Test
    public void pendingImmediateEventIsSentWithoutForeground() throws Exception {
        // Only saved_now is sent without a Foreground; saved_start must be the one request left in
        // the file.
        tracking.savedForStart(1, "ca");
        tracking.savedNow("bob");
        awaitBackground();

        assertEquals(Collections.singletonList("APP saved_now {region=us, tier=480, user=bob}"),
            metrics());
        List<TrackingService.MetricRequest> left = pending();
        assertEquals(1, left.size());
        assertEquals("saved_start", left.get(0).action);
    }

    /**
     * Collects the message of each log item under the MetricManager tag, in the order logged.
     */
    private static List<String> metrics() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MetricManager")) {
            lines.add(item.msg);
        }
        return lines;
    }

    // The stand-in runs background tasks one at a time, in order: this one runs after the flushes.
    private static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.execute(done::countDown);
        // The ten-second limit turns a stuck background thread into a failed assertion instead of
        // a hung run.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static File pendingFile() {
        // Where the tests expect pending requests to be saved, under the app cache dir.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "tracking/pending_tracks");
    }

    @SuppressWarnings("unchecked")
    private static List<TrackingService.MetricRequest> pending() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(pendingFile()))) {
            // The file is expected to hold one serialized List of MetricRequest; the cast is
            // unchecked, and a missing or unreadable file throws.
            return (List<TrackingService.MetricRequest>) in.readObject();
        }
    }
}
