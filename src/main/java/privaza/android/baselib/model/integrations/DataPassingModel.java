/*
 * Mutable holder for one batch of review data: total and average counts, the review list, and
 * paging state in is_end and pagebumber. It has only plain getters and setters with no checks, so
 * callers keep the fields consistent.
 */
package privaza.android.baselib.model.integrations;

import java.util.ArrayList;

public class DataPassingModel {
    private int totalreview = 0;
    private int avgreview = 0;
    /**
     * Null until setReviewlistModels is called; the getter returns the same list that was set.
     */
    private ArrayList<ReviewlistModel> reviewlistModels;
    /**
     * A Boolean wrapper, so after setIs_end(null) getIs_end returns null and unboxing it to
     * boolean throws.
     */
    private Boolean is_end = false;
    private int pagebumber = 0;

    public int getPagebumber() {
        return pagebumber;
    }
    public void setPagebumber(int pagebumber) {
        this.pagebumber = pagebumber;
    }

    public int getTotalreview() {
        return totalreview;
    }

    public void setTotalreview(int totalreview) {
        this.totalreview = totalreview;
    }

    public int getAvgreview() {
        return avgreview;
    }

    public void setAvgreview(int avgreview) {
        this.avgreview = avgreview;
    }

    public ArrayList<ReviewlistModel> getReviewlistModels() {
        return reviewlistModels;
    }

    public void setReviewlistModels(ArrayList<ReviewlistModel> reviewlistModels) {
        this.reviewlistModels = reviewlistModels;
    }

    public Boolean getIs_end() {
        return is_end;
    }

    public void setIs_end(Boolean is_end) {
        this.is_end = is_end;
    }

}
