package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import garlania.android.app.activities.ProductActivity;
import garlania.android.app.activities.ProductDetailsActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.adapters.NotificationsAdapter;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.plugins.RxJavaPlugins;
import privaza.android.baselib.NotificationModel;
import privaza.android.baselib.model.CategoryModel;
import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.utils.AppConfig;

/** J11: the notification inbox (container "31") against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainMenuContainerActivity> controller;

    @Before
    public void start() {
        Host.start();
        // The count is static, and a test may leave it set (one sets 5), so each test starts at
        // zero.
        AppConfig.notificationCount = 0;
    }

    @After
    public void stop() {
        // controller is null when a test never opened a container, or when the test destroyed it
        // itself.
        if (controller != null) controller.pause().stop().destroy();
        // Drops the trampoline handlers from Host.start() and any io or error handler a test set,
        // so none carries over.
        RxJavaPlugins.reset();
    }

    /** From the start into the container, where a feature link or an account row opens the inbox. */
    private MainMenuContainerActivity startContainer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The container is built from the very intent SplashActivity started, as the system would
        // do.
        controller = Robolectric.buildActivity(MainMenuContainerActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        return controller.get();
    }

    private MainMenuContainerActivity openInbox(MainMenuContainerActivity container) {
        container.navigate("notifications", "more_page", new ConfigModel());
        Host.idle();
        return container;
    }

    private List<Intent> countBroadcasts() {
        List<Intent> broadcasts = new ArrayList<>();
        // Register before the inbox opens, or the broadcast sent while the first page loads is
        // missed. The list fills as broadcasts arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("pull_notifications_update_broadcast"));
        return broadcasts;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // scrollToPosition only requests a layout. Idling runs it, otherwise the holder of a row
        // not yet bound is null.
        list.scrollToPosition(position);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsTwelveOverTwoPagesMarksReadAndOpensAFeatureLink() throws Exception {
        List<Intent> broadcasts = countBroadcasts();
        MainMenuContainerActivity container = openInbox(startContainer());
        RecyclerView list = container.findViewById(R.id.notifications_list);
        assertEquals("Notifications", container.getSupportActionBar().getTitle());
        assertEquals(10, list.getAdapter().getItemCount());
        // the first page marked all twelve read: the badge count is cleared and told
        assertEquals(1, broadcasts.size());
        assertEquals(0, AppConfig.notificationCount);
        long visited = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getLong("last_visited_notification_id", 0);
        // The stored visit is in epoch seconds, so a value within 60 s of now was written on this
        // visit.
        assertTrue(System.currentTimeMillis() / 1000 - visited < 60);

        // Scrolling far past the end loads the next page: 10 + 2 = 12. The second scroll checks
        // that no third page comes once all twelve are in.
        list.scrollBy(0, 100_000);
        Host.idle();
        assertEquals(12, list.getAdapter().getItemCount());
        list.scrollBy(0, 100_000);
        Host.idle();
        assertEquals(12, list.getAdapter().getItemCount());

        RecyclerView.ViewHolder first = row(list, 0);
        assertEquals("Read our story", ((TextView) first.itemView.findViewById(R.id.notification_title)).getText().toString());
        first.itemView.performClick();
        Intent opened = shadowOf(container).getNextStartedActivity();
        assertEquals(MainMenuContainerActivity.class.getName(), opened.getComponent().getClassName());
        JSONObject feature = new JSONObject(opened.getStringExtra("feature_details"));
        assertEquals("about", feature.getString("app_feature_id"));
        assertEquals("4", feature.getString("container_id"));
    }

    @Test
    public void theAccountPageBadgesTheUnreadUntilTheInboxIsRead() {
        MainMenuContainerActivity account = startContainer();
        Host.idle();
        View row = ((ViewGroup) account.findViewById(R.id.profile_35_features_integrations)).getChildAt(0);
        TextView badge = row.findViewById(R.id.profile_35_line_item_badge_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("12", badge.getText().toString());

        row.performClick();
        // The row starts the inbox as a new container. Building it lets its first page clear the
        // badge on the account page, which stays alive.
        ActivityController<MainMenuContainerActivity> inbox = Robolectric.buildActivity(MainMenuContainerActivity.class,
                shadowOf(account).getNextStartedActivity()).setup();
        Host.idle();
        assertEquals(View.GONE, badge.getVisibility());
        // This inbox is not held in controller, so @After would not destroy it.
        inbox.pause().stop().destroy();
    }

    @Test
    public void collectionProductAndWebNotificationsOpenTheirScreens() {
        MainMenuContainerActivity container = openInbox(startContainer());
        RecyclerView list = container.findViewById(R.id.notifications_list);

        row(list, 1).itemView.performClick();
        Intent product = shadowOf(container).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("7001", ((ProductModel) product.getParcelableExtra("TAG")).getProduct_id());

        row(list, 2).itemView.performClick();
        Intent collection = shadowOf(container).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), collection.getComponent().getClassName());
        CategoryModel category = collection.getParcelableExtra(app.getString(R.string.categorymodel));
        assertEquals("9001", category.getCategory_id());

        row(list, 3).itemView.performClick();
        Intent web = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://backend.garlania.example/pages/lookbook", web.getDataString());
    }

    @Test
    public void aFailedLoadOffersRetryAndNothingNewIsNotCountedAsUnread() throws Exception {
        MainMenuContainerActivity container = startContainer();
        JSONObject settings = AppConfig.clientBasicInfo.toJson();
        // a back end that does not know the app answers 401
        AppConfig.clientBasicInfo = new ClientBasicInfo(new JSONObject(settings.toString()).put("app_id", "someone-else"));
        openInbox(container);
        TextView retry = container.findViewById(R.id.retry_button);
        assertEquals(app.getString(R.string.base_url_failure), ((TextView) container.findViewById(R.id.error_text)).getText().toString());
        assertEquals(app.getString(R.string.tryagain), retry.getText().toString());

        AppConfig.clientBasicInfo = new ClientBasicInfo(settings);
        // With the visit set to now, none of the twelve is newer. The retry then sends no
        // broadcast, yet the earlier count of 5 is still expected to be cleared.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("last_visited_notification_id", System.currentTimeMillis() / 1000).commit();
        AppConfig.notificationCount = 5; // the badge of an earlier visit
        List<Intent> broadcasts = countBroadcasts();
        retry.performClick();
        Host.idle();
        assertEquals(10, ((RecyclerView) container.findViewById(R.id.notifications_list)).getAdapter().getItemCount());
        assertTrue(broadcasts.isEmpty());
        assertEquals(0, AppConfig.notificationCount);
    }

    @Test
    public void aFeatureLinkWithoutItsFeatureNameOpensNothing() {
        MainMenuContainerActivity container = openInbox(startContainer());
        RecyclerView list = container.findViewById(R.id.notifications_list);
        NotificationModel link = new NotificationModel();
        link.type = "feature_link";
        link.title = "Our story";
        link.notificationId = "1";
        // The value is Base64 of a one-line JSON (NO_WRAP adds no line breaks). Tapping the row is
        // expected to start nothing.
        link.value = Base64.encodeToString("{\"app_feature_id\":\"about\",\"feature_id\":\"webview\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        ((NotificationsAdapter) list.getAdapter()).addItems(new ArrayList<>(List.of(link)));

        // Position 10 is the added row, after the first page's rows 0 to 9.
        row(list, 10).itemView.performClick();
        assertNull(shadowOf(container).getNextStartedActivity());
    }

    @Test
    public void leavingTheInboxBeforeItsFailedLoadIsAnsweredCrashesNothing() throws Exception {
        List<Throwable> unhandled = new ArrayList<>(); // what would crash the app
        // Rx hands errors that have no subscriber left to this handler. Collecting them lets the
        // test assert that there were none.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        MainMenuContainerActivity container = startContainer();
        // Lets the account page's own loads finish on the trampoline before the io scheduler is
        // swapped.
        Host.idle();
        JSONObject settings = AppConfig.clientBasicInfo.toJson();
        AppConfig.clientBasicInfo = new ClientBasicInfo(new JSONObject(settings.toString()).put("app_id", "someone-else"));
        TestScheduler network = new TestScheduler(); // holds the inbox's request until the screen is gone
        // Only io is held back. New-thread work still runs in line.
        RxJavaPlugins.setIoSchedulerHandler(s -> network);
        openInbox(container);
        controller.pause().stop().destroy();
        // The screen is already destroyed, so @After must not destroy it again.
        controller = null;
        // The held 401 request runs only now, after its screen is gone.
        network.triggerActions();
        Host.idle();
        AppConfig.clientBasicInfo = new ClientBasicInfo(settings);
        assertEquals(List.of(), unhandled);
    }
}
