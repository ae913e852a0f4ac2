package ecommerce.plobalapps.shopify.model;

import java.util.ArrayList;

/** One shipment of an order: its carrier, tracking number and page, and the lines it holds. */
public class Fulfillment {
    public String trackingCompany;
    public String trackingNumber;
    /** The carrier's tracking page of this shipment. */
    public String statusUrl;
    public ArrayList<OrderLineItem> lineItems;

    /**
     * The trackingUrl argument is stored as statusUrl. lineItems is kept as given, null included.
     */
    public Fulfillment(String trackingCompany, String trackingNumber, String trackingUrl, ArrayList<OrderLineItem> lineItems) {
        this.trackingCompany = trackingCompany;
        this.trackingNumber = trackingNumber;
        this.statusUrl = trackingUrl;
        this.lineItems = lineItems;
    }
}
