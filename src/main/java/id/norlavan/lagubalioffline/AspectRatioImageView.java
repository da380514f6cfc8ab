/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The constructor reads, once,
 * which sides are fixed, an optional ancestor id, and width and height ratios. onMeasure starts
 * from the space the parent offers minus padding, can shrink that to a fraction of the named
 * ancestor's size, then derives the free side or sides from the drawable's intrinsic size and
 * hands EXACTLY specs to ImageView. With no drawable, no fixed side, or an unknown intrinsic size
 * it measures like a plain ImageView.
 */
package id.norlavan.lagubalioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fixWidth;
    private final boolean fixHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixed is a bit flag: 1 fixes width, 2 fixes height, 3 fixes both, and the default 0
        // fixes neither.
        int fixed = typedArray.getInt(R.styleable.AspectRatioImageView_fixed, 0);
        fixWidth = ((fixed & 1) == 1);
        fixHeight = ((fixed & 2) == 2);
        // NO_ID means there is no reference view, and the ancestor search is skipped.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1, and while both stay at 1 the ancestor limit is skipped even
        // when a reference view is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Content space is the spec size less padding; the spec mode is not consulted here.
        double maxWidth = widthSpecSize - paddingWidth;
        double maxHeight = heightSpecSize - paddingHeight;

        // Limit the available size to a fraction of the referenced ancestor's size
        if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            // Climbs the ancestors until the first one whose id matches, stopping at a parent that
            // is not a View; the break means only the nearest match is used.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View refView = (View) parent;
                if (refView != null && refView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = refView.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout size wins, otherwise the measured size from an
                        // earlier pass is used. Example: ancestor width 400, widthRatio 0.5,
                        // horizontal padding 20 gives 180; it only lowers maxWidth, and a
                        // non-positive result is ignored.
                        double refWidth = (params.width > 0 ? params.width : refView.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double refHeight = (params.height > 0 ? params.height : refView.getMeasuredHeight()) * heightRatio - paddingHeight;
                        if (refWidth > 0 && maxWidth > refWidth) {
                            maxWidth = refWidth;
                        }
                        if (refHeight > 0 && maxHeight > refHeight) {
                            maxHeight = refHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Both sides fixed fits the drawable inside the box keeping its ratio. Example:
            // drawable 200x100 in a 300x300 space gives scales 1.5 and 3, the smaller 1.5 wins, so
            // the result is 300x150 plus padding; adding 0.5 before the int cast rounds to
            // nearest.
            if (fixWidth && fixHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScale = maxWidth / intrinsicWidth;
                    double heightScale = maxHeight / intrinsicHeight;
                    double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double w = maxWidth;
                    // The width spec is passed through unchanged and the height is derived from
                    // it. Example: maxWidth 300 and a 200x100 drawable give 300*100/200 = 150,
                    // plus vertical padding, as an EXACTLY height.
                    int h = (int) (0.5 + w * d.getIntrinsicHeight() / intrinsicWidth) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double h = maxHeight;
                    // Mirror of the width case: the height spec is kept and the width is derived
                    // from maxHeight and the drawable's ratio.
                    int w = (int) (0.5 + h * d.getIntrinsicWidth() / intrinsicHeight) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
