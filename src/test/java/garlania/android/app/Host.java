package garlania.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import garlania.android.app.services.RequestService;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.utils.AppConfig;
import standin.StandInServer;

/**
 * What the Android host does for the app under Robolectric: binding RequestService hands the
 * screens a live service, and idling runs the background and main loopers until all is done.
 * start() also starts the stand-in server and runs Rx background work in line.
 */
final class Host {
    private Host() {
    }

    static void start() {
        StandInServer.start();
        // Trampoline runs io and new-thread work on the calling thread, so a subscribe has
        // finished when the call returns. The tests' @After undoes this with
        // RxJavaPlugins.reset().
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        // fragmentStack is static and outlives a test, so each start begins with an empty stack.
        AppConfig.fragmentStack.clear();
        bindRequestService();
    }

    static void bindRequestService() {
        Application app = RuntimeEnvironment.getApplication();
        try { // the screens of earlier tests are never destroyed: their broadcast receivers go, so they do not answer this test's broadcasts
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RequestService service = Robolectric.buildService(RequestService.class).create().get();
        ComponentName name = new ComponentName(app, RequestService.class);
        // Binding RequestService from the app now hands back this service's binder without the
        // system.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, RequestService.class)));
    }

    static void idle() {
        // Idling one looper can post to a looper already idled in this round, and ten rounds let
        // such chains settle. Work posted after the tenth round stays queued.
        for (int round = 0; round < 10; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }
}
