package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of an order summary: a name and an amount that adds to the total (isAdd) or is taken off
 * it. A tagged row (id: gift card, discount coupon, shipping rate) carries its details in name.
 */
public class OrderDetailsItemModel implements Parcelable {
    private String id, name;
    private float amount;
    /**
     * False by default, so a row built without setIsAdd counts as taken off the total.
     */
    private boolean isAdd;

    public OrderDetailsItemModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setIsAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    /**
     * Reads in writeToParcel's order: id, name, amount, then isAdd as one byte.
     */
    protected OrderDetailsItemModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        amount = in.readFloat();
        isAdd = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeFloat(amount);
        // Written as 1 or 0. The constructor reads any nonzero byte as true.
        dest.writeByte((byte) (isAdd ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderDetailsItemModel> CREATOR = new Creator<OrderDetailsItemModel>() {
        @Override
        public OrderDetailsItemModel createFromParcel(Parcel in) {
            return new OrderDetailsItemModel(in);
        }

        @Override
        public OrderDetailsItemModel[] newArray(int size) {
            return new OrderDetailsItemModel[size];
        }
    };
}
