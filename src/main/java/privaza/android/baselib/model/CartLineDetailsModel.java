package privaza.android.baselib.model;

/** The discount on a server cart line: amount and (URL-encoded) title. */
public class CartLineDetailsModel {
    public String discountedAmount;
    /**
     * Both fields start null and nothing here fills them.
     */
    public String discountTile;
}
