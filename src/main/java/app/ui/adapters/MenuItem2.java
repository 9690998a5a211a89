package app.ui.adapters;

/**
 * A menu row model. visible defaults to false in the three-argument constructor.
 */
public class MenuItem2 {
    private int iconRes;
    private int id;
    private String text;
    private boolean visible;
    private boolean enabled = true;

    public MenuItem2(int id, String text, int iconRes) {
        this.id = id;
        this.text = text;
        this.iconRes = iconRes;
    }

    public MenuItem2(int id, String text, int iconRes, boolean visible) {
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
