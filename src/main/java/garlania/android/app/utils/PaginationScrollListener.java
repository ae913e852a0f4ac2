package garlania.android.app.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled to its last item, unless a page is loading or the last one came. */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Both directions count, since dy is not checked. An empty list gives -1 >= -1 and asks as
        // well. isLoading must turn true when loadNextPage starts.
        if (!isLoading() && !isLastPage() && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
            loadNextPage();
        }
    }

    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    public abstract void loadNextPage();
}
