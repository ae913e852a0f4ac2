/*
 * A parcelable collection reference holding an id, a name and a handle, any of which may be null.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A collection of the shop, by id or by handle. */
public class CategoryModel implements Parcelable {
    private String category_id, category_name, handle;

    public CategoryModel() {
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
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
        // The write order (id, name, handle) must match the read order in CREATOR, because a
        // parcel stores values by position only.
        dest.writeString(category_id);
        dest.writeString(category_name);
        dest.writeString(handle);
    }

    public static final Creator<CategoryModel> CREATOR = new Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in) {
            // Builds the model through the empty constructor and sets the private fields directly,
            // which works because the creator is nested in the class.
            CategoryModel model = new CategoryModel();
            model.category_id = in.readString();
            model.category_name = in.readString();
            model.handle = in.readString();
            return model;
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };
}
