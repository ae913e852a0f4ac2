/*
 * A Parcelable payment transaction with no fields: it writes nothing and reads nothing, so every
 * parcel round trip yields an empty Transaction.
 */
package ecommerce.plobalapps.shopify.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A payment transaction of an order. */
public class Transaction implements Parcelable {

    protected Transaction(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This method must stay in step with the Parcel constructor: anything written here must be
     * read there, in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
