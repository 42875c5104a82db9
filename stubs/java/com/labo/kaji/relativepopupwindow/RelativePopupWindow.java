// Stand-in for the relativepopupwindow library (com.labo.kaji.relativepopupwindow): not served here.
package com.labo.kaji.relativepopupwindow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Stand-in for the relativepopupwindow library's RelativePopupWindow: a PopupWindow that shows its
 * content placed relative to an anchor view (above, below, left, right, centred or edge-aligned).
 */
public class RelativePopupWindow extends PopupWindow {

    public RelativePopupWindow(Context context) {
        super(context);
    }

    /**
     * Shows the content placed by vertPos (a VerticalPosition) and horizPos (a HorizontalPosition)
     * against the anchor.
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        View content = getContentView();
        content.measure(measureSpec(getWidth()), measureSpec(getHeight()));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();

        // showAsDropDown places the popup's top-left corner at the anchor's bottom-left corner
        // plus the offsets.
        int yOff;
        switch (vertPos) {
            case VerticalPosition.ABOVE:
                yOff = -anchorHeight - height;
                break;
            case VerticalPosition.ALIGN_TOP:
                yOff = -anchorHeight;
                break;
            case VerticalPosition.ALIGN_BOTTOM:
                yOff = -height;
                break;
            case VerticalPosition.BELOW:
                yOff = 0;
                break;
            default:
                yOff = -(anchorHeight + height) / 2;
                break;
        }
        int xOff;
        switch (horizPos) {
            case HorizontalPosition.LEFT:
                xOff = -width;
                break;
            case HorizontalPosition.ALIGN_LEFT:
                xOff = 0;
                break;
            case HorizontalPosition.RIGHT:
                xOff = anchorWidth;
                break;
            case HorizontalPosition.ALIGN_RIGHT:
                xOff = anchorWidth - width;
                break;
            default:
                xOff = (anchorWidth - width) / 2;
                break;
        }
        setClippingEnabled(false);
        showAsDropDown(anchor, xOff, yOff);
    }

    private static int measureSpec(int size) {
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT || size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    public @interface VerticalPosition {
        int CENTER = 0;
        int ABOVE = 1;
        int BELOW = 2;
        int ALIGN_TOP = 3;
        int ALIGN_BOTTOM = 4;
    }

    public @interface HorizontalPosition {
        int CENTER = 0;
        int LEFT = 1;
        int RIGHT = 2;
        int ALIGN_LEFT = 3;
        int ALIGN_RIGHT = 4;
    }
}
