package privaza.android.baselib.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A busy indicator: three dots across the view in the theme's accent colour. */
public class DotProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        android.util.TypedValue accent = new android.util.TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        paint.setColor(accent.data);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getHeight() / 2f, getWidth() / 6f);
        for (int i = 0; i < 3; i++) {
            canvas.drawCircle(getWidth() * (2 * i + 1) / 6f, getHeight() / 2f, radius * 0.8f, paint);
        }
    }
}
