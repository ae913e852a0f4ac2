/*
 * Abstract base for the pull-notifications screen's bindings: it finds the list, the loading view,
 * the error container with its text and retry view, and the empty-state image once by id in the
 * root. FragmentPullNotificationsBinding2 only supplies a public constructor; the fields stay
 * final, so a missing id leaves null.
 */
package garlania.android.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import garlania.android.app.R;

public abstract class FragmentPullNotificationsBinding extends LayoutBinding {
    public final RecyclerView notificationsList;
    public final View loadingView;
    public final View errorContainer;
    public final TextView errorText;
    public final TextView retryButton;
    public final ImageView emptyImage;

    protected FragmentPullNotificationsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        notificationsList = root.findViewById(R.id.notifications_list);
        loadingView = root.findViewById(R.id.loading_view);
        errorContainer = root.findViewById(R.id.error_container);
        errorText = root.findViewById(R.id.error_text);
        retryButton = root.findViewById(R.id.retry_button);
        emptyImage = root.findViewById(R.id.empty_image);
    }
}
