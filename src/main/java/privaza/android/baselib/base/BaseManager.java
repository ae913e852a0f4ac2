package privaza.android.baselib.base;

/** Base of the library's managers, which answer a screen's request through its Messenger. */
public class BaseManager {
}
