package science.eal.n_backmemorytraining;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that always measures itself as a square.
 */
public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context, AttributeSet attributeSet,
                              int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public SquareLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int size;
        // An exact width wins, then an exact height, otherwise the smaller side is used; at-most
        // 300 by 500 becomes 300 by 300. An unspecified height, as in a vertical scroll view,
        // takes the width. An exact size of 0 falls through to the next rule.
        if (widthMode == MeasureSpec.EXACTLY && widthSize > 0) {
            size = widthSize;
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize > 0) {
            size = heightSize;
        } else if (widthSize < heightSize || heightMode == MeasureSpec.UNSPECIFIED) {
            size = widthSize;
        } else {
            size = heightSize;
        }

        int finalMeasureSpec = MeasureSpec.makeMeasureSpec(
                size, MeasureSpec.EXACTLY);
        // Both dimensions are passed as EXACTLY, so children are measured against the square.
        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }
}
