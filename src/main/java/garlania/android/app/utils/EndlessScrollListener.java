package garlania.android.app.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for more items when the list is scrolled to its last row, while more exist and none are loading. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // An empty list gives -1 >= -1 and fires too. This also fires on every scroll event at the
        // end, so isLoadingItems must turn true when onLoadMore starts.
        if (hasMoreItems() && !isLoadingItems() && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
            onLoadMore();
        }
    }

    public abstract boolean hasMoreItems();

    public abstract boolean isLoadingItems();

    public abstract void onLoadMore();
}
