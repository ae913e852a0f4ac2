/*
 * Syncs the local list of cart items with a remote cart and reports the outcome to the caller as
 * an Android Message. syncCart picks one of two paths. When apiConfig is null, it uses the cart
 * API: it creates a cart through CartCreateQuery, or inserts or updates lines through CartManager,
 * and then prepareCartItems or updateCart matches the returned checkout lines back to the local
 * items. When apiConfig is set, it posts product and variant ids to the configured url, and
 * buildLineItems matches the returned products to the items. Every path ends in sendCartResult or
 * sendErrorResult, and the shared available flag decides which error text the reply carries.
 */
package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import ecommerce.plobalapps.shopify.R2;
import ecommerce.plobalapps.shopify.cart2.query.CartCreateQuery;
import ecommerce.plobalapps.shopify.search.CartSyncRequest;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import ecommerce.plobalapps.shopify.common.IDutility;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.AppLogger;
import privaza.android.baselib.utils.ErrorReportTask;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.network.NetworkUtils;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;

public class CartSyncHandler {
    /**
     * Used as the what code of every reply Message, so the receiving handler can tell these
     * replies from others.
     */
    private int messageWhat;
    private Messenger replyMessenger = null;
    private Context context = null;
    /**
     * A null value selects the cart API path. Otherwise the object must hold a "url" string, which
     * may contain the "{shop_url}" placeholder.
     */
    private JSONObject apiConfig;
    private ArrayList<ShoppingCartItem> cartItems;
    private SDKUtility sdkUtility;
    /**
     * Never null after the constructor. It is compared, ignoring case, with the source_create_cart
     * string to choose between creating a cart and updating one, and to pick the error text.
     */
    private String source;
    /**
     * Starts true. It is cleared when cart creation fails or when a returned line does not require
     * shipping. Only sendErrorResult reads it, and only for the create-cart source with code
     * -1000. Nothing in this class sets it back to true.
     */
    boolean available = true;

    public CartSyncHandler(int messageWhat,
                           Messenger replyMessenger,
                           Context context,
                           ArrayList<ShoppingCartItem> cartItems, JSONObject apiConfig, String source) {
        this.messageWhat = messageWhat;
        this.replyMessenger = replyMessenger;
        this.context = context;
        this.cartItems = cartItems;
        this.apiConfig = apiConfig;
        sdkUtility = SDKUtility.getInstance(context);
        this.source = source;
        // A null or empty source becomes "", so the later equalsIgnoreCase calls on it cannot
        // throw a NullPointerException.
        if (TextUtils.isEmpty(source))
            this.source = "";
    }

    /**
     * Returns at once on every path except the missing-credentials case. The outcome reaches
     * replyMessenger later, from Rx or CartManager callbacks, which for the network calls here are
     * observed on the main thread.
     */
    public void syncCart() {
        Utility utility = Utility.getInstance(context);
        // Without both an SDK api key and an app id, no request is made. Success is reported with
        // a null list, so SDKUtility.CartLineItemList keeps whatever it held before.
        if (TextUtils.isEmpty(utility.get_Sdk_api_key()) ||
                TextUtils.isEmpty(utility.get_Sdk_App_ID())) {
            sendCartResult(null, "");
        } else {
            if (apiConfig == null) {
                ArrayList<ShoppingCartItem> addedItems = new ArrayList<>();
                Set<String> uniqueVariantIds = new HashSet<>();
                String ids;
                HashMap<String, String> customAttributes;
                boolean isExcluded = false;
                // Puts each item's variant id, plus the variant ids of its linked products, into a
                // set, so a variant that occurs twice counts once.
                for (int j = 0; j < cartItems.size(); j++) {
                    isExcluded = false;
                    ShoppingCartItem itemcarted = cartItems.get(j);
                    ProductModel productModel = itemcarted.getProduct();
                    uniqueVariantIds.add(itemcarted.getVariant_id());
                    customAttributes = new LinkedHashMap<>();
                    addedItems.add(itemcarted);
                    isExcluded = false;
                    HashMap<String, String> mapItems = itemcarted.getCustomAttributes();
                    String exclude;
                    // The exclude value is one attribute name, matched without regard to case.
                    // When it is null or empty, or the item has no attribute map, the item's own
                    // attribute map is used unchanged, and that map may be null.
                    if (mapItems != null && productModel.getExcludeProperties() != null) {
                        exclude = productModel.getExcludeProperties();
                        if (!TextUtils.isEmpty(exclude)) {
                            for (Map.Entry<String, String> entry : mapItems.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if (!exclude.equalsIgnoreCase(key)) {
                                    customAttributes.put(key, value);
                                }
                            }
                            isExcluded = true;
                        }
                    }
                    // isExcluded is true only when a filtered copy was built. Otherwise the item's
                    // own map, which may be null, is used.
                    if (!isExcluded)
                        customAttributes = mapItems;
                    if (customAttributes != null) {
                        // The pa_linked_products value is a JSON array of objects. A parse error,
                        // or an object without "variant_id", ends the scan of this item's array
                        // quietly, and the outer loop goes on to the next item.
                        if (customAttributes.containsKey("pa_linked_products")) {
                            try {
                                String str = customAttributes.get("pa_linked_products");
                                JSONArray jsonArray = new JSONArray(str);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String variant_id = jsonObject.getString("variant_id");
                                    if (!TextUtils.isEmpty(variant_id))
                                        uniqueVariantIds.add(variant_id);
                                }
                            } catch (Exception e) {

                            }

                        }
                    }
                }
                // The ids come from a HashSet, so their order in the comma-separated string is not
                // fixed.
                ids = TextUtils.join(",", uniqueVariantIds);
                // The create-cart source builds a new cart from the full list. Every other source
                // syncs against the existing cart returned by sdkUtility.getCart().
                if (source.equalsIgnoreCase(context.getString(R2.Keys.source_create_cart))) {
                    createCart(cartItems);
                } else {
                    ArrayList<ShoppingCartItem> listFinal = new ArrayList();
                    // When the counts differ, local items with no matching remote line are
                    // inserted. When they agree, all lines are updated. Example: 3 local items
                    // against 2 remote lines that match two of them means only the third item goes
                    // to insertCartLines.
                    if (cartItems.size() != sdkUtility.getCart().lineItems.size()) {
                        for (int i = 0; i < cartItems.size(); i++) {
                            ShoppingCartItem itemcarted = cartItems.get(i);
                            boolean haveMatch = false;
                            for (int j = 0; j < sdkUtility.getCart().lineItems.size(); j++) {
                                // The gid prefixes are stripped so the remote ids can be compared
                                // with the plain ids stored on local items. The selling plan id is
                                // read from the line's productId field.
                                String cartVariant = sdkUtility.getCart().lineItems.get(j).variantId.replace("gid://shopify/ProductVariant/", "");
                                String sellingPlanId = sdkUtility.getCart().lineItems.get(j).productId.replace("gid://shopify/SellingPlan/", "");
                                // A match needs both the variant id and the selling plan id to be
                                // equal. getSelling_plan_id() is the receiver of equals here, so
                                // it must not be null.
                                if (itemcarted.getVariant_id().equals(cartVariant) &&
                                        itemcarted.getSelling_plan_id().equals(sellingPlanId)) {
                                    haveMatch = true;
                                    break;
                                }
                            }
                            if (!haveMatch) listFinal.add(itemcarted);
                        }

                        // Both the insert callback and the update callback hand the full cartItems
                        // list to updateCart. Every local item, not only the inserted ones, must
                        // then be found among the returned lines.
                        if (listFinal.size() > 0) {
                            new CartManager(context).insertCartLines(listFinal,
                                    new TaskCallback() {
                                        @Override
                                        public void onTaskCompleted(Object result) {
                                            Checkout checkout = (Checkout) result;
                                            // checkout.note is passed as updateCart's checkoutUrl
                                            // argument and ends up under "CheckoutUrl" in the
                                            // success bundle.
                                            updateCart(cartItems, checkout.lineItems, checkout.note);
                                        }

                                        @Override
                                        public void onTaskFailed(Object result) {
                                            // Any CartManager failure is reported as -1000, so the
                                            // update-failed or create wording applies rather than
                                            // the generic one.
                                            sendErrorResult(-1000);
                                        }
                                    });
                        } else {
                            // The counts differ, yet every local item already has a line, for
                            // example when the remote cart holds extra lines, so existing lines
                            // are updated instead of inserted.
                            new CartManager(context).updateCartLines(cartItems,
                                    true,
                                    new TaskCallback() {
                                        @Override
                                        public void onTaskCompleted(Object result) {
                                            Checkout checkout = (Checkout) result;
                                            updateCart(cartItems, checkout.lineItems, checkout.note);
                                        }

                                        @Override
                                        public void onTaskFailed(Object result) {
                                            sendErrorResult(-1000);
                                        }
                                    });
                        }

                    } else {
                        // Equal counts are taken to mean the cart already holds these items, so
                        // only an update is sent. Item identity is not checked on this branch.
                        new CartManager(context).updateCartLines(cartItems,
                                true,
                                new TaskCallback() {
                                    @Override
                                    public void onTaskCompleted(Object result) {
                                        Checkout checkout = (Checkout) result;
                                        updateCart(cartItems, checkout.lineItems, checkout.note);
                                    }

                                    @Override
                                    public void onTaskFailed(Object result) {
                                        sendErrorResult(-1000);
                                    }
                                });

                    }


                }

            } else {
                try {
                    ArrayList<ShoppingCartItem> itemList = new ArrayList<>();
                    boolean isExcluded = false;
                    JSONArray jsonArray = new JSONArray();
                    // Builds the json_data array. For each item, its linked product objects come
                    // first and are copied as they are, then the item's own {product_id,
                    // variant_id}. Example: item P1/V1 linked to {product_id:P2, variant_id:V2}
                    // gives [{P2,V2},{P1,V1}].
                    for (int j = 0; j < cartItems.size(); j++) {
                        JSONObject object = new JSONObject();
                        ShoppingCartItem itemcarted = cartItems.get(j);
                        object.put("product_id", itemcarted.getProduct().getProduct_id());
                        object.put("variant_id", itemcarted.getVariant_id());
                        itemList.add(itemcarted);
                        ProductModel productModel = itemcarted.getProduct();
                        HashMap<String, String> customAttributes = new LinkedHashMap<>();
                        isExcluded = false;
                        HashMap<String, String> mapItems = itemcarted.getCustomAttributes();
                        String exclude;
                        if (mapItems != null && productModel.getExcludeProperties() != null) {
                            exclude = productModel.getExcludeProperties();
                            if (!TextUtils.isEmpty(exclude)) {
                                for (Map.Entry<String, String> entry : mapItems.entrySet()) {
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    if (!exclude.equalsIgnoreCase(key)) {
                                        customAttributes.put(key, value);
                                    }
                                }
                                isExcluded = true;
                            }
                        }
                        if (!isExcluded)
                            customAttributes = mapItems;
                        if (customAttributes != null) {
                            if (customAttributes.containsKey("pa_linked_products")) {
                                try {
                                    String str = customAttributes.get("pa_linked_products");
                                    JSONArray jsonArray_linked = new JSONArray(str);
                                    for (int i = 0; i < jsonArray_linked.length(); i++) {
                                        JSONObject object1 = jsonArray_linked.getJSONObject(i);
                                        // A linked entry without "product_id" throws, which skips
                                        // the rest of that item's linked list. The item's own
                                        // object is still added below, because this catch sits
                                        // inside the loop.
                                        String product_id = object1.getString("product_id");
                                        if (!TextUtils.isEmpty(product_id))
                                            jsonArray.put(object1);
                                    }
                                } catch (Exception e) {

                                }

                            }
                        }

                        jsonArray.put(object);
                    }

                    JSONObject postObject = new JSONObject();
                    postObject.put("json_data", jsonArray);
                    // The "{shop_url}" placeholder in the configured url is replaced with the
                    // shop's domain from AppConfig.clientBasicInfo.
                    String urlTemp = apiConfig.getString("url");
                    String url = urlTemp.replace("{shop_url}", AppConfig.clientBasicInfo.getMyshopify_domain());


                    CartSyncRequest requestPost = new CartSyncRequest(context, url, postObject);
                    // subscribeOn runs the request on the io scheduler, and observeOn delivers
                    // onNext and onError on the main thread, where the reply Message is sent.
                    requestPost.request()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new DisposableObserver() {
                                @Override
                                public void onNext(Object o) {
                                    // The emitted value is cast to an ArrayList of ProductModel.
                                    // An exception thrown in buildLineItems is only printed,
                                    // because that method already sends its own error reply.
                                    onProductsReceived((ArrayList) o);
                                }

                                public void onProductsReceived(ArrayList<ProductModel> products) {
                                    try {
                                        buildLineItems(itemList, products);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    try {
                                        // A failed request is reported with -4000, which maps to
                                        // the no-internet or generic text, never the cart-specific
                                        // ones.
                                        sendErrorResult(-4000);
                                    } catch (Exception ee) {

                                    }
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Sends every item to CartCreateQuery on a new thread using the no-cache GraphQL client, and
     * handles the single emitted Checkout on the main thread.
     */
    private void createCart(List<ShoppingCartItem> shoppingCartItems) {
        CartCreateQuery cartCreateQuery = new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient());
        cartCreateQuery.createCart(shoppingCartItems, "",
                null, null).toObservable()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    public void onCartCreated(Checkout checkout) {
                        AppLogger.log("ShopifyCart", "CreateSuccess");
                        // The created cart holds more lines than were sent, e.g. linked products
                        if (checkout.lineItems.size() > shoppingCartItems.size()) {
                            // prepareCartItems validates all returned lines as a whole, because
                            // extra lines cannot be paired one-to-one with the items that were
                            // sent.
                            prepareCartItems(checkout.lineItems, checkout.note, shoppingCartItems);
                        } else {
                            // The cartItems field is used here. When called from syncCart it is
                            // the same list as shoppingCartItems.
                            updateCart(cartItems, checkout.lineItems, checkout.note);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        onCartCreated((Checkout) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        AppLogger.log("ShopifyCartCreateErr", e.getMessage());
                        try {
                            // Clearing available before the error reply makes a create-cart
                            // failure with a network connection show the item-unavailable text
                            // instead of the create-failed text.
                            available = false;
                            sendErrorResult(-1000);
                        } catch (Exception ee) {
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Turns the items into order lines using the product data returned by the sync request. For
     * each item, in order, it emits its linked products' lines first, then its own line. It stops
     * at the first item whose product and variant cannot be matched.
     */
    private void buildLineItems(ArrayList<ShoppingCartItem> itemList, ArrayList<ProductModel> products) {

        List<OrderLineItem> lineItems = new ArrayList<>();
        boolean isFound = true;

        try {
            for (int i = 0; i < itemList.size(); i++) {
                ShoppingCartItem itemToCart = itemList.get(i);
                LinkedHashMap<String, String> property = new LinkedHashMap<>();
                ProductModel product = itemToCart.getProduct();

                boolean isExcluded = false;
                HashMap<String, String> customAttributes = new LinkedHashMap<>();
                HashMap<String, String> mapItems = itemToCart.getCustomAttributes();
                String exclude;
                // Same attribute exclusion as in syncCart: one attribute name, matched without
                // regard to case, is dropped from a copy of the item's map.
                if (mapItems != null && product.getExcludeProperties() != null) {
                    exclude = product.getExcludeProperties();
                    if (!TextUtils.isEmpty(exclude)) {
                        for (Map.Entry<String, String> entry : mapItems.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (!exclude.equalsIgnoreCase(key)) {
                                customAttributes.put(key, value);
                            }
                        }
                        isExcluded = true;
                    }
                }
                if (!isExcluded)
                    customAttributes = mapItems;

                if (customAttributes != null) {
                    if (customAttributes.size() > 0) {
                        if (customAttributes.containsKey("pa_linked_products")) {
                            String str = customAttributes.get("pa_linked_products");
                            JSONArray jsonArray_linked = new JSONArray(str);
                            for (int x = 0; x < jsonArray_linked.length(); x++) {
                                JSONObject jsonObject1 = jsonArray_linked.getJSONObject(x);
                                // getString throws when "product_id" or "variant_id" is missing.
                                // That exception reaches the outer catch and ends the whole build
                                // with -4000.
                                String linkedProductId = jsonObject1.getString("product_id");

                                String linkedVariantId = jsonObject1.getString("variant_id");

                                for (int j = 0; j < products.size(); j++) {
                                    ProductModel temp_prod = products.get(j);
                                    if (temp_prod.getProduct_id().equals(linkedProductId)) {
                                        // A linked line takes the owning item's quantity and
                                        // carries no properties. Example: an owner with quantity 2
                                        // gives each of its linked lines quantity 2.
                                        int quantity = itemToCart.getQuantity();
                                        for (int k = 0; k < temp_prod.getVariantList().size(); k++) {
                                            Variant temp_variant = temp_prod.getVariantList().get(k);
                                            if (linkedVariantId.equals(temp_variant.getVariants_Id())) {
                                                // A variant whose isQuantityCheck() is true yields
                                                // no line, and the search moves on to the next
                                                // variant.
                                                if (!temp_variant.isQuantityCheck()) {
                                                    String linked_lineItemVariantId = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", linkedVariantId).trim();
                                                    OrderLineItem orderLineItem_linked = new OrderLineItem(linked_lineItemVariantId,
                                                            temp_prod.getProduct_id(),
                                                            temp_prod.getTitle(),
                                                            temp_variant.getTitle(),
                                                            quantity,
                                                            null,
                                                            new BigDecimal(temp_variant.getPrice()),
                                                            null, null);
                                                    lineItems.add(orderLineItem_linked);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Copies every remaining attribute into the line's properties except
                        // pa_linked_products and hide_from_display, so those two keys never reach
                        // the order line.
                        Set set1 = customAttributes.keySet();
                        for (Iterator iterator_property = set1.iterator(); iterator_property.hasNext(); ) {
                            String key = (String) iterator_property.next();
                            String value = customAttributes.get(key);
                            if (key.equals("pa_linked_products") || key.equals("hide_from_display"))
                                continue;

                            property.put(key, value);
                        }

                    }
                }


                // isFound is reset for each item. productIndex is set only when a line is actually
                // emitted, so an item whose product matches but whose only matching variant is
                // quantity-checked still ends the build.
                isFound = false;
                String variantIdToCart, sellingplanId;
                int productIndex = -1;
                for (int j = 0; j < products.size(); j++) {

                    ProductModel temp_prod = products.get(j);

                    if (temp_prod.getProduct_id().equals(product.getProduct_id())) {
                        variantIdToCart = itemToCart.getVariant_id();

                        int quantity = itemToCart.getQuantity();
                        for (int k = 0; k < temp_prod.getVariantList().size(); k++) {
                            Variant temp_variant = temp_prod.getVariantList().get(k);


                            if (variantIdToCart.equals(temp_variant.getVariants_Id())) {
                                if (!temp_variant.isQuantityCheck()) {
                                    String lineItemVariantId = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", variantIdToCart).trim();
                                    isFound = true;
                                    //item shopify rellated product updation
                                    itemToCart.setProduct(temp_prod);

                                    OrderLineItem orderLineItem = new OrderLineItem(lineItemVariantId,
                                            temp_prod.getProduct_id(),
                                            temp_prod.getTitle(),
                                            temp_variant.getTitle(),
                                            quantity,
                                            null,
                                            new BigDecimal(temp_variant.getPrice()),
                                            null, property);

                                    lineItems.add(orderLineItem);
                                    productIndex = j;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The first unmatched item ends the loop, and the items after it are not
                // processed.
                if (productIndex == -1) {
                    isFound = false;
                    break;
                }
            }
            // An empty item list leaves lineItems empty and is reported as -1000, even though
            // isFound keeps its initial true.
            if (isFound && lineItems.size() > 0)
                sendCartResult(lineItems, "");
            else
                sendErrorResult(-1000);
        } catch (Exception e) {
            // JSON parse errors, null fields and unparsable prices all end up here and are
            // reported as -4000.
            sendErrorResult(-4000);
        }

    }

    /**
     * Matches each local item to one returned checkout line by product id, variant id, selling
     * plan id and discount presence. It builds order lines from the server's quantity and price,
     * and fails when any item has no match, has too little quantity, or has a line that does not
     * require shipping.
     */
    private void updateCart(ArrayList<ShoppingCartItem> cartItems,
                            List<CheckoutLineItem> lineItems, String checkoutUrl) {
        try {
            boolean isFound = true;
            List<OrderLineItem> orderLineItems = new ArrayList<>();
            for (int i = 0; i < cartItems.size(); i++) {
                ShoppingCartItem itemcarted = cartItems.get(i);
                LinkedHashMap<String, String> property = new LinkedHashMap<>();
                ProductModel productModel = itemcarted.getProduct();

                boolean isExcluded = false;
                HashMap<String, String> customAttributes = new LinkedHashMap<>();
                HashMap<String, String> mapItems = itemcarted.getCustomAttributes();
                String exclude;
                if (mapItems != null && productModel.getExcludeProperties() != null) {
                    exclude = productModel.getExcludeProperties();
                    if (!TextUtils.isEmpty(exclude)) {
                        for (Map.Entry<String, String> entry : mapItems.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (!exclude.equalsIgnoreCase(key)) {
                                customAttributes.put(key, value);
                            }
                        }
                        isExcluded = true;
                    }
                }
                if (!isExcluded)
                    customAttributes = mapItems;
                if (customAttributes != null) {
                    if (customAttributes.size() > 0) {
                        // A linked line is taken from the returned checkout lines that carry the
                        // linked product and variant and share the owner's selling plan. It keeps
                        // the server's own quantity.
                        if (customAttributes.containsKey("pa_linked_products")) {
                            String str = customAttributes.get("pa_linked_products");
                            JSONArray jsonArray = new JSONArray(str);
                            for (int x = 0; x < jsonArray.length(); x++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(x);
                                String linkedProductId = jsonObject.getString("product_id");
                                String linkedVariantId = jsonObject.getString("variant_id");
                                for (int j = 0; j < lineItems.size(); j++) {
                                    CheckoutLineItem lineItem = lineItems.get(j);
                                    // The product id is read from the line's sku field with the
                                    // product gid prefix removed. The variant id and the selling
                                    // plan id are stripped the same way from their own fields.
                                    String productId = lineItem.sku.replace("gid://shopify/Product/", "");
                                    String vid = lineItem.variantId.replace("gid://shopify/ProductVariant/", "");
                                    String sellingId = lineItem.productId.replace("gid://shopify/SellingPlan/", "");
                                    if (productId.equals(linkedProductId)) {

                                        int quantity = itemcarted.getQuantity();

                                        if (linkedVariantId.equals(vid) && sellingId.equals(itemcarted.getSelling_plan_id())) {
                                            String lineItemVariantId = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", vid).trim();
                                            OrderLineItem orderLineItem = new OrderLineItem(lineItemVariantId,
                                                    lineItem.sku,
                                                    lineItem.title,
                                                    lineItem.vendor,
                                                    lineItem.quantity,
                                                    null,
                                                    lineItem.price,
                                                    null, null);
                                            orderLineItems.add(orderLineItem);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        Set set = customAttributes.keySet();
                        for (Iterator iterator_property = set.iterator(); iterator_property.hasNext(); ) {
                            String key = (String) iterator_property.next();
                            String value = customAttributes.get(key);
                            if (key.equals("pa_linked_products") || key.equals("hide_from_display"))
                                continue;

                            property.put(key, value);
                        }

                    }
                }
                int foundIndex = -1;
                for (int j = 0; j < lineItems.size(); j++) {
                    CheckoutLineItem lineItem = lineItems.get(j);
                    String productId = lineItem.sku.replace("gid://shopify/Product/", "");
                    String vid = lineItem.variantId.replace("gid://shopify/ProductVariant/", "");
                    String sellingId = lineItem.productId.replace("gid://shopify/SellingPlan/", "");


                    if (productId.equals(productModel.getProduct_id())) {
                        String variant_int_id = itemcarted.getVariant_id();
                        int quantity = itemcarted.getQuantity();

                        // The item's flag must agree with the line. A flag of 1 needs at least one
                        // discount allocation, and any other value needs none. Example: flag 0
                        // against a line with one allocation gives false == true, which fails, so
                        // the next line is tried.
                        boolean b_have_discount_allocation = (lineItem.discountAllocations.size() > 0);
                        if (variant_int_id.equals(vid) && sellingId.equals(itemcarted.getSelling_plan_id())) {
                            if ((itemcarted.getHas_discount_allocation() == 1) == b_have_discount_allocation) {
                                // A line that does not require shipping marks the cart unavailable
                                // and the result as failed. The line is still added and the loop
                                // continues, but the final reply is -1000.
                                if(!lineItem.requiresShipping){
                                    available = false;
                                    isFound = false;
                                }else{
                                    //check for quantity
                                    if(itemcarted.getQuantity()>lineItem.quantity){
                                        isFound = false;
                                    }
                                }
                                String lineItemVariantId = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", variant_int_id).trim();

                                OrderLineItem orderLineItem = new OrderLineItem(lineItemVariantId,
                                        lineItem.sku,
                                        lineItem.title,
                                        lineItem.vendor,
                                        lineItem.quantity,
                                        null,
                                        lineItem.price,
                                        null, property);
                                orderLineItems.add(orderLineItem);
                                foundIndex = j;
                                break;
                            }
                        }
                    }
                }
                // No returned line matched this item, so the loop stops and the reply is -1000.
                if (foundIndex == -1) {
                    isFound = false;
                    break;
                }
            }
            // checkoutUrl here is the checkout note that both callers pass in.
            if (isFound && orderLineItems.size() > 0)
                sendCartResult(orderLineItems, checkoutUrl);
            else
                sendErrorResult(-1000);
        } catch (Exception e) {
            sendErrorResult(-4000);
        }

    }

    /**
     * Runs when the created cart has more lines than were sent. It does not pair lines with items.
     * It checks that every line requires shipping and that enough quantity came back, then
     * attaches one shared property map to the lines.
     */
    private void prepareCartItems(List<CheckoutLineItem> lineItems, String checkoutUrl, List<ShoppingCartItem> shoppingCartItems) {
        List<OrderLineItem> orderLineItems = new ArrayList<>();
        boolean isAvailable = true;
        int stockQuantity = 0;
        LinkedHashMap<String, String> property = null;
        boolean hasProperty = false;
        // property and stockQuantity are reassigned in each pass, so after the loop they hold the
        // last item's values. hasProperty stays true once any item has produced a property.
        for (int i1 = 0; i1 < shoppingCartItems.size(); i1++) {
            ShoppingCartItem itemcarted = shoppingCartItems.get(i1);
            stockQuantity = itemcarted.getQuantity();
            property = new LinkedHashMap<>();
            ProductModel productModel = itemcarted.getProduct();

            boolean isExcluded = false;
            HashMap<String, String> customAttributes = new LinkedHashMap<>();
            HashMap<String, String> mapItems = itemcarted.getCustomAttributes();
            String exclude;
            if (mapItems != null && productModel.getExcludeProperties() != null) {
                exclude = productModel.getExcludeProperties();
                if (!TextUtils.isEmpty(exclude)) {
                    for (Map.Entry<String, String> entry : mapItems.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (!exclude.equalsIgnoreCase(key)) {
                            customAttributes.put(key, value);
                        }
                    }
                    isExcluded = true;
                }
            }
            if (!isExcluded)
                customAttributes = mapItems;
            if (customAttributes != null) {
                Set set = customAttributes.keySet();
                for (Iterator iterator_property = set.iterator(); iterator_property.hasNext(); ) {
                    String key = (String) iterator_property.next();
                    String value = customAttributes.get(key);
                    if (key.equals("pa_linked_products") || key.equals("hide_from_display"))
                        continue;

                    property.put(key, value);
                }
                if (property.size() > 0)
                    hasProperty = true;
            }

        }

        // Sums quantities over every returned line. The first line that does not require shipping
        // clears available, sends -1000 and skips the rest.
        int totalOrderCartQTy = 0;
        for (int i = 0; i < lineItems.size(); i++) {
            CheckoutLineItem lineItem = lineItems.get(i);
            totalOrderCartQTy += lineItem.quantity;
            if (!lineItem.requiresShipping) {
                available = false;
                sendErrorResult(-1000);
                isAvailable = false;
                break;
            }
        }
        if (isAvailable) {
            // Compares the summed line quantity with the last item's quantity. Example: lines of 1
            // and 2 give 3, and a last item of 4 gives 3 < 4, so the reply is -1000.
            if (totalOrderCartQTy < stockQuantity) {
                sendErrorResult(-1000);
            } else {

                for (int k = 0; k < lineItems.size(); k++) {
                    CheckoutLineItem lineItem = lineItems.get(k);
                    OrderLineItem orderLineItem;
                    if (hasProperty) {
                        // The line's variantId is passed as it is, unlike the other paths, which
                        // rebuild it with IDutility.getEndPointwithID.
                        orderLineItem = new OrderLineItem(lineItem.variantId,
                                lineItem.sku,
                                lineItem.title,
                                lineItem.vendor,
                                lineItem.quantity,
                                null,
                                lineItem.price,
                                null, property);
                    } else {
                        orderLineItem = new OrderLineItem(lineItem.variantId,
                                lineItem.sku,
                                lineItem.title,
                                lineItem.vendor,
                                lineItem.quantity,
                                null,
                                lineItem.price,
                                null, null);
                    }

                    orderLineItems.add(orderLineItem);

                }
                if (orderLineItems.size() > 0)
                    sendCartResult(orderLineItems, checkoutUrl);
                else
                    sendErrorResult(-4000);
            }
        }
    }

    /**
     * Stores a non-null list in the static SDKUtility.CartLineItemList for other code to read,
     * then replies with REQUEST_STATUS true, the cart-sync TAG, the status "true" and the
     * CheckoutUrl. A failure while sending, such as a null replyMessenger, is passed to
     * ErrorReportTask and no reply is sent.
     */
    private void sendCartResult(List<OrderLineItem> orderLineItems, String checkoutUrl) {
        try {
            // Message.obtain may hand back a pooled Message. The what code lets the receiver match
            // this reply to the request.
            Message msg = Message.obtain(null, messageWhat);
            Bundle bundleS = new Bundle();
            if (orderLineItems != null) {
                SDKUtility.CartLineItemList = orderLineItems;
            }

            String cartStatus = "true";

            try {
                bundleS.putBoolean("REQUEST_STATUS", true);
                bundleS.putString("TAG", context.getResources().getString(R2.Keys.tag_cart_sync));
                bundleS.putString(context.getResources().getString(R2.Keys.key_cart_status), cartStatus);
                bundleS.putString("CheckoutUrl", checkoutUrl);
                msg.setData(bundleS);
                replyMessenger.send(msg);
            } catch (Exception e) {

                new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(), "",
                        this.getClass().getSimpleName()).execute();
            }
        } catch (final Exception e) {
            new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }

    // code -1000: the cart lines could not be built, any other code: the request failed
    private void sendErrorResult(int code) {
        try {
            AppLogger.d("appdebug", "Failed to login");
            Message msg = Message.obtain(null, messageWhat);
            Bundle bundleS = new Bundle();
            String errorMessage;
            // No connection takes priority over every code. After that, the create-cart source
            // with -1000 splits on available, any other source with -1000 gets update-failed, and
            // all remaining codes get the generic text. Example: create source, -1000 and
            // available false give the item-unavailable text.
            try {
                if (!NetworkUtils.getInstance(context).isConnected()) {
                    errorMessage = context.getResources().getString(R2.Keys.msg_no_internet);
                } else if (source.equalsIgnoreCase(context.getString(R2.Keys.source_create_cart)) && code == -1000) {
                    if (!available) {
                        errorMessage = context.getResources().getString(R2.Keys.msg_cart_item_unavailable);
                    } else {
                        errorMessage = context.getResources().getString(R2.Keys.msg_cart_create_failed);
                    }
                }else if(code == -1000){
                    errorMessage = context.getResources().getString(R2.Keys.msg_cart_update_failed);
                } else {
                    errorMessage = context.getResources().getString(R2.Keys.msg_something_went_wrong);
                }
            } catch (Exception e) {
                // The fallback ignores connectivity and available. -1000 gives create-failed for
                // the create source and update-failed only for an empty source. Any other source,
                // or any other code, gets the generic text.
                errorMessage = source.equalsIgnoreCase(context.getString(R2.Keys.source_create_cart)) && code == -1000 ?
                        context.getResources().getString(R2.Keys.msg_cart_create_failed) :
                        source.isEmpty() && code == -1000 ? context.getResources().getString(R2.Keys.msg_cart_update_failed) :
                                context.getResources().getString(R2.Keys.msg_something_went_wrong);
            }

            // An error reply carries the chosen text under the error-message key and
            // REQUEST_STATUS false, and has no CheckoutUrl entry.
            bundleS.putString("TAG", context.getResources().getString(R2.Keys.tag_cart_sync));
            bundleS.putString(context.getResources().getString(R2.Keys.key_error_message), errorMessage);
            bundleS.putBoolean("REQUEST_STATUS", false);
            msg.setData(bundleS);
            replyMessenger.send(msg);
        } catch (final Exception e) {
            new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(), "",
                    this.getClass().getSimpleName()).execute();
        }
    }


}
