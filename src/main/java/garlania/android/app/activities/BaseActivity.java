package garlania.android.app.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import garlania.android.app.R;
import garlania.android.app.services.RequestService;
import privaza.android.baselib.network.NetworkUtils;
import privaza.android.baselib.utils.AnalyticsTracker;

/** Base of the app's screens: the toolbar as action bar, feature tracking, and requests to RequestService. */
public abstract class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected AnalyticsTracker analyticsTracker;
    /** The app's preferences (file named after the package). */
    protected SharedPreferences sharedPreferences;
    /** Product lookups (AppHelper.fetchProducts) read every product they are given. */
    protected boolean fetchAll = true;
    protected NetworkUtils connectionHelper;
    /** The toolbar's own icon, in screens whose toolbar has one. */
    protected ImageView toolbarIcon;
    /** The busy dialog a screen shows while the cart changes. */
    protected AlertDialog progressDialog;
    /**
     * Null while unbound, after a disconnect or after a failed send. Requests made meanwhile wait
     * in pendingRequests.
     */
    private Messenger requestService;
    private boolean bound;
    /**
     * Held in the order sendRequest received them and flushed in that order.
     */
    private final List<Message> pendingRequests = new ArrayList<>();
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            requestService = new Messenger(service);
            // The queue is flushed before the subclass hook, so earlier requests reach the service
            // before any the hook sends.
            for (Message request : pendingRequests) {
                deliver(request);
            }
            pendingRequests.clear();
            BaseActivity.this.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true, so no new bind is made. Requests queue until the system reconnects
            // this binding.
            requestService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsTracker = AnalyticsTracker.getInstance(this);
        sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        connectionHelper = NetworkUtils.getInstance(this);
    }

    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /** Shows the screen's title in the toolbar. */
    protected void setupCommonViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /** Shows the title in the action bar. */
    protected void setScreenTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else {
            setTitle(title);
        }
    }

    /** The screen's title: in the toolbar when it has one. */
    protected void setToolbarTitle(CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else {
            setScreenTitle(title);
        }
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Called once the request service is bound. */
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    /** A cart request (code 9) whose answer nobody waits for. */
    public void performCartAction(int what, Bundle data) {
        sendRequest(what, data, null);
    }

    /** Asks RequestService for the job coded by what; the answer comes to replyTo. */
    public void sendRequest(int what, Bundle data, Messenger replyTo) {
        // Message.obtain takes from the shared pool. Once sent, the message belongs to the service
        // and must not be reused here.
        Message request = Message.obtain(null, what);
        request.setData(data);
        request.replyTo = replyTo;
        if (requestService != null) {
            deliver(request);
            return;
        }
        pendingRequests.add(request);
        // bindService returns false when the service cannot be bound. bound then stays false, and
        // the next request tries again while queued ones wait.
        if (!bound) {
            bound = bindService(new Intent(this, RequestService.class), connection, BIND_AUTO_CREATE);
        }
    }

    private void deliver(Message request) {
        try {
            requestService.send(request);
        } catch (RemoteException e) {
            // The failed message is dropped, not requeued. Later requests queue until
            // onServiceConnected runs again.
            requestService = null;
        }
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the flag.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }
}
