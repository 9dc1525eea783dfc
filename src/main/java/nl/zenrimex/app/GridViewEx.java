/*
 * A GridView that, under a wrap_content height, measures tall enough for all its rows and narrows
 * itself when it holds fewer items than columns.
 */
package nl.zenrimex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewEx extends GridView {
    public GridViewEx(Context ctx, AttributeSet attrs) {
        super(ctx,attrs);
    }
    @Override
    protected void onMeasure(int arg0,int arg1) {
        // An AT_MOST spec with Integer.MAX_VALUE >> 2, which fits the spec's size bits, lets the
        // grid report its full content height instead of scrolling.
        super.onMeasure(arg0,getLayoutParams().height == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST) : arg1);
        int cols = getNumColumns();
        int rows = getAdapter() != null ? getAdapter().getCount() : 0;
        // Example: 2 items, 4 columns, column width 100 and spacing 10 give a width of 2*100 +
        // 1*10 = 210 plus list padding; with no items only the padding remains.
        if (rows < cols)
            setMeasuredDimension(
                    (getColumnWidth() * rows) + (Math.max(rows - 1, 0) * getHorizontalSpacing()) +
                            getListPaddingLeft() + getListPaddingRight() ,getMeasuredHeight());
    }
}
