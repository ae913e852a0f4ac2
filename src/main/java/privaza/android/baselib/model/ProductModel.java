package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/** A product with its variants; stored and passed on as its Gson JSON. */
public class ProductModel implements Parcelable, Cloneable {
    private String product_id;
    private String title;
    private String product_type;
    /** The one custom attribute that is shown but never sent to the store. */
    private String excludeProperties;
    /**
     * Starts empty rather than null. getVariantList returns this list itself, so callers that add
     * or remove change the product.
     */
    private ArrayList<Variant> variantList = new ArrayList<>();
    private String description, productURL, productHandle, published_at, tags;
    private ArrayList<ImageInfo> imageInfoList = new ArrayList<>();
    /**
     * transient, so Gson leaves it out. A product that has passed through a Parcel comes back with
     * getJsonObject null.
     */
    private transient String jsonObject;
    private boolean isOutOfStock;
    private ImageInfo imageInfo;
    /** The price of a product sold by type (hidden from the store's variants), per item. */
    private String hiddenProductPrice;

    public String getHiddenProductPrice() {
        return hiddenProductPrice;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getProduct_type() {
        return product_type;
    }

    public void setProduct_type(String product_type) {
        this.product_type = product_type;
    }

    public String getExcludeProperties() {
        return excludeProperties;
    }

    public ArrayList<Variant> getVariantList() {
        return variantList;
    }

    public void setVariantList(ArrayList<Variant> variantList) {
        this.variantList = variantList;
    }

    /** The JSON this product was read from. */
    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public String getProductHandle() {
        return productHandle;
    }

    public void setProductHandle(String productHandle) {
        this.productHandle = productHandle;
    }

    /** The product's page on the shop's web site. */
    public String getProductURL() {
        return productURL;
    }

    public void setProductURL(String productURL) {
        this.productURL = productURL;
    }

    /** When the product was published; "Integration" for a product a search integration found. */
    public String getPublished_at() {
        return published_at;
    }

    public void setPublished_at(String published_at) {
        this.published_at = published_at;
    }

    /** The product's tags, comma separated. */
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public boolean isOutOfStock() {
        return isOutOfStock;
    }

    public void setIsOutOfStock(boolean isOutOfStock) {
        this.isOutOfStock = isOutOfStock;
    }

    /** The image shown for the product. */
    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public ArrayList<ImageInfo> getImageInfoList() {
        return imageInfoList;
    }

    public void setImageInfoList(ArrayList<ImageInfo> imageInfoList) {
        this.imageInfoList = imageInfoList;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares variantList, imageInfoList and imageInfo, so editing a
        // variant in one changes it in the other.
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole product goes as one Gson string, variants and images included.
        // createFromParcel must read it back the same way.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<ProductModel> CREATOR = new Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel in) {
            // Gson leaves null fields out of its JSON, and the default constructor's empty lists
            // stay. So a list set to null comes back empty, not null.
            return new Gson().fromJson(in.readString(), ProductModel.class);
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };
}
