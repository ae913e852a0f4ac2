package privaza.android.baselib.model;

/**
 * How product images are shown: image_view_type "square" or "vertical" (2:3), image_alignment_type
 * "fill" (cropped from the top) or fit, and half the screen width in pixels.
 */
public class ImageConfigModel {
    public String image_view_type;
    public String image_alignment_type;
    /**
     * Set by the caller. Nothing here computes it or keeps it in step with the screen.
     */
    public int half_width_px;
}
