package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A category (collection): found by a search, or opened by id or handle (notification, web link). */
public class CategoryModel implements Parcelable {
    public String category_name;
    public String category_id;
    public String handle;

    public CategoryModel() {
    }

    protected CategoryModel(Parcel in) {
        category_name = in.readString();
        category_id = in.readString();
        handle = in.readString();
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category_name);
        dest.writeString(category_id);
        dest.writeString(handle);
    }

    public static final Creator<CategoryModel> CREATOR = new Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in) {
            return new CategoryModel(in);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };
}
