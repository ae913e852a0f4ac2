package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** An image of a product. */
public class ImageInfo implements Parcelable {
    /** src: the image as shown (may be sized); originalSrc: the image as uploaded. */
    private String src, originalSrc;

    public ImageInfo() {
    }

    protected ImageInfo(Parcel in) {
        src = in.readString();
        originalSrc = in.readString();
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
        dest.writeString(src);
        dest.writeString(originalSrc);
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
