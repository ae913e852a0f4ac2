/*
 * Pairs a wish-listed ProductModel with a store-availability flag; the two start as null and false
 * until their setters run.
 */
package privaza.android.baselib.model;

/** A product on the wish list. */
public class WishListItem {
    private ProductModel product;
    private boolean isAvailable_onStore;

    public ProductModel getProduct() {
        return product;
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    public void setIsAvailable_onStore(boolean isAvailable_onStore) {
        this.isAvailable_onStore = isAvailable_onStore;
    }
}
