/*
 * Parcelable value of a payment option: its three strings go into a Parcel and come back out in
 * the same order (id, label, name), so the option can pass between Android components.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A way of paying, as the checkout shows it and a web checkout reports it back. */
public class PaymentOptionsModel implements Parcelable {
    /**
     * label has only a setter here, but it is still written to and read from the parcel.
     */
    private String id, label, name;

    public PaymentOptionsModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(label);
        dest.writeString(name);
    }

    /**
     * Must read the fields in the order writeToParcel wrote them; a field added to one side but
     * not the other shifts every later string into the wrong field.
     */
    public static final Creator<PaymentOptionsModel> CREATOR = new Creator<PaymentOptionsModel>() {
        @Override
        public PaymentOptionsModel createFromParcel(Parcel in) {
            PaymentOptionsModel model = new PaymentOptionsModel();
            model.id = in.readString();
            model.label = in.readString();
            model.name = in.readString();
            return model;
        }

        @Override
        public PaymentOptionsModel[] newArray(int size) {
            return new PaymentOptionsModel[size];
        }
    };
}
