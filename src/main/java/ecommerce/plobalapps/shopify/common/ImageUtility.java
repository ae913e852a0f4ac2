package ecommerce.plobalapps.shopify.common;

/** Sized image URLs of the shop's CDN. */
public final class ImageUtility {
    private ImageUtility() {
    }

    /**
     * The CDN's name for the image at width x height: "_{w}x{h}", then "_crop_top" when crop is
     * "crop_top" and "@2x" when scale is "2x", before the file extension (and before a query).
     * Example: a.jpg?v=1 at 200x300, crop_top gives a_200x300_crop_top.jpg?v=1.
     */
    public static String getSizedImageUrl(String url, int width, int height, String crop, String scale) {
        // A null or empty url gives "".
        if (url == null || url.isEmpty()) return "";
        int query = url.indexOf('?') < 0 ? url.length() : url.indexOf('?');
        int dot = url.lastIndexOf('.', query);
        // A dot at or before the last slash is not an extension, so the size goes just before the
        // query. Example: cdn.x.com/files/a?v=1 at 200x300 gives cdn.x.com/files/a_200x300?v=1.
        if (dot <= url.lastIndexOf('/', query)) dot = query;
        String size = "_" + width + "x" + height + ("crop_top".equals(crop) ? "_crop_top" : "") + ("2x".equals(scale) ? "@2x" : "");
        return url.substring(0, dot) + size + url.substring(dot);
    }
}
