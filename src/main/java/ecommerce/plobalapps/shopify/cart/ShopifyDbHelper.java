/*
 * Keeps a store app's local SQLite state in one database with four tables: a wishlist of product
 * JSON by product id, a cart whose rows hold a product snapshot with quantity, variant, selling
 * plan, custom attributes and sync fields, saved addresses per user, and a plain key-value store.
 * The constructor opens one writable handle, and every method shares it. Cart rows are written two
 * ways: addCartItemQuantity and updateCartQuantity work from local ShoppingCartItem objects and
 * return a localized message, while upsertCartItem, computeCartQuantity and
 * updateAvailableQuantity fold remote checkout lines back in through a caller-supplied map of
 * quantities keyed by variant id plus selling plan id. getCartItems and findCartItem rebuild items
 * by reparsing the stored product JSON. Most methods log or swallow exceptions rather than pass
 * them on.
 */
package ecommerce.plobalapps.shopify.cart;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.parser.ShopifyJsonParser;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.AppDataHandler;
import privaza.android.baselib.utils.AppLocale;
import privaza.android.baselib.utils.AppLogger;
import privaza.android.baselib.utils.ErrorReportTask;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.CartLineDetailsModel;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.model.WishListItem;

public class ShopifyDbHelper extends SQLiteOpenHelper {

    /**
     * Table and column names are used both by the schema in onCreate and by every query, so
     * renaming one here changes both. The Address table's names are written inline instead.
     */
    private final String wishListTable = "WishList";
    private final String wishListIdColumn = "Id";
    private final String wishListProductIdColumn = "productId";
    private final String wishListProductJsonColumn = "productJson";

    private final String cartTable = "Cart";
    private final String cartIdColumn = "Id";
    private final String cartLineItemIdColumn = "line_item_Id";
    private final String cartProductIdColumn = "productId";
    private final String cartJsonColumn = "cart_json";
    private final String quantityColumn = "quantity";
    private final String variantIndexColumn = "variant_index";
    private final String isAvailForSaleColumn = "is_avail_for_sale";
    private final String lineDetailJsonColumn = "line_detail_json";
    private final String sellingPlanIdColumn = "selling_plan_id";
    private final String hasDiscountAllocationColumn = "has_discount_allocation";
    private final String planNameColumn = "plan_name";
    private final String subscriptionStringColumn = "subscription_string";
    private final String subscriptionOnlyColumn = "subscription_only";
    private final String availQuantityColumn = "avail_quantity";
    private final String variantIdColumn = "variant_id";
    private final String customAttributesColumn = "custom_attributes";

    private final String keyValueTable = "key_value";
    private final String keyValueIdColumn = "id";
    private final String keyColumn = "key";
    private final String valueColumn = "value";

    /**
     * Writable handle opened once in the constructor and used by every read and write in this
     * class.
     */
    private SQLiteDatabase database;
    /**
     * Used for localized result strings, error reports and the AppDataHandler and Utility
     * singletons.
     */
    private Context context;

    public ShopifyDbHelper(Context context) {
        // File name and schema version. Raising the version makes onUpgrade run, and onUpgrade
        // drops every table.
        super(context, "Shopify.db", null, 6);

        // Opening here creates or upgrades the schema at once, so onCreate or onUpgrade has run
        // before any method queries. The context field is not yet set at this point, and neither
        // callback uses it.
        database = this.getWritableDatabase();
        this.context = context;
        // When the flag is on and an app locale is set, the shared resources switch to that
        // locale, so later getString calls for cart messages come back in it.
        if (AppConfig.Flags.enabled && AppLocale.locale != null) {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            config.locale = AppLocale.locale;
            resources.updateConfiguration(config,resources.getDisplayMetrics());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four tables are created in one try block. If one statement fails, the tables before
        // it remain, the rest are skipped, and only a log line records it.
        try {
            String cmd = "CREATE TABLE " + wishListTable + " ("
                    + wishListIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + wishListProductIdColumn + " TEXT,"
                    + wishListProductJsonColumn + " TEXT"
                    + ");";
            db.execSQL(cmd);
            // Setup tables
            cmd = "CREATE TABLE " + cartTable + " ("
                    + cartIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + cartLineItemIdColumn + " TEXT DEFAULT '',"
                    + cartProductIdColumn + " TEXT,"
                    + cartJsonColumn + " TEXT,"
                    + quantityColumn + " TEXT,"
                    + variantIndexColumn + " TEXT,"
                    + variantIdColumn + " TEXT,"
                    + customAttributesColumn + " TEXT DEFAULT '',"
                    + isAvailForSaleColumn + " INTEGER DEFAULT 1,"
                    + hasDiscountAllocationColumn + " INTEGER DEFAULT 0,"
                    + lineDetailJsonColumn + " TEXT DEFAULT '',"
                    + sellingPlanIdColumn + " TEXT DEFAULT '' , "
                    + subscriptionStringColumn + " TEXT ,"
                    + planNameColumn + " TEXT ,"
                    + subscriptionOnlyColumn + " TEXT , "
                    + availQuantityColumn + " TEXT DEFAULT -1"
                    + ");";
            // Cart defaults that later code depends on: line_item_Id and custom_attributes start
            // as empty text, is_avail_for_sale as 1, has_discount_allocation as 0, and
            // avail_quantity as -1, the same value the sync methods write back by default.
            // Quantity, variant index and avail quantity are TEXT and are read back with
            // Integer.parseInt.
            db.execSQL(cmd);
            // USER_ID holds whatever the address methods are given as the user key; IS_DEFAULT
            // starts at 0.
            cmd = "CREATE TABLE Address (Id INTEGER PRIMARY KEY AUTOINCREMENT,USER_ID TEXT,FIRST_NAME TEXT,LAST_NAME TEXT,ADDRESS_1 TEXT,ADDRESS_2 TEXT,CITY TEXT,STATE TEXT,ZIPCODE TEXT,PHONE TEXT,COUNTRY TEXT,COMPANY TEXT,IS_DEFAULT INTEGER DEFAULT 0);";
            db.execSQL(cmd);
      /* Generic key value store */
            cmd = "CREATE TABLE " + keyValueTable + " ("
                    + keyValueIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + keyColumn + " TEXT,"
                    + valueColumn + " TEXT"
                    + ");";
            // The key column is not unique, so saveKeyValue does its own lookup before it inserts.
            db.execSQL(cmd);
        } catch (Exception e) {
            AppLogger.log("debug", "Shopify database tables not created");
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade drops all four tables and recreates them. Saved cart, wishlist, addresses
        // and key values are lost, so bumping the version in the constructor clears user data.
        db.execSQL("DROP TABLE IF EXISTS " + wishListTable);
        db.execSQL("DROP TABLE IF EXISTS " + cartTable);
        db.execSQL("DROP TABLE IF EXISTS Address");
        db.execSQL("DROP TABLE IF EXISTS " + keyValueTable);
        onCreate(db);
    }

    public void saveWishListItem(String productId, String productJson) {
        try {
            // Upsert by product id: if a row exists it is rewritten, otherwise a new row is
            // inserted.
            String savequery = " SELECT * FROM WishList where " + wishListProductIdColumn + " =?";
            Cursor cursor = database.rawQuery(savequery, new String[]{String.valueOf(productId)});
            if (cursor != null && cursor.getCount() > 0) {
                // The break makes this loop run at most once. The update matches every row with
                // the product id, so any duplicates all get the new JSON.
                while (cursor.moveToFirst()) {
                    ContentValues editList = new ContentValues();
                    editList.put(wishListProductIdColumn, productId);
                    editList.put(wishListProductJsonColumn, productJson);

                    try {
                        database.update(wishListTable, editList, wishListProductIdColumn + "=?", new String[]{productId});
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(), "", this.getClass().getSimpleName()).execute();
                        AppLogger.log("debug", "WishList Table not updated");
                    }
                    break;
                }
            } else {
                // No row had this product id, so a single new row is added. A failed insert is
                // only logged.
                ContentValues listvalue = new ContentValues();
                listvalue.put(wishListProductIdColumn, productId);
                listvalue.put(wishListProductJsonColumn, productJson);
                try {
                    database.insert(wishListTable, null, listvalue);
                } catch (Exception e) {
                    AppLogger.log("error", "not inserted");
                }

                cursor.close();
            }
            cursor.close();
        } catch (Exception e) {
        }
    }

    private ArrayList<String> getWishListProductJsons() {
        // Returns one JSON string per wishlist row, in the order the cursor returns them. A table
        // with no rows gives an empty list.
        ArrayList<String> wishListProducts = new ArrayList<String>();
        Cursor cursor = database
                .rawQuery("select * from " + wishListTable, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String productJson = cursor.getString(cursor.getColumnIndex(wishListProductJsonColumn));
                wishListProducts.add(productJson);
            }
        }
        cursor.close();
        return wishListProducts;
    }

    public void removeWishListItem(String id) {
        try {
            // Removes every wishlist row with this product id. Any failure is swallowed.
            String query = "delete from " + wishListTable + " where " + wishListProductIdColumn + "=?";
            database.execSQL(query, new Object[]{String.valueOf(id)});
        } catch (Exception e) {
        }
    }

    public void clearWishList() {
        try {
            // Empties the wishlist table. Failures are ignored.
            String query = "delete from " + wishListTable;
            database.execSQL(query);
        } catch (Exception e) {
        }
    }

    /**
     * Sets an absolute quantity for the matching cart row. Returns the low-stock message when the
     * new quantity exceeds tracked stock and is not below the item's current quantity, and when the
     * variant is not found or the update fails.
     */
    public String updateCartQuantity(ShoppingCartItem item, int quantity, String selling_plan_id, int hasDiscount) {

        ProductModel product = item.getProduct();
        AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
        Utility utility = Utility.getInstance(context);
        // Finds the variant by id in the product's variant list. If this gives null, the stock
        // check throws, and the outer catch returns the low-stock message.
        Variant selectedVariant = utility.getVariantByVariantId(item.getVariant_id(), product.getVariantList());
        try {
            // Example with stock 4 and a request for 5. An item already holding 2 is rejected,
            // because 2 <= 5. An item holding 6 passes, so lowering a quantity that is above stock
            // still goes through.
            if (selectedVariant.isQuantityCheck() && selectedVariant.getQuantity() < quantity) {
                //check for initial quantity of the item
                if (item.getQuantity() <= quantity) {
                    return context.getString(R.string.add_items_low);
                }
            }
            // Attributes are matched as JSON text built the same way as at insert in
            // addCartItemQuantity. An item without attributes keeps the initial text, so it
            // matches only rows stored without attributes.
            String custom_attribute_json = "";
            try {
                if (item.getCustomAttributes() != null && item.getCustomAttributes().size() > 0) {
                    custom_attribute_json = appDataHandler.toJsonObject(item.getCustomAttributes()).toString();

                }
            } catch (Exception e) {

            }
            // The row key is product, variant, selling plan, discount flag and attribute text. The
            // quantity is set to the given value, not added to it. If no row matches, nothing
            // changes, yet the item's quantity is still set and the success message is returned.
            String query = "UPDATE Cart " + " SET " + quantityColumn + "='" + quantity + "' " + " WHERE " + cartProductIdColumn + "=? AND " + variantIdColumn + "=? AND " + sellingPlanIdColumn + "=? AND " + hasDiscountAllocationColumn + "=" + hasDiscount + " AND " + customAttributesColumn + "=?;";
            try {
                database.execSQL(query, new Object[]{String.valueOf(product.getProduct_id()), String.valueOf(selectedVariant.getVariants_Id()), String.valueOf(selling_plan_id), custom_attribute_json});
                item.setQuantity(quantity);
            } catch (Exception e) {
                AppLogger.log("debug", "cart Table not updated");
                return context.getString(R.string.add_items_low);
            }
            return context.getString(R.string.quantity_updated);

        } catch (Exception e) {
        }
        return context.getString(R.string.add_items_low);
    }

    /**
     * Refreshes the product snapshot and for-sale flag after a remote check. Errors are printed
     * and otherwise ignored.
     */
    public void updateCartItemAvailability(String productId, String variantId, String cartJson, boolean isAvailableForSale) {
        try {
            ContentValues values = new ContentValues();

            values.put(cartJsonColumn, cartJson);

            // Stored as 1 or 0. getCartItems and findCartItem treat only 1 as available.
            if (isAvailableForSale) {
                values.put(isAvailForSaleColumn, 1);
            } else {
                values.put(isAvailForSaleColumn, 0);
            }
            // Matches on product and variant only. Every row of that variant, across selling
            // plans, attributes and discount flags, gets the same JSON and flag.
            String whereClause = cartProductIdColumn + " = ? AND " + variantIdColumn + " = ?";
            database.update(cartTable, values, whereClause, new String[]{productId, variantId});
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
            }
        }
    }

    public void resetCartLineItemIds() {
        // Clears the remote line id on every cart row. upsertCartItem prefers rows whose line id
        // is empty, and deleteUnavailableCartItems removes rows still empty afterwards. Running
        // this before a sync therefore lets each remote line claim a row anew.
        database.execSQL("UPDATE " + cartTable + " Set " + cartLineItemIdColumn + " = ''");
    }

    public void deleteUnavailableCartItems() {
        // Removes rows that no sync line claimed. Rows marked not for sale, or with avail_quantity
        // 0, are kept even when unclaimed.
        String query = "delete from " + cartTable + " where " + cartLineItemIdColumn + "=''" + " And " + isAvailForSaleColumn + " != 0" + " And " + availQuantityColumn + " != 0";
        database.execSQL(query);
    }

    public void upsertCartItem(CheckoutLineItem lineItem, Context context, HashMap<String,Integer> cartMap) {

        try {
            // A line with any discount allocation gets flag 1. The flag is part of how rows are
            // matched below.
            int has_discount_allocation = lineItem.discountAllocations.size() > 0 ? 1 : 0;
            // Each id is the remote global id with its type prefix removed. The selling plan id is
            // taken from lineItem.productId and the product id from lineItem.sku, and
            // computeCartQuantity, updateAvailableQuantity and findCartItem read them the same
            // way.
            String variant_id = lineItem.variantId.replace("gid://shopify/ProductVariant/", "");
            String selling_plan_id = lineItem.productId.replace("gid://shopify/SellingPlan/", "");
            String productId = lineItem.sku.replace("gid://shopify/Product/", "");

            // Computed on every call, before the lookup. This also records the pre-sync total in
            // cartMap for updateAvailableQuantity. Only the insert branch below uses the returned
            // value.
            int updatedQuantity = computeCartQuantity(lineItem, cartMap);

            // Rows match on product, variant and selling plan, and also on either the same
            // discount flag or avail_quantity 0. A row marked 0 is therefore reclaimed whatever
            // the line's discount state is now.
            String query = " SELECT * FROM Cart where " + cartProductIdColumn + " =? AND " + variantIdColumn + "=? AND " + sellingPlanIdColumn + "=? AND (" + hasDiscountAllocationColumn + "=" + has_discount_allocation + " OR " + availQuantityColumn + " = 0" + ")";
            Cursor cursor = database.rawQuery(query, new String[]{productId, variant_id, selling_plan_id});

            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    // Rows differing only in custom attributes keep a line each: the line goes to the
                    // first row not yet given a line in this sync whose attributes hold the line's,
                    // else to the first row; only that row is updated.
                    int row = 0;
                    do {
                        String attributes = cursor.getString(cursor.getColumnIndex(customAttributesColumn));
                        if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(cartLineItemIdColumn)))
                                && AppDataHandler.getInstance(context).toCustomAttributes(new JSONObject(TextUtils.isEmpty(attributes) ? "{}" : attributes)).entrySet().containsAll(lineItem.customAttributes.entrySet())) {
                            row = cursor.getPosition();
                            break;
                        }
                    } while (cursor.moveToNext());
                    cursor.moveToPosition(row);
                    String whereClause = cartIdColumn + " = ?";

                    try {
                        ContentValues editItem = new ContentValues();
                        editItem.put(cartProductIdColumn, productId);
                        editItem.put(variantIdColumn, variant_id);
                        editItem.put(hasDiscountAllocationColumn, has_discount_allocation);
                        // Only the first discount allocation is kept, as text. getCartItems later
                        // parses it into the item's line details.
                        if (lineItem.discountAllocations.size() > 0) {
                            editItem.put(lineDetailJsonColumn, lineItem.discountAllocations.get(0).toString());
                        }
                        // A line quantity of 0 leaves the stored quantity unchanged.
                        if (lineItem.quantity != 0) {
                            editItem.put(quantityColumn, lineItem.quantity);
                        }
                        // Setting the line id marks the row as claimed. Later lines in the same
                        // sync pass over it, and deleteUnavailableCartItems keeps it.
                        editItem.put(cartLineItemIdColumn, lineItem.cartLineItemId);
                        editItem.put(subscriptionStringColumn, lineItem.imageUrl);
                        editItem.put(sellingPlanIdColumn, selling_plan_id);
                        // Resets any 0 left by an earlier sync. updateAvailableQuantity may set
                        // the value again afterwards.
                        editItem.put(availQuantityColumn, "-1");
                        database.update(cartTable, editItem, whereClause, new String[]{cursor.getString(cursor.getColumnIndex(cartIdColumn))});
                    } catch (Exception e) {
                        Log.e("cartUpdateErrorDb", e.getMessage());
                        new ErrorReportTask(this.context, e, AppConfig.clientBasicInfo.getApp_id(), "", this.getClass().getSimpleName()).execute();
                        Log.d("debug", "cart Table not updated to insert list");
                    }
                }
            } else {

                // No row matched the full key. findCartItem then looks for any row with the same
                // product, variant and plan, ignoring the discount flag, and its product snapshot
                // and plan details are copied into a new row. If no such row exists, nothing is
                // inserted.
                ShoppingCartItem cartItem = findCartItem(lineItem);
                if (cartItem != null) {
                    Gson gson = new Gson();
                    try {
                        ContentValues cartListvalue = new ContentValues();
                        cartListvalue.put(cartProductIdColumn, productId);
                        cartListvalue.put(cartJsonColumn, gson.toJson(cartItem.getProduct()));
                        cartListvalue.put(sellingPlanIdColumn, selling_plan_id);
                        cartListvalue.put(hasDiscountAllocationColumn, has_discount_allocation);
                        if (lineItem.discountAllocations != null && lineItem.discountAllocations.size() > 0) {
                            cartListvalue.put(lineDetailJsonColumn, lineItem.discountAllocations.get(0).toString());
                        }
                        cartListvalue.put(planNameColumn, cartItem.getSelling_plan_name());
                        cartListvalue.put(subscriptionStringColumn, cartItem.getSubscriptionString());
                        cartListvalue.put(subscriptionOnlyColumn, cartItem.getSubscriptionOnly());
                        cartListvalue.put(availQuantityColumn, "-1");
                        cartListvalue.put(variantIdColumn, variant_id);
                        cartListvalue.put(variantIndexColumn, cartItem.getVariantIndex());

                        // Example: a line with quantity 0, whose key had rows totalling 3 before
                        // this call, stores 3. If cartMap already held the key, updatedQuantity is
                        // 0 and the new row stores 0.
                        if (lineItem.quantity != 0) {
                            cartListvalue.put(quantityColumn, lineItem.quantity);
                        } else {
                            cartListvalue.put(quantityColumn, updatedQuantity);
                        }
                        cartListvalue.put(isAvailForSaleColumn, cartItem.isAvailableForSale());
                        cartListvalue.put(cartLineItemIdColumn, lineItem.cartLineItemId);
                        try {
                            database.insert(cartTable, null, cartListvalue);
                        } catch (Exception e) {
                            Log.d("error", "not inserted");
                        }
                    } catch (Exception e1) {
                        Log.e("UpdateError", e1.getMessage());
                        return;
                    }
                }

            }
            // The cursor is closed on both branches. An exception anywhere in the method is only
            // logged.
            cursor.close();
        } catch (Exception e) {
            Log.e("UpdateError", e.getMessage());
        }

    }

    /**
     * Records the current cart total for a variant and plan once per map, under the key variant id
     * followed by plan id, and returns it. A key already present returns 0 and is not overwritten.
     * Example: two lines for variant 111 and plan 7, with rows totalling 5. The first call stores
     * 5 under "1117" and returns 5; the second call returns 0.
     */
    public int computeCartQuantity(CheckoutLineItem lineItem, HashMap<String, Integer> cartMap) {
        int cartQuantity = 0;
        try {
            String variant_id = lineItem.variantId.replace("gid://shopify/ProductVariant/", "");
            String selling_plan_id = lineItem.productId.replace("gid://shopify/SellingPlan/", "");
            String productId = lineItem.sku.replace("gid://shopify/Product/", "");

            if (!cartMap.containsKey(variant_id + selling_plan_id)) {
                cartQuantity = sumCartQuantity(productId, variant_id, selling_plan_id);
                cartMap.put(variant_id + selling_plan_id, cartQuantity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cartQuantity;
    }

    /**
     * Sets avail_quantity for the rows of one checkout line by comparing the cart's current total
     * against the total cartMap recorded before the sync.
     */
    public void updateAvailableQuantity(CheckoutLineItem lineItem, HashMap<String, Integer> cartMap) {
        // Get Variant Details
        String variant_id = lineItem.variantId.replace("gid://shopify/ProductVariant/", "");
        String selling_plan_id = lineItem.productId.replace("gid://shopify/SellingPlan/", "");
        String productId = lineItem.sku.replace("gid://shopify/Product/", "");
        // The discount flag limits the update to rows with the same discount state as the line.
        int has_discount_allocation = lineItem.discountAllocations.size() > 0 ? 1 : 0;

        // -1 is written when neither case below applies.
        String availableQuantity = "-1";

        // Total quantity of this variant currently in the cart
        int quantityAvailableForVariant = sumCartQuantity(productId, variant_id, selling_plan_id);

        // Update available quantity as 0 , line_item is not requires shipping
        if (!lineItem.requiresShipping) {
            availableQuantity = "0";
        }
        // Update available quantity as actual quantity
        else if (cartMap != null && quantityAvailableForVariant < cartMap.get(variant_id + selling_plan_id)) {
            // Reached only for lines that need shipping, when the cart now holds less of the
            // variant than cartMap recorded. With 5 recorded and 3 now, avail_quantity becomes the
            // line's quantity; with 5 and 5, it stays -1.
            availableQuantity = String.valueOf(lineItem.quantity);
        }

        ContentValues updateValues = new ContentValues();
        updateValues.put(availQuantityColumn, availableQuantity);
        String whereClause = cartProductIdColumn + " = ? AND " + variantIdColumn + " = ?"
                + " AND " + sellingPlanIdColumn + " = ?" + " AND " + hasDiscountAllocationColumn + " = " + has_discount_allocation;
        // Every row with this product, variant, plan and discount flag is updated, whatever its
        // custom attributes.
        database.update(cartTable, updateValues, whereClause, new String[]{productId, variant_id, selling_plan_id});
    }

    /**
     * Adds quantity to a matching row or inserts a new one; the stock check uses the combined
     * total, e.g. 2 stored plus 3 added against stock 4 is rejected. A variant not found, an
     * unreadable stored quantity or a failed write returns the same rejection.
     */
    public String addCartItemQuantity(ShoppingCartItem cartItem, int quantity) {
        try {
            ProductModel product = cartItem.getProduct();
            int variantIndex = cartItem.getVariantIndex();
            AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
            Utility utility = Utility.getInstance(context);
            // If this lookup gives null, the next use throws, and the outer catch returns the
            // rejection message.
            Variant selectedVariant = utility.getVariantByVariantId(cartItem.getVariant_id(), product.getVariantList());
            String custom_attribute_json = "";
            try {
                if (cartItem.getCustomAttributes() != null && cartItem.getCustomAttributes().size() > 0) {
                    custom_attribute_json = appDataHandler.toJsonObject(cartItem.getCustomAttributes()).toString();
                }
            } catch (Exception e) {

            }
            // The match key adds attribute text and discount flag to product, variant and plan.
            // updateCartQuantity and deleteCartItem use the same key, so all three act on the same
            // rows.
            String savequery = " SELECT * FROM Cart where " + cartProductIdColumn + " =? AND " + variantIdColumn + "=? AND " + sellingPlanIdColumn + "=? AND " + customAttributesColumn + "=? AND " + hasDiscountAllocationColumn + "=" + cartItem.getHas_discount_allocation();
            Cursor cursor = database.rawQuery(savequery, new String[]{String.valueOf(product.getProduct_id()), String.valueOf(selectedVariant.getVariants_Id()), String.valueOf(cartItem.getSelling_plan_id()), custom_attribute_json});
            if (cursor != null && cursor.getCount() > 0) {
                // Runs once because of the break; only the first matching row's quantity is read.
                while (cursor.moveToFirst()) {
                    // Quantity is stored as TEXT, so it is parsed back; a non-numeric value throws
                    // and the add is rejected.
                    int prev_quantity = Integer.parseInt(cursor.getString(cursor.getColumnIndex(quantityColumn)));
                    quantity += prev_quantity;
                    if (selectedVariant.isQuantityCheck() && selectedVariant.getQuantity() < quantity) {
                        cursor.close();
                        return context.getString(R.string.add_items_low);
                    }
                    // Product and variant are written back with their current values. The combined
                    // quantity goes to every row sharing the key.
                    String query = "UPDATE Cart " + " SET " + cartProductIdColumn + "=?," + quantityColumn + "='" + String.valueOf(quantity) + "'," + variantIdColumn + "=? WHERE " + cartProductIdColumn + "=? AND " + variantIdColumn + "=? AND " + sellingPlanIdColumn + "=? AND " + customAttributesColumn + "=? AND " + hasDiscountAllocationColumn + "=" + cartItem.getHas_discount_allocation();
                    try {
                        database.execSQL(query, new Object[]{String.valueOf(product.getProduct_id()), String.valueOf(selectedVariant.getVariants_Id()), String.valueOf(product.getProduct_id()), String.valueOf(selectedVariant.getVariants_Id()), String.valueOf(cartItem.getSelling_plan_id()), custom_attribute_json});
                        cartItem.setQuantity(quantity);
                    } catch (Exception e) {
                        AppLogger.log("debug", "cart Table not updated");
                        cursor.close();
                        return context.getString(R.string.add_items_low);
                    }
                    break;
                }
                cursor.close();
            } else {
                // A new row checks the requested quantity alone against stock; with stock 4, a
                // request for 5 is rejected.
                if (selectedVariant.isQuantityCheck() && selectedVariant.getQuantity() < quantity) {
                    cursor.close();
                    return context.getString(R.string.add_items_low);
                }
                ContentValues cartListvalue = new ContentValues();
                cartListvalue.put(cartProductIdColumn, product.getProduct_id());
                Gson gson = new Gson();
                cartListvalue.put(cartJsonColumn, gson.toJson(product));
                cartListvalue.put(quantityColumn, quantity);
                // avail_quantity is taken from the item instead of the -1 default the sync code
                // writes.
                cartListvalue.put(availQuantityColumn, cartItem.getAvailQuantity());
                cartListvalue.put(variantIndexColumn, variantIndex);
                cartListvalue.put(hasDiscountAllocationColumn, cartItem.getHas_discount_allocation());
                cartListvalue.put(sellingPlanIdColumn, cartItem.getSelling_plan_id());
                cartListvalue.put(planNameColumn, cartItem.getSelling_plan_name());
                cartListvalue.put(subscriptionStringColumn, cartItem.getSubscriptionString());
                cartListvalue.put(subscriptionOnlyColumn, cartItem.getSubscriptionOnly());
                cartListvalue.put(variantIdColumn, selectedVariant.getVariants_Id());
                try {
                    cartListvalue.put(customAttributesColumn, custom_attribute_json);
                    long insertID = database.insertOrThrow(cartTable, null, cartListvalue);
                    // The row id becomes the item's unique line id, matching what getCartItems
                    // sets from the Id column; a failed insert throws and the add is rejected.
                    cartItem.setLine_item_unique_id(String.valueOf(insertID));
                } catch (Exception e) {
                    AppLogger.log("error", "not inserted");
                    cursor.close();
                    return context.getString(R.string.add_items_low);
                }

                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return context.getString(R.string.add_items_low);
        }
        // Reached after an update or insert has succeeded.
        return context.getString(R.string.add_items_success);

    }


    /**
     * Adds up quantity over every row of a product, variant and plan, across attribute sets and
     * discount flags. Rows of 2 and 3 give 5, and no rows give 0. An unparsable quantity ends the
     * loop, returning the sum reached so far.
     */
    public int sumCartQuantity(String productId, String variant_id, String selling_plan_id) {
        String query = "select * from " + " " + cartTable + " where " + " " + cartProductIdColumn
                + " " + " =? AND " + variantIdColumn + " = ? AND " + sellingPlanIdColumn + " = ?";
        Cursor cursor = database
                .rawQuery(query, new String[]{String.valueOf(productId), String.valueOf(variant_id), String.valueOf(selling_plan_id)});
        int sum = 0;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int quantity = Integer.parseInt(cursor.getString(cursor
                                .getColumnIndex(quantityColumn)));
                        sum += quantity;
                    }
                }
            } catch (Exception e) {

            }
        }
        cursor.close();
        return sum;
    }

    /**
     * Builds one ShoppingCartItem per cart row from the stored product JSON and columns. A row
     * whose product JSON or numeric columns fail to parse is skipped. Bad attribute JSON only
     * leaves that item without attributes.
     */
    public ArrayList<ShoppingCartItem> getCartItems() {
        ShopifyJsonParser parser = new ShopifyJsonParser(context);
        ArrayList<ShoppingCartItem> cartProducts = new ArrayList<ShoppingCartItem>();
        AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
        Cursor cursor = database
                .rawQuery("select * from " + cartTable, null);
        Gson gson = new Gson();
        if (cursor != null) {
            while (cursor.moveToNext()) {

                try {
                    ShoppingCartItem shoppingCartItem = new ShoppingCartItem();
                    String json = cursor.getString(cursor.getColumnIndex(cartJsonColumn));
                    JSONObject jsonObject = new JSONObject(json);
                    ProductModel product = parser.parseProduct(jsonObject, "", false);
                    // If parsing returns null, the item has no product but is still added to the
                    // list.
                    if (product != null) {
                        shoppingCartItem.setProduct(product);
                        product.setJsonObject(cursor.getString(cursor.getColumnIndex(cartJsonColumn)));
                    }
                    // Line details are parsed only when the column holds text that is not empty;
                    // upsertCartItem fills it from a discount allocation.
                    if (cursor.getString(cursor.getColumnIndex(lineDetailJsonColumn)) != null && !cursor.getString(cursor.getColumnIndex(lineDetailJsonColumn)).isEmpty()) {
                        JSONObject lineDetailObject = new JSONObject(cursor.getString(cursor.getColumnIndex(lineDetailJsonColumn)));
                        CartLineDetailsModel cartLineDetailsModel = parser.parseCartLineDetails(lineDetailObject);
                        if (cartLineDetailsModel != null) {
                            shoppingCartItem.setCartLineDetailsModel(cartLineDetailsModel);
                        }
                    }


                    // These columns are TEXT. A value that is not numeric throws here, and the
                    // whole row is skipped by the catch below.
                    shoppingCartItem.setQuantity(Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(quantityColumn))));
                    shoppingCartItem.setAvailQuantity(Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(availQuantityColumn))));
                    shoppingCartItem.setVariantIndex(Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(variantIndexColumn))));
                    shoppingCartItem.setSelling_plan_id(cursor.getString(cursor
                            .getColumnIndex(sellingPlanIdColumn)));
                    shoppingCartItem.setSelling_plan_name(cursor.getString(cursor
                            .getColumnIndex(planNameColumn)));
                    shoppingCartItem.setSubscriptionString(cursor.getString(cursor
                            .getColumnIndex(subscriptionStringColumn)));
                    shoppingCartItem.setSubscriptionOnly(cursor.getString(cursor
                            .getColumnIndex(subscriptionOnlyColumn)));
                    shoppingCartItem.setHas_discount_allocation(Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(hasDiscountAllocationColumn))));

                    shoppingCartItem.setCartLineItemId(cursor.getString(cursor
                            .getColumnIndex(cartLineItemIdColumn)));
                    shoppingCartItem.setVariant_id(cursor.getString(cursor
                            .getColumnIndex(variantIdColumn)));
                    boolean isAvailable = cursor.getInt(cursor
                            .getColumnIndex(isAvailForSaleColumn)) == 1 ? true : false;
                    shoppingCartItem.setAvailableForSale(isAvailable);

                    String id = cursor.getString(cursor.getColumnIndex(cartIdColumn));
                    // The row Id becomes the unique line id, as addCartItemQuantity also does
                    // after its insert.
                    shoppingCartItem.setLine_item_unique_id(String.valueOf(Integer.parseInt(id)));
                    try {

                        String attributesJson = cursor.getString(cursor.getColumnIndex(customAttributesColumn));
                        if (!TextUtils.isEmpty(attributesJson)) {
                            jsonObject = new JSONObject(attributesJson);
                            shoppingCartItem.setCustomAttributes(appDataHandler.toCustomAttributes(jsonObject));
                        }
                    } catch (Exception e) {

                    }
                    cartProducts.add(shoppingCartItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        return cartProducts;

    }

    /**
     * Reads only the first row for product, variant and plan, ignoring discount flag and
     * attributes, and returns null when nothing matches. If a field fails to parse, the partly
     * filled item is returned rather than null, so callers may get an item without a product.
     */
    public ShoppingCartItem findCartItem(CheckoutLineItem lineItem) {
        ShopifyJsonParser parser = new ShopifyJsonParser(context);
        AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
        ShoppingCartItem shoppingCartItem = null;

        String variant_id = lineItem.variantId.replace("gid://shopify/ProductVariant/", "");
        String selling_plan_id = lineItem.productId.replace("gid://shopify/SellingPlan/", "");
        String productId = lineItem.sku.replace("gid://shopify/Product/", "");

        String query = " SELECT * FROM Cart where " + cartProductIdColumn + " =? AND " + variantIdColumn + "=? AND " + sellingPlanIdColumn + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{productId, variant_id, selling_plan_id});

        if (cursor != null && cursor.moveToFirst()) {
            try {
                shoppingCartItem = new ShoppingCartItem();
                String json = cursor.getString(cursor.getColumnIndex(cartJsonColumn));
                JSONObject jsonObject = new JSONObject(json);
                ProductModel product = parser.parseProduct(jsonObject, "", false);
                if (product != null) {
                    shoppingCartItem.setProduct(product);
                    product.setJsonObject(cursor.getString(cursor.getColumnIndex(cartJsonColumn)));
                }
                if (cursor.getString(cursor.getColumnIndex(lineDetailJsonColumn)) != null && !cursor.getString(cursor.getColumnIndex(lineDetailJsonColumn)).isEmpty()) {
                    JSONObject lineDetailObject = new JSONObject(cursor.getString(cursor.getColumnIndex(lineDetailJsonColumn)));
                    CartLineDetailsModel cartLineDetailsModel = parser.parseCartLineDetails(lineDetailObject);
                    if (cartLineDetailsModel != null) {
                        shoppingCartItem.setCartLineDetailsModel(cartLineDetailsModel);
                    }
                }


                shoppingCartItem.setQuantity(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(quantityColumn))));
                shoppingCartItem.setAvailQuantity(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(availQuantityColumn))));
                shoppingCartItem.setVariantIndex(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(variantIndexColumn))));
                shoppingCartItem.setSelling_plan_id(cursor.getString(cursor
                        .getColumnIndex(sellingPlanIdColumn)));
                shoppingCartItem.setSelling_plan_name(cursor.getString(cursor
                        .getColumnIndex(planNameColumn)));
                shoppingCartItem.setSubscriptionString(cursor.getString(cursor
                        .getColumnIndex(subscriptionStringColumn)));
                shoppingCartItem.setSubscriptionOnly(cursor.getString(cursor
                        .getColumnIndex(subscriptionOnlyColumn)));
                shoppingCartItem.setHas_discount_allocation(Integer.parseInt(cursor.getString(cursor
                        .getColumnIndex(hasDiscountAllocationColumn))));

                shoppingCartItem.setCartLineItemId(cursor.getString(cursor
                        .getColumnIndex(cartLineItemIdColumn)));
                shoppingCartItem.setVariant_id(cursor.getString(cursor
                        .getColumnIndex(variantIdColumn)));
                boolean isAvailable = cursor.getInt(cursor
                        .getColumnIndex(isAvailForSaleColumn)) == 1 ? true : false;
                shoppingCartItem.setAvailableForSale(isAvailable);

                String id = cursor.getString(cursor.getColumnIndex(cartIdColumn));
                shoppingCartItem.setLine_item_unique_id(String.valueOf(Integer.parseInt(id)));
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
                return shoppingCartItem;
            }
            // Attribute JSON is read separately, so a parse failure here still returns the item,
            // only without attributes.
            try {

                String attributesJson = cursor.getString(cursor.getColumnIndex(customAttributesColumn));
                if (!TextUtils.isEmpty(attributesJson)) {
                    JSONObject jsonObject = new JSONObject(attributesJson);
                    shoppingCartItem.setCustomAttributes(appDataHandler.toCustomAttributes(jsonObject));
                }
            } catch (Exception e) {

            }

        }
        cursor.close();

        return shoppingCartItem;
    }

    public void deleteCartItem(ShoppingCartItem cartItem) {
        try {
            String id = cartItem.getProduct().getProduct_id();
            String variant_id = cartItem.getVariant_id();
            AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
            String custom_attribute_json = "";
            try {
                if (cartItem.getCustomAttributes() != null && cartItem.getCustomAttributes().size() > 0) {
                    custom_attribute_json = appDataHandler.toJsonObject(cartItem.getCustomAttributes()).toString();
                }
            } catch (Exception e) {

            }

            // Deletes every row sharing the five-part key used by addCartItemQuantity. Failures
            // are logged and the method returns normally.
            String query = "delete from " + cartTable + " where " + cartProductIdColumn + "  =? AND " + variantIdColumn + "=? AND " + sellingPlanIdColumn + "=? AND " + customAttributesColumn + "=? AND " + hasDiscountAllocationColumn + " = " + cartItem.getHas_discount_allocation();
            database.execSQL(query, new Object[]{String.valueOf(id), String.valueOf(variant_id), String.valueOf(cartItem.getSelling_plan_id()), custom_attribute_json});
        } catch (Exception e) {
            Log.e("DEleteError", e.getMessage());
        }

    }

    /**
     * Returns true once the delete has run, and false only if it threw.
     */
    public boolean clearCart() {
        try {
            String query = "delete from " + cartTable;
            database.execSQL(query);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public ArrayList<WishListItem> getWishListItems() {
        ShopifyJsonParser parser = new ShopifyJsonParser(context);
        ArrayList<WishListItem> wishItems = new ArrayList<WishListItem>();
        try {
            ArrayList<String> products = getWishListProductJsons();
            // Adding each item at index 0 reverses the cursor's order. Items whose product parses
            // to null are dropped. A JSON error ends the loop, and the items built so far are
            // returned.
            for (String json : products) {
                WishListItem wishListItem = new WishListItem();
                // Every stored item is marked available here; nothing in this method checks the
                // store.
                wishListItem.setIsAvailable_onStore(true);
                JSONObject jsonObject = new JSONObject(json);
                ProductModel product = parser.parseProduct(jsonObject, context.getString(R.string.wishlist_list_product), false);
                if (product != null) {
                    wishListItem.setProduct(product);
                    wishItems.add(0, wishListItem);
                }


            }
        } catch (Exception e) {

        }
        return wishItems;
    }

    public long insertAddress(AddressModel address) {

        // Stays -1 for a null address or a failed insert; otherwise it is the new row's Id.
        long row_id = -1;
        if (address != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("USER_ID", address.getUser_id());
                values.put("FIRST_NAME", address.getFirst_name());
                values.put("LAST_NAME", address.getLast_name());
                values.put("ADDRESS_1", address.getAddress1());
                values.put("ADDRESS_2", address.getAddress2());
                values.put("CITY", address.getCity());
                values.put("STATE", address.getState());
                values.put("ZIPCODE", address.getPincode());
                values.put("PHONE", address.getMobile());
                values.put("COUNTRY", address.getCountry());
                values.put("COMPANY", address.getCompany());
                // Written as text "1" or "0". The column's INTEGER affinity stores these as
                // integers, so getAddresses reads them with getInt just like the ints
                // updateAddress writes.
                if (address.isDefault()) {
                    values.put("IS_DEFAULT", "1");
                } else {
                    values.put("IS_DEFAULT", "0");
                }
                row_id = database.insert("Address", null, values);
            } catch (Exception e) {
                new ErrorReportTask(this.context, e, AppConfig.clientBasicInfo.getApp_id(), "", this.getClass().getSimpleName()).execute();

            }
        }
        return row_id;
    }

    public boolean deleteAddress(String id, String email) {
        // The second argument is compared with USER_ID. Both it and the row Id must match, and the
        // result is true when at least one row was removed.
        return database.delete("Address", "USER_ID = ? AND Id=?", new String[]{String.valueOf(email), id}) > 0;
    }

    public boolean updateAddress(AddressModel address) {
        ContentValues values = new ContentValues();
        values.put("FIRST_NAME", address.getFirst_name());
        values.put("LAST_NAME", address.getLast_name());
        values.put("ADDRESS_1", address.getAddress1());
        values.put("ADDRESS_2", address.getAddress2());
        values.put("CITY", address.getCity());
        values.put("STATE", address.getState());
        values.put("ZIPCODE", address.getPincode());
        values.put("PHONE", address.getMobile());
        values.put("COUNTRY", address.getCountry());
        values.put("COMPANY", address.getCompany());
        if (address.isDefault()) {
            values.put("IS_DEFAULT", 1);
        } else {
            values.put("IS_DEFAULT", 0);
        }
        // User id and Id identify the row and are not among the written values. Returns true when
        // a row was updated.
        return database.update("Address", values, "USER_ID = ? AND Id=?", new String[]{String.valueOf(address.getUser_id()), address.getId()}) > 0;

    }


    public ArrayList<AddressModel> getAddresses(long id, String email) {
        ArrayList<AddressModel> list = new ArrayList<AddressModel>();
        String query = "SELECT * FROM Address WHERE USER_ID = ? ";
        // An id of -1 returns all of the user's addresses; any other value appends the Id
        // condition, narrowing the result to at most one row.
        if (id != -1) {
            query += " AND Id=" + id + ";";
        }
        Cursor cursor = database
                .rawQuery(query, new String[]{String.valueOf(email)});
        if (cursor.moveToFirst()) {
            do {
                AddressModel address = new AddressModel();
                address.setId(cursor.getString(cursor.getColumnIndex("Id")));
                address.setFirst_name(cursor.getString(cursor.getColumnIndex("FIRST_NAME")));
                address.setLast_name(cursor.getString(cursor.getColumnIndex("LAST_NAME")));
                address.setAddress1(cursor.getString(cursor.getColumnIndex("ADDRESS_1")));
                address.setAddress2(cursor.getString(cursor.getColumnIndex("ADDRESS_2")));
                address.setCity(cursor.getString(cursor.getColumnIndex("CITY")));
                address.setState(cursor.getString(cursor.getColumnIndex("STATE")));
                address.setPincode(cursor.getString(cursor.getColumnIndex("ZIPCODE")));
                address.setMobile(cursor.getString(cursor.getColumnIndex("PHONE")));
                address.setCountry(cursor.getString(cursor.getColumnIndex("COUNTRY")));
                address.setUser_id(cursor.getString(cursor.getColumnIndex("USER_ID")));
                address.setCompany(cursor.getString(cursor.getColumnIndex("COMPANY")));
                // USER_ID holds the value passed in as email, so it fills both the user id and the
                // email of the model.
                address.setEmail(cursor.getString(cursor.getColumnIndex("USER_ID")));
                boolean isDefault = cursor.getInt(cursor.getColumnIndex("IS_DEFAULT")) == 1 ? true : false;
                if (isDefault) {
                    address.setIsDefault(true);
                } else {
                    address.setIsDefault(false);
                }
                list.add(address);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void saveKeyValue(String key, String value) {
        try {
            // Commas are removed from the key. getKeyValue removes them the same way, so "a,b" and
            // "ab" refer to the same entry.
            key = key.replace(",", "");

            String savequery = " SELECT * FROM " + keyValueTable + " where " + keyColumn + " =?";
            Cursor cursor = database.rawQuery(savequery, new String[]{key});
            if (cursor != null && cursor.getCount() > 0) {
                // The break makes this run once. The update sets the value on every row with the
                // key.
                while (cursor.moveToFirst()) {
                    ContentValues editList = new ContentValues();
                    editList.put(valueColumn, value);

                    try {
                        database.update(keyValueTable, editList, keyColumn + "=?", new String[]{key});
                    } catch (Exception e) {
                        new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(), "", this.getClass().getSimpleName()).execute();
                        AppLogger.log("debug", keyValueTable + " Table not updated");
                    }
                    break;
                }
            } else {
                // First save of this key: a new row is inserted. Failure is only logged.
                ContentValues listvalue = new ContentValues();
                listvalue.put(keyColumn, key);
                listvalue.put(valueColumn, value);
                try {
                    database.insert(keyValueTable, null, listvalue);
                } catch (Exception e) {
                    AppLogger.log("error", "not inserted");
                }

                cursor.close();
            }
            cursor.close();

        } catch (Exception e) {

        }
    }

    public String getKeyValue(String key) {
        String value = "";
        try {
            String query = "select * from  " + keyValueTable + " where  " + keyColumn + " = ?;";
            Cursor cursor = database.rawQuery(query, new String[]{key.replace(",", "")});
            if (cursor != null) {

                // If several rows share the key, the last one read wins. The result stays empty
                // text when no row matches or the query fails.
                while (cursor.moveToNext()) {
                    value = cursor.getString(cursor
                            .getColumnIndex(valueColumn));
                }

                cursor.close();
            }
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Deletes every key-value row. Returns true once the delete has run and false if it threw.
     */
    public boolean clearKeyValues() {
        try {
            String query = "delete from " + keyValueTable;
            database.execSQL(query);
            return true;
        } catch (Exception e) {
        }
        return false;
    }
}
