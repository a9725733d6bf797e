package com.renmeria.top100;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chartapi.ChartApiServer;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part in starting the app under Robolectric, for Start and the tests: the chart
 * API stand-in on a free loopback port, MainActivity launched as from the launcher, and
 * AudioPlayerService2 started and bound as Android does after the activity's onCreate.
 */
public class Launch
{
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final AtomicInteger RUNNING = new AtomicInteger();

    public final ChartApiServer api;
    public final ActivityController<MainActivity> activityController;
    public final ServiceController<AudioPlayerService2> serviceController;
    public final MainActivity activity;

    public Launch() throws java.io.IOException
    {
        api = ChartApiServer.start(0);
        System.setProperty("top100.api", "http://127.0.0.1:" + api.port());
        // Requests run on a pool whose running tasks are counted, so settle() knows when they end.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            RUNNING.incrementAndGet();
            POOL.execute(() -> {
                try {
                    command.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(application, MainActivity.class);
        activityController = Robolectric.buildActivity(MainActivity.class, launcher);
        activity = activityController.get();
        // Robolectric answers bindService within onCreate, so the service is created first and its
        // binder for the MediaBrowserService intent answers both of the activity's binds.
        serviceController = Robolectric.buildService(AudioPlayerService2.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioPlayerService2.class),
                serviceController.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        // As on Android, unbinding does not report a disconnection.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        activityController.create();
        serviceController.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 1);
        activityController.start().resume().visible();
        settle();
    }

    /** Runs the main looper until no request or image load is under way and nothing is left to run. */
    public static void settle()
    {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (RUNNING.get() == 0 && !imagesLoading() && shadowOf(Looper.getMainLooper()).isIdle())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Whether the image loader's executors still hold or run a task. */
    private static boolean imagesLoading()
    {
        Object engine = ReflectionHelpers.getField(ImageLoader.getInstance(), "engine");
        if (engine != null)
            for (String name : new String[] {"taskDistributor", "taskExecutor", "taskExecutorForCachedImages"}) {
                Object executor = ReflectionHelpers.getField(engine, name);
                if (executor instanceof ThreadPoolExecutor && (((ThreadPoolExecutor) executor).getActiveCount() > 0
                        || !((ThreadPoolExecutor) executor).getQueue().isEmpty()))
                    return true;
            }
        return false;
    }

    /** The screen on top of the content stack. */
    public View top()
    {
        ViewStack content = activity.getContent();
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** Clicks the view with that id and settles. */
    public void click(int id)
    {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The texts the window shows on screen, one a line. */
    public String texts()
    {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts)
    {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    public void stop()
    {
        activityController.pause().stop().destroy();
        serviceController.destroy();
        api.stop();
    }
}
