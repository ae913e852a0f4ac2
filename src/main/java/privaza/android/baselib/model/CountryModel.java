/*
 * Mutable holder for a shipping destination, filled through setters; a country keeps its provinces
 * as further CountryModel instances, so one type serves both levels of the tree.
 */
package privaza.android.baselib.model;

import java.util.ArrayList;

/** A country the shop ships to, or one of its provinces, with its tax. */
public class CountryModel {
    private long id, country_id;
    private String name, code, tax_name, tax_type;
    /**
     * A primitive, so it reads 0 when never set.
     */
    private double tax;
    /**
     * Not initialized, so getProvinces returns null until setProvinces runs; callers must treat
     * null as having no provinces.
     */
    private ArrayList<CountryModel> provinces;

    public void setId(long id) {
        this.id = id;
    }

    /** For a province: the id of its country. */
    public void setCountry_id(long country_id) {
        this.country_id = country_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setTax_name(String tax_name) {
        this.tax_name = tax_name;
    }

    public void setTax_type(String tax_type) {
        this.tax_type = tax_type;
    }

    public ArrayList<CountryModel> getProvinces() {
        return provinces;
    }

    public void setProvinces(ArrayList<CountryModel> provinces) {
        this.provinces = provinces;
    }
}
