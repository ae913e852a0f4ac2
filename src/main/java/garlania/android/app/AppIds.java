package garlania.android.app;

/** The app's view ids as plain constants, by the lists that look them up. */
public final class AppIds {

    /** Rows of product_review_item. */
    public static final class LoadingIds {
        public static final int firstImage = R.id.review_vote_up_image;
        public static final int secondImage = R.id.review_vote_down_image;
        public static final int reviewContainer = R.id.review_container;
        public static final int initialText = R.id.review_initial;
        public static final int nameText = R.id.review_name;
        public static final int dateText = R.id.review_date;
        public static final int ratingBar = R.id.review_rating;
        public static final int titleText = R.id.review_title;
        public static final int contentText = R.id.review_content;
        public static final int votesUpText = R.id.review_votes_up;
        public static final int votesDownText = R.id.review_votes_down;
    }
}
