/*
 * Selects the fields of one product variant: its title, availability, options, amount-only prices,
 * sku, weight and image, plus a few fields of its parent product. The constructor's image
 * definition decides which image fields come back.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

public class ProductVariantDetailQuery implements Storefront.ProductVariantQueryDefinition {

    private Storefront.ImageQueryDefinition imageDefinition;

    public ProductVariantDetailQuery(Storefront.ImageQueryDefinition imageDefinition) {
        this.imageDefinition = imageDefinition;
    }

    @Override
    public void define(Storefront.ProductVariantQuery query) {
        query
                .title()
                .availableForSale()
                .selectedOptions(ProductVariantDetailQuery::selectedOptionFields)
                .product(ProductVariantDetailQuery::productFields)
                .priceV2(ProductVariantDetailQuery::priceMoneyFields)
                .compareAtPriceV2(ProductVariantDetailQuery::compareAtMoneyFields)
                .sku()
                .weight()
                .weightUnit()
                .image(this.imageDefinition);
    }

    private static void selectedOptionFields(Storefront.SelectedOptionQuery root) {
        root
                .name()
                .value();
    }

    /**
     * The parent product contributes only publish date, title, availability and handle, and no
     * variants.
     */
    private static void productFields(Storefront.ProductQuery root) {
        root
                .publishedAt()
                .title()
                .availableForSale()
                .handle();
    }

    /**
     * Both price selections return only the amount, with no currency code.
     */
    private static void priceMoneyFields(Storefront.MoneyV2Query root) {
        root.amount();
    }

    private static void compareAtMoneyFields(Storefront.MoneyV2Query root) {
        root.amount();
    }
}
