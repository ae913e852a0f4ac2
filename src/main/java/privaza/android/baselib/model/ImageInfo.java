package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** An image of a product. */
public class ImageInfo implements Parcelable {
    /** src: the image as shown (may be sized); originalSrc: the image as uploaded. */
    private String src, originalSrc;
    /** The store's image id, and a kind for images that are no product photo (null for those that are). */
    private String imageId, type;

    /**
     * Leaves every field null. imageId and type have no setters, so they are filled only from a
     * Parcel or by reflection, as Gson does.
     */
    public ImageInfo() {
    }

    /**
     * Reads in writeToParcel's order: src, originalSrc, imageId, type. A new field must go at the
     * same place in both.
     */
    protected ImageInfo(Parcel in) {
        src = in.readString();
        originalSrc = in.readString();
        imageId = in.readString();
        type = in.readString();
    }

    public String getImageId() {
        return imageId;
    }

    public String getType() {
        return type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getOriginalSrc() {
        return originalSrc;
    }

    public void setOriginalSrc(String originalSrc) {
        this.originalSrc = originalSrc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString takes null, so unset fields come back null after the round trip.
        dest.writeString(src);
        dest.writeString(originalSrc);
        dest.writeString(imageId);
        dest.writeString(type);
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };
}
