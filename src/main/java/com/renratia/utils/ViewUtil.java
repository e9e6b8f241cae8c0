package com.renratia.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

    /**
     * The activity's content frame.
     */
    public static ViewGroup getRootContainer(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /**
     * Follows the last child down to a view that has no children.
     */
    public static View getLeafView(View view) {
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            // The last child is drawn on top, so this reaches the top-most view along that path.
            view = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
        }
        return view;
    }

    public static Point getViewDimension(View view) {
        // Zero by zero before the view's first layout.
        return new Point(view.getWidth(), view.getHeight());
    }

    /**
     * Immersive sticky full screen: the navigation and status bars are hidden.
     */
    public static void enableImmersive(Activity activity) {
        // With STICKY, a swipe shows the bars only briefly, and they hide again by themselves.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
