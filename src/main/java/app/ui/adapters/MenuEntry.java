/*
 * Menu item holding an id, label text, icon resource id and a visible flag, all exposed only
 * through getters. The three-argument constructor leaves visible false, and MenuEntryAdapter uses
 * that flag for the check marker.
 */
package app.ui.adapters;

public class MenuEntry {
    private int iconRes;
    private int id;
    private String text;
    private boolean visible;
    private boolean enabled = true;

    public MenuEntry(int id, String text, int iconRes) {
        this.id = id;
        this.text = text;
        this.iconRes = iconRes;
    }

    public MenuEntry(int id, String text, int iconRes, boolean visible) {
        this.id = id;
        this.text = text;
        this.iconRes = iconRes;
        this.visible = visible;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }

    public boolean isVisible() {
        return this.visible;
    }
}
