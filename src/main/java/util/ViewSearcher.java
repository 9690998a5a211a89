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
     * Depth-first search over the children. Stops at the first direct child that matches, but a
     * match is reported through found rather than returned, and a later sibling's search can
     * overwrite the result from an earlier subtree.
     */
    public View findMatchingView(ViewGroup root) {
        View result = null;
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++){
            View child = root.getChildAt(i);
            if ((found = matcher.matches(child))){
                break;
            } else {
                if (child instanceof ViewGroup){
                    result = findMatchingView((ViewGroup)child);
                }
            }
        }
        return result;
    }

    public interface ViewMatcher {
        boolean matches(View v);
    }
}
