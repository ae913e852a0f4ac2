/*
 * Shows one product, loaded again from the Storefront API. onCreate requires the "TAG"
 * ProductModel and finishes without it. loadProduct queries on an io thread by node id, or by
 * handle when there is no id. showProduct then replaces product with toProduct's model, rebuilds
 * sellingPlans, and fills the title, description and favourite box. It adds VariantChooserFragment
 * last, once that state is set. Cart requests go to the request service with replyTo, whose
 * handler runs on the main looper and passes each answer to onCartAnswer, which dismisses the
 * progress dialog and shows any message.
 */
package garlania.android.app.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.checkoutquery.ProductDetailQuery;
import ecommerce.plobalapps.shopify.common.ImageQueryGenerator;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import garlania.android.app.R;
import garlania.android.app.orders.ReviewFragment;
import garlania.android.app.orders.VariantChooserFragment;
import garlania.android.app.utils.AppLogger;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.model.ImageInfo;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.model.WishListItem;
import privaza.android.baselib.model.integrations.subscriptions.SubscriptionPlanModel;

/**
 * A product's page: extras "TAG" (ProductModel with an id or a handle) and "ID" (its position in
 * the list that opened it). The product comes from the store through ProductDetailQuery; the
 * variant chooser adds the chosen variant to the cart through runCartTask; the favourite box keeps
 * the product on the wish list; the Reviews button opens the product's reviews.
 */
public class ProductDetailsActivity extends BaseActivity {
    /**
     * Prefix of this screen's log lines.
     */
    public String screenTag = "ProductDetails-";
    /**
     * A ProgressDialog that hides BaseActivity's AlertDialog field of the same name; code reaching
     * it through this class gets this one. onCartAnswer and onDestroy dismiss it.
     */
    public ProgressDialog progressDialog;
    /**
     * The parcel's model until showProduct replaces it with the store's version, which has bare
     * ids.
     */
    public ProductModel product;
    /**
     * Position in the opening list, 0 when the extra is missing; it is not changed after loading.
     */
    public int position;
    /**
     * Rebuilt by each showProduct call, with a one-time entry at index 0 when plans exist but are
     * not required.
     */
    public final ArrayList<SubscriptionPlanModel> sellingPlans = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The handler runs on the main looper, so onCartAnswer can touch views; returning true marks
     * the message as handled.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        onCartAnswer(msg.getData());
        return true;
    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        initToolbar();
        setupCommonViews();
        progressDialog = new ProgressDialog(this);
        SDKUtility.getInstance(this); // the Storefront clients are built for this app
        product = getIntent().getParcelableExtra("TAG");
        position = getIntent().getIntExtra("ID", 0);
        // Without a product nothing else can run, so the screen closes and return skips the rest.
        if (product == null) {
            finish();
            return;
        }
        // The parcel's title shows until the store's answer replaces it.
        setTitle(product.getTitle() != null ? product.getTitle() : "");
        findViewById(R.id.product_reviews).setOnClickListener(v -> showReviews());
        disposables.add(Observable.fromCallable(this::loadProduct)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showProduct, e -> {
                    AppLogger.log(screenTag + "load-" + e.getMessage());
                    Toast.makeText(this, R.string.load_failed, Toast.LENGTH_LONG).show();
                }));
    }

    private Storefront.Product loadProduct() throws Exception {
        // The detail image query uses the productDetailSource string and the detailImageWidth
        // dimension.
        ProductDetailQuery detail = new ProductDetailQuery(ImageQueryGenerator.INSTANCE.getImageQuery(this,
                getString(R.string.productDetailSource), getResources().getDimensionPixelSize(R.dimen.detailImageWidth)), null, this);
        // Same choice as in the collection list: an id wins over the handle.
        boolean byId = !TextUtils.isEmpty(product.getProduct_id());
        GraphResponse<Storefront.QueryRoot> response = SDKUtility.getNoCacheGraphClient().queryGraph(Storefront.query(q -> {
            if (byId) {
                // bare keeps the part after the last slash, so a gid and a bare number both become
                // the same full gid.
                q.node(new ID("gid://shopify/Product/" + bare(product.getProduct_id())), n -> n.onProduct(detail));
            } else {
                q.productByHandle(product.getProductHandle(), detail);
            }
        })).execute();
        // Only the first GraphQL error's message reaches the error handler.
        if (response.hasErrors()) throw new Exception(response.errors().get(0).message());
        Storefront.Product found = byId ? (Storefront.Product) response.data().getNode() : response.data().getProductByHandle();
        // Null data for an unknown id or handle becomes an error, which shows the load_failed
        // toast.
        if (found == null) throw new Exception("no such product");
        return found;
    }

    private void showProduct(Storefront.Product node) {
        // position keeps the value from the opening list.
        product = toProduct(node);
        sellingPlans.clear();
        if (node.getSellingPlanGroups() != null) {
            for (Storefront.SellingPlanGroupEdge group : node.getSellingPlanGroups().getEdges()) {
                for (Storefront.SellingPlanEdge plan : group.getNode().getSellingPlans().getEdges()) {
                    Storefront.SellingPlan p = plan.getNode();
                    // Only the first option is used. Without options, the group name and the plan
                    // name fill its place.
                    Storefront.SellingPlanOption option = p.getOptions() == null || p.getOptions().isEmpty() ? null : p.getOptions().get(0);
                    // Arguments: the plan's bare id, its name, the option name (or the group
                    // name), and the option value (or the plan name).
                    sellingPlans.add(new SubscriptionPlanModel(bare(p.getId().toString()), p.getName(),
                            option == null ? group.getNode().getName() : option.getName(), option == null ? p.getName() : option.getValue()));
                }
            }
        }
        // A null requiresSellingPlan counts as not required, so the one-time entry is added then
        // too; its id is null.
        if (!sellingPlans.isEmpty() && !Boolean.TRUE.equals(node.getRequiresSellingPlan())) { // a one-time purchase first
            sellingPlans.add(0, new SubscriptionPlanModel(null, getString(R.string.one_time) + " " + getString(R.string.purchase), getString(R.string.one_time), getString(R.string.purchase)));
        }
        setTitle(product.getTitle());
        ((TextView) findViewById(R.id.product_title)).setText(product.getTitle());
        String description = node.getDescriptionHtml();
        ((TextView) findViewById(R.id.product_description)).setText(description == null ? "" : Html.fromHtml(description).toString().trim());
        showWishList();
        // commitNow adds the chooser right away, after product and sellingPlans hold the loaded
        // values.
        getSupportFragmentManager().beginTransaction().replace(R.id.variant_chooser, new VariantChooserFragment()).commitNow();
    }

    /** The product's reviews in ReviewFragment's sheet: its id, the review provider and the product. */
    private void showReviews() {
        Bundle args = new Bundle();
        // Before the load finishes, this is the parcel's id, which may be empty or a full gid.
        args.putString("Product_id", product.getProduct_id());
        args.putString("type", "reviews");
        args.putParcelable("product", product);
        ReviewFragment sheet = new ReviewFragment();
        sheet.setArguments(args);
        sheet.show(getSupportFragmentManager(), "reviews");
    }

    /** The favourite box: checked while the product is on the wish list; a tap saves it there or takes it off. */
    private void showWishList() {
        // Called only from showProduct, so the product id is the store's bare id and not null.
        ShopifyDbHelper db = new ShopifyDbHelper(this);
        CheckBox box = findViewById(R.id.wish_list);
        // Any wish-list item with the same id checks the box. This happens before the listener is
        // set, so it does not save the item again.
        for (WishListItem item : db.getWishListItems()) {
            if (product.getProduct_id().equals(item.getProduct().getProduct_id())) box.setChecked(true);
        }
        box.setOnCheckedChangeListener((view, saved) -> {
            // Saves a Gson snapshot of the product as it is now, keyed by its id.
            if (saved) db.saveWishListItem(product.getProduct_id(), new Gson().toJson(product));
            else db.removeWishListItem(product.getProduct_id());
        });
        box.setVisibility(View.VISIBLE);
    }

    /** Sends the cart request to the request service; the answer comes to onCartAnswer. */
    public void runCartTask(int what, Bundle bundle) {
        // Answers arrive through replyTo on the main thread.
        sendRequest(what, bundle, replyTo);
    }

    /**
     * Every answer closes the progress dialog, whether or not it carries a message.
     */
    private void onCartAnswer(Bundle answer) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        // The message key is the value of the add string resource, not the word "add".
        String message = answer.getString(getString(R.string.add));
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        // Dismissed so an open dialog does not outlive its window.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    /** The store's product as the app keeps it: bare ids, prices, images. */
    public static ProductModel toProduct(Storefront.Product node) {
        ProductModel model = new ProductModel();
        model.setProduct_id(bare(node.getId().toString()));
        model.setTitle(node.getTitle());
        model.setProductHandle(node.getHandle());
        model.setProductURL(node.getOnlineStoreUrl());
        // Tags are joined with commas into one string.
        if (node.getTags() != null) model.setTags(TextUtils.join(",", node.getTags()));
        // Only an explicit false marks the product out of stock; a null availableForSale counts as
        // in stock.
        model.setIsOutOfStock(Boolean.FALSE.equals(node.getAvailableForSale()));
        if (node.getFeaturedImage() != null) model.setImageInfo(image(node.getFeaturedImage()));
        if (node.getImages() != null) {
            ArrayList<ImageInfo> images = new ArrayList<>();
            // Every image edge becomes an ImageInfo in the store's order.
            for (Storefront.ImageEdge edge : node.getImages().getEdges()) images.add(image(edge.getNode()));
            model.setImageInfoList(images);
        }
        ArrayList<Variant> variants = new ArrayList<>();
        for (Storefront.ProductVariantEdge edge : node.getVariants().getEdges()) {
            Storefront.ProductVariant source = edge.getNode();
            Variant variant = new Variant();
            variant.setVariants_Id(bare(source.getId().toString()));
            variant.setTitle(source.getTitle());
            // The amount is a decimal string, so "19.90" becomes 19.9f; a non-numeric amount
            // throws NumberFormatException.
            variant.setPrice(Float.parseFloat(source.getPriceV2().getAmount()));
            if (source.getCompareAtPriceV2() != null) {
                // The compare-at price is set only when the store has one; otherwise
                // original_price is not set.
                variant.setOriginal_price(Float.parseFloat(source.getCompareAtPriceV2().getAmount()));
            }
            // Position is the variant's index, counting from 0 in the store's order.
            variant.setPosition(variants.size());
            variants.add(variant);
        }
        model.setVariantList(variants);
        return model;
    }

    private static ImageInfo image(Storefront.Image source) {
        ImageInfo info = new ImageInfo();
        info.setSrc(source.getUrl());
        // Falls back to the display URL when there is no original source.
        info.setOriginalSrc(source.getOriginalSrc() != null ? source.getOriginalSrc() : source.getUrl());
        return info;
    }

    private static String bare(String id) {
        // Keeps the text after the last slash; a string without a slash is returned unchanged,
        // because the index -1 plus 1 is 0.
        return id.substring(id.lastIndexOf('/') + 1);
    }
}
