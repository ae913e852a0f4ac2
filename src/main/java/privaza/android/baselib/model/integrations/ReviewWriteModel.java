/*
 * Mutable holder filled value by value through setters before a review is posted; of its twelve
 * values, only the score can be read back through a getter.
 */
package privaza.android.baselib.model.integrations;

/** A review to post: the reviewer, the product it is about, and the review itself. */
public class ReviewWriteModel {
    /**
     * Each string stays null until set; nothing here checks or defaults them, so the caller must
     * fill every value the post needs.
     */
    private String email, display_name, appkey, domain, sku, product_title, product_description, product_url,
            product_image_url, review_content, review_title;
    /**
     * Starts at 0 when never set, and nothing here limits its range, so any bound on the score is
     * up to the caller.
     */
    private int review_score;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setProduct_title(String product_title) {
        this.product_title = product_title;
    }

    public void setProduct_description(String product_description) {
        this.product_description = product_description;
    }

    public void setProduct_url(String product_url) {
        this.product_url = product_url;
    }

    public void setProduct_image_url(String product_image_url) {
        this.product_image_url = product_image_url;
    }

    public void setReview_content(String review_content) {
        this.review_content = review_content;
    }

    public void setReview_title(String review_title) {
        this.review_title = review_title;
    }

    public int getReview_score() {
        return review_score;
    }

    public void setReview_score(int review_score) {
        this.review_score = review_score;
    }
}
