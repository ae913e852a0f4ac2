package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** An image of a product. */
public class ImageInfo implements Parcelable {
    private String originalSrc;

    protected ImageInfo(Parcel in) {
        originalSrc = in.readString();
    }

    public String getOriginalSrc() {
        return originalSrc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
