package privaza.android.baselib.model;

/** A category (collection) a search found. */
public class CategoryModel {
    public String category_name;
    public String category_id;
}
