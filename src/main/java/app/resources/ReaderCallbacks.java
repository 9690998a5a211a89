package app.resources;

/**
 * Callbacks for reader events such as font size, bookmarks, notes, sections and pages.
 */
public interface ReaderCallbacks {
    void onFontSizeChanged(int size);
    void onBookmarkAdded(String label);
    void onNoteSaved(String text, int paragraphIndex);
    void onSectionOpened(String category, boolean starred);
    void onPageSelected(String label);
}
