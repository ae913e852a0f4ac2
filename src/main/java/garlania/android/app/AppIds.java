/*
 * Copies view ids from R.id into static final ints in the nested LoadingIds class, so lookups can
 * name them through one class. Each constant holds the same value as the R.id field it is read
 * from.
 */
package garlania.android.app;

/** The app's view ids as plain constants, by the lists that look them up. */
public final class AppIds {

    /** Rows of product_review_item. */
    public static final class LoadingIds {
        /**
         * All three groups of ids sit in the one LoadingIds class, so the comments above each
         * group, not the class name, tell which layout they belong to.
         * findViewById(LoadingIds.voteUpImage) finds the same view as
         * findViewById(R.id.review_vote_up_image).
         */
        public static final int voteUpImage = R.id.review_vote_up_image;
        public static final int voteDownImage = R.id.review_vote_down_image;
        public static final int reviewContainer = R.id.review_container;
        public static final int initialText = R.id.review_initial;
        public static final int nameText = R.id.review_name;
        public static final int dateText = R.id.review_date;
        public static final int ratingBar = R.id.review_rating;
        public static final int titleText = R.id.review_title;
        public static final int contentText = R.id.review_content;
        public static final int votesUpText = R.id.review_votes_up;
        public static final int votesDownText = R.id.review_votes_down;

        /** Rows of shopping_cart_item_checkout_new (the checkout's items). */
        public static final int imgView_product_image = R.id.imgView_product_image;
        /**
         * Each name here matches its R.id name exactly, so these can be swapped for the R.id
         * fields without any renaming.
         */
        public static final int imgView_product_image_pb = R.id.imgView_product_image_pb;
        public static final int txtView_product_title = R.id.txtView_product_title;
        public static final int txtView_original_price = R.id.txtView_original_price;
        public static final int txtView_price = R.id.txtView_price;
        public static final int txtView_discount = R.id.txtView_discount;
        public static final int txtView_variant_title = R.id.txtView_variant_title;

        /** home_page_footer (the footer of paged lists). */
        public static final int progressBar = R.id.home_screen_collections_popular_product_progress;
        /**
         * Both footer ids keep their home_screen_collections_popular_product names from R.id; only
         * the constant names are short.
         */
        public static final int statusText = R.id.home_screen_collections_popular_product_ends_textview;
    }
}
