package androidx.databinding;

/**
 * The merged mapper DataBindingUtil loads (normally generated): the app's mapper and, through
 * it, the mappers it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    /**
     * Only the app's mapper is added here; the mappers it depends on come in through it.
     */
    DataBinderMapperImpl() {
        addMapper(new garlania.android.app.DataBinderMapperImpl());
    }
}
