/*
 * Finds the first descendant view that a ViewMatcher accepts: create wraps the matcher, and
 * findMatchingView walks the tree recursively and stops at the first hit.
 */
package util;

import android.view.View;
import android.view.ViewGroup;

public class ViewSearcher {
    private final ViewMatcher matcher;
    private boolean found;

    private ViewSearcher(ViewMatcher matcher) {
        this.matcher = matcher;
        found = false;
    }

    public static ViewSearcher create(ViewMatcher matcher){
        return new ViewSearcher(matcher);
    }

    /**
     * Depth-first search over the children; returns the first view that matches, or null.
     */
    public View findMatchingView(ViewGroup root) {
        // Works in pre-order: each child is tested before its own subtree, and a whole subtree is
        // searched before the next sibling. The root itself is never tested.
        View result = null;
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++){
            View child = root.getChildAt(i);
            if ((found = matcher.matches(child))){
                result = child;
                break;
            } else {
                if (child instanceof ViewGroup){
                    result = findMatchingView((ViewGroup)child);
                    if (result != null)
                        break;
                }
            }
        }
        return result;
    }

    public interface ViewMatcher {
        boolean matches(View v);
    }
}
