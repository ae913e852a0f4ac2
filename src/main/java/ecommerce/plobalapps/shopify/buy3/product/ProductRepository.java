package ecommerce.plobalapps.shopify.buy3.product;

import ecommerce.plobalapps.shopify.buy3.base.BaseRepository;

/** The store's products; the checkout repository is built over it. */
public class ProductRepository extends BaseRepository {
    private static ProductRepository instance;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ProductRepository getInstance() {
        if (instance == null) instance = new ProductRepository();
        return instance;
    }
}
