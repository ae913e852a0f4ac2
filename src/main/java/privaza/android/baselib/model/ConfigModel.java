package privaza.android.baselib.model;

/** Untyped holder for the parts of a config or task answer. */
public class ConfigModel {
    /**
     * Nothing records which type each field holds, so callers must cast to what the filling code
     * stored.
     */
    public Object object1, object2, object3, object4, object5, object6;
}
