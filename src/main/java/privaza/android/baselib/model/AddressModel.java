/*
 * A parcelable address record holding thirteen text fields and a default flag, with plain getters
 * and setters. The parcel format is one string array of the text fields in a fixed order, followed
 * by a single byte for isDefault. The Parcel constructor reads them back by index in that same
 * order.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** An address of the local address book, keyed by the user's e-mail (user_id). */
public class AddressModel implements Parcelable {
    /**
     * Any of these may be null; writeStringArray and createStringArray carry null entries through.
     */
    private String id, user_id, first_name, last_name, address1, address2, city, state, pincode, mobile, country, company, email;
    /**
     * Gson uses this field name, isDefault, as the key when the model is serialized, as AppHelper
     * does.
     */
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public AddressModel() {
    }

    protected AddressModel(Parcel in) {
        // The indices must match the array order in writeToParcel: values[8] is pincode and
        // values[12] is email. A new field has to be added in both places at the same index.
        String[] values = in.createStringArray();
        id = values[0]; user_id = values[1]; first_name = values[2]; last_name = values[3]; address1 = values[4];
        address2 = values[5]; city = values[6]; state = values[7]; pincode = values[8]; mobile = values[9];
        country = values[10]; company = values[11]; email = values[12];
        // Must be read after the array, since it is written after it; any nonzero byte counts as
        // default.
        isDefault = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{id, user_id, first_name, last_name, address1, address2, city, state,
                pincode, mobile, country, company, email});
        // The boolean travels as one byte: 1 for default and 0 otherwise.
        dest.writeByte((byte) (isDefault ? 1 : 0));
    }

    /**
     * Lets Android rebuild addresses from a parcel, one at a time or as arrays.
     */
    public static final Creator<AddressModel> CREATOR = new Creator<AddressModel>() {
        @Override
        public AddressModel createFromParcel(Parcel in) {
            return new AddressModel(in);
        }

        @Override
        public AddressModel[] newArray(int size) {
            return new AddressModel[size];
        }
    };
}
