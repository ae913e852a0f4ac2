package privaza.android.baselib.model;

import java.util.ArrayList;

/** One variant of a product: its id, prices and stock. */
public class Variant {
    private String variants_Id;
    private String title;
    /**
     * All start at 0. The existing comment reads a 0 original_price as no compare-at price.
     */
    private float price, original_price, total_discount;
    private int position;
    private boolean quantityCheck;
    /**
     * Read together with isQuantityCheck. Quantity alone does not say whether the variant can be
     * ordered.
     */
    private int quantity;
    /** The variant's own images. */
    private ArrayList<ImageInfo> imageInfoArrayList = new ArrayList<>();

    /**
     * Starts empty and has no setter. Callers fill it through the list this returns.
     */
    public ArrayList<ImageInfo> getImageInfoArrayList() {
        return imageInfoArrayList;
    }

    public String getVariants_Id() {
        return variants_Id;
    }

    public void setVariants_Id(String variants_Id) {
        this.variants_Id = variants_Id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /** The compare-at price; 0 when there is none. */
    public float getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(float original_price) {
        this.original_price = original_price;
    }

    /** The discount off the compare-at price, in percent. */
    public float getTotal_discount() {
        return total_discount;
    }

    /**
     * Set by the caller. Nothing here keeps it in step with price and original_price.
     */
    public void setTotal_discount(float total_discount) {
        this.total_discount = total_discount;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** Whether the store tracks this variant's stock, so quantity caps what can be ordered. */
    public boolean isQuantityCheck() {
        return quantityCheck;
    }

    public void setQuantityCheck(boolean quantityCheck) {
        this.quantityCheck = quantityCheck;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
