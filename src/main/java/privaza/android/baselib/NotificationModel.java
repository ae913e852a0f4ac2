package privaza.android.baselib;

/** One pull notification of the inbox: what it opens (type and value), its title and its id (the paging cursor). */
public class NotificationModel {
    /**
     * All fields start null; nothing here sets or checks them.
     */
    public String type, value, title, notificationId;
}
