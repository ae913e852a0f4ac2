package garlania.android.app.activities;

import android.os.Bundle;
import android.widget.TextView;

import garlania.android.app.R;
import privaza.android.baselib.model.CategoryModel;

/**
 * The products of a collection, in its plainest form until the shopping screens come: it reads
 * the extras its openers send (ID, title, the CategoryModel) and shows the collection's title.
 */
public class ProductActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CategoryModel category = getIntent().getParcelableExtra(getString(R.string.categorymodel));
        String title = getIntent().getStringExtra(getString(R.string.title));
        if (title == null && category != null) {
            title = category.getCategory_name() != null ? category.getCategory_name() : category.getHandle();
        }
        setTitle(title);
        TextView view = new TextView(this);
        view.setText(title);
        setContentView(view);
    }
}
