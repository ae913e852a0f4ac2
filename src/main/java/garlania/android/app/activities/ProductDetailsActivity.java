package garlania.android.app.activities;

import android.os.Bundle;
import android.widget.TextView;

import privaza.android.baselib.model.ProductModel;

/**
 * A product's page, in its plainest form until the shopping screens come: it reads the extras
 * its openers send (TAG: the ProductModel, by id or by handle; ID) and shows the product's title.
 */
public class ProductDetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProductModel product = getIntent().getParcelableExtra("TAG");
        String title = product == null ? "" : product.getTitle() != null ? product.getTitle() : product.getProductHandle();
        setTitle(title);
        TextView view = new TextView(this);
        view.setText(title);
        setContentView(view);
    }
}
