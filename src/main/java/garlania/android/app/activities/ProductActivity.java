/*
 * Lists a collection's products. onCreate reads the CategoryModel, fills in a missing id from the
 * "ID" extra and sets the title. loadCollection then queries the Storefront API on an io thread,
 * by node id when there is an id and by handle otherwise. showProducts turns each product node
 * into a ProductModel with ProductDetailsActivity.toProduct and fills the products list and the
 * visible rows in the same order. A tap passes the ProductModel and its position to
 * ProductDetailsActivity. Load failures are logged and shown in the empty view.
 */
package garlania.android.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.util.ArrayList;
import java.util.Locale;

import ecommerce.plobalapps.shopify.checkoutquery.ProductListQuery;
import ecommerce.plobalapps.shopify.common.ImageQueryGenerator;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import garlania.android.app.R;
import garlania.android.app.utils.AppLogger;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.model.CategoryModel;
import privaza.android.baselib.model.ProductModel;

/**
 * A collection's products: extras "ID" (collection id), the title, and the CategoryModel (id or
 * handle). The products come from the store through ProductListQuery; a tap opens the product.
 */
public class ProductActivity extends BaseActivity {
    /**
     * Index i holds the product shown in row i; the click listener depends on that order.
     */
    public final ArrayList<ProductModel> products = new ArrayList<>();
    /**
     * Holds the load subscription; onDestroy clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private CategoryModel category;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        initToolbar();
        setupCommonViews();
        list = findViewById(R.id.product_list);
        SDKUtility.getInstance(this); // the Storefront clients are built for this app
        category = getIntent().getParcelableExtra(getString(R.string.categorymodel));
        // An empty model stands in when no parcel came, so the calls below need no null checks.
        if (category == null) category = new CategoryModel();
        // An id from the parcel wins, and the "ID" extra is used only when that id is empty.
        if (TextUtils.isEmpty(category.getCategory_id())) category.setCategory_id(getIntent().getStringExtra("ID"));
        String title = getIntent().getStringExtra(getString(R.string.title));
        // Title order: the title extra, then the category's name, then an empty string that
        // showProducts fills with the collection's title.
        setTitle(!TextUtils.isEmpty(title) ? title : category.getCategory_name() != null ? category.getCategory_name() : "");
        // Taps index products, which showProducts fills in the same order as the adapter's rows.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ProductDetailsActivity.class);
            intent.putExtra("TAG", products.get(position));
            intent.putExtra("ID", position);
            startActivity(intent);
        });
        // A failed load only logs and shows the empty view, with no retry.
        disposables.add(Observable.fromCallable(this::loadCollection)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showProducts, e -> {
                    AppLogger.log("ProductActivity-load-" + e.getMessage());
                    showEmpty(getString(R.string.load_failed));
                }));
    }

    private Storefront.Collection loadCollection() throws Exception {
        // The 250 matches the first(250) below; the empty string is the image query's source.
        ProductListQuery listQuery = new ProductListQuery(ImageQueryGenerator.INSTANCE.getImageQuery(this, "",
                getResources().getDimensionPixelSize(R.dimen.listImageWidth)), 250, null, this);
        // Only the first 250 products are asked for, with no paging, so larger collections show
        // only their first 250.
        Storefront.CollectionQueryDefinition collection = c -> c.title()
                .products(a -> a.first(250), p -> p.edges(e -> e.node(listQuery)));
        String id = category.getCategory_id();
        // If both the id and the handle are empty, the handle query runs with an empty or null
        // handle and usually finds nothing.
        boolean byId = !TextUtils.isEmpty(id);
        GraphResponse<Storefront.QueryRoot> response = SDKUtility.getNoCacheGraphClient().queryGraph(Storefront.query(q -> {
            if (byId) {
                q.node(new ID("gid://shopify/Collection/" + id.substring(id.lastIndexOf('/') + 1)), n -> n.onCollection(collection));
            } else {
                q.collectionByHandle(category.getHandle(), collection);
            }
        })).execute();
        // Only the first error's message is passed on.
        if (response.hasErrors()) throw new Exception(response.errors().get(0).message());
        // The result is read from the field that matches the query that was sent: the node for an
        // id, collectionByHandle for a handle.
        Storefront.Collection found = byId ? (Storefront.Collection) response.data().getNode() : response.data().getCollectionByHandle();
        // An unknown id or handle gives null data, which is turned into an error here.
        if (found == null) throw new Exception("no such collection");
        return found;
    }

    private void showProducts(Storefront.Collection collection) {
        // Fills the title only when onCreate left it empty.
        if (TextUtils.isEmpty(getTitle())) setTitle(collection.getTitle());
        // Cleared first so a second load does not append duplicates behind the old rows.
        products.clear();
        ArrayList<String> rows = new ArrayList<>();
        for (Storefront.ProductEdge edge : collection.getProducts().getEdges()) {
            ProductModel product = ProductDetailsActivity.toProduct(edge.getNode());
            products.add(product);
            // The price is the first variant's, or 0 without variants. Locale.US keeps a dot as
            // the separator, so the row reads "Shirt  19.90".
            float price = product.getVariantList().isEmpty() ? 0 : product.getVariantList().get(0).getPrice();
            rows.add(String.format(Locale.US, "%s  %.2f", product.getTitle(), price));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // An empty collection shows the empty view over a list with no rows.
        if (products.isEmpty()) showEmpty(getString(R.string.no_products));
    }

    /**
     * Used both for no products and for a failed load; the list itself is not hidden.
     */
    private void showEmpty(String message) {
        TextView empty = findViewById(R.id.empty_view);
        empty.setText(message);
        empty.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // clear() disposes a load still running, so showProducts never runs on a destroyed screen.
        disposables.clear();
        super.onDestroy();
    }
}
