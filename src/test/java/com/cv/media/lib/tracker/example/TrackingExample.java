/*
 * Runs the tracker once, as a host app would, and prints the log to standard output. It sets an
 * app_version chain param, inits TrackingService with a subject of app states and makes
 * AppTracking the working API. It then sends a page view at once and saves a crash report for the
 * next start. Emitting Foreground should flush the saved report, and the test waits on the
 * background thread before it ends, so that line gets printed.
 */
package com.cv.media.lib.tracker.example;

import com.cv.media.lib.common_utils.appstat.features.IAppFeatures;
import com.cv.media.lib.common_utils.async.ThreadUtils;
import com.cv.media.lib.metric.manager.MetricManager;
import com.cv.media.lib.tracker.PendingStrategy;
import com.cv.media.lib.tracker.TrackEvent;
import com.cv.media.lib.tracker.TrackEventParam;
import com.cv.media.lib.tracker.TrackEventParamKey;
import com.cv.media.lib.tracker.Tracking;
import com.cv.media.lib.tracker.TrackingService;

import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a host app: run it with {@code mvn -q test -Dtest=TrackingExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    /**
     * getValue gives home_screen, so the page view is expected to carry screen=home_screen.
     */
    public enum Screen implements Tracking.TrackEnum {
        HOME;

        @Override
        public Object getValue() {
            return "home_screen";
        }
    }

    public interface AppTracking extends Tracking {
        @TrackEvent(action = "page_view")
        @TrackEventParam(key = "origin", value = "menu")
        void pageView(@TrackEventParamKey("screen") Screen screen,
                      @TrackEventParamKey("seconds") Integer seconds);

        /**
         * Saved until app start, so its line is expected to print only after the Foreground below.
         */
        @TrackEvent(action = "crash_report", isPending = true, strategy = PendingStrategy.WHEN_APP_START)
        void crashReport(@TrackEventParamKey("reason") String reason);
    }

    @Test
    public void run() throws InterruptedException {
        // Sends Robolectric's log, where each metric is one line under the MetricManager tag, to
        // the console.
        ShadowLog.stream = System.out;
        MetricManager.getInstance().putChainParam(MetricManager.MetricKey.APP, "app_version", "1.0.0");
        PublishSubject<IAppFeatures.AppStat> appStats = PublishSubject.create();
        TrackingService.init(RuntimeEnvironment.getApplication(), appStats);
        TrackingService.setWorkingTrackingAPI(AppTracking.class);

        AppTracking tracking = TrackingService.get(AppTracking.class);
        tracking.pageView(Screen.HOME, 12);
        tracking.crashReport("out of memory");
        System.out.println("Foreground:");
        appStats.onNext(IAppFeatures.AppStat.Foreground);

        // ThreadUtils runs tasks one at a time, so this countdown runs only after the work queued
        // before it.
        CountDownLatch flushed = new CountDownLatch(1);
        ThreadUtils.execute(flushed::countDown);
        flushed.await();
    }
}
