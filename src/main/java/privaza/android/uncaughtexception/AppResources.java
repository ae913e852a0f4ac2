/*
 * Exposes the fatal_error layout id and its exceptionTextView view id as static constants in two
 * nested holder classes.
 */
package privaza.android.uncaughtexception;

public final class AppResources {


    public static final class ViewIds {
        public static final int viewId = R.id.exceptionTextView;
    }

    public static final class LayoutIds {
        public static final int layoutId = R.layout.fatal_error;
    }

}
