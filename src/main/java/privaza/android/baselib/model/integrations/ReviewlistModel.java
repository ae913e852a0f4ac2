package privaza.android.baselib.model.integrations;

/** One product review as the review service lists it. */
public class ReviewlistModel {
    public String display_name, created_at, title, content;
    /**
     * An Integer, so it can be null. votes_up and votes_down default to 0 instead.
     */
    public Integer score;
    public int votes_up, votes_down;
}
