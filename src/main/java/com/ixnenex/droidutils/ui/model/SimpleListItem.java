package com.ixnenex.droidutils.ui.model;

/**
 * One row of a SimpleListFragmentBase list. The tag tells rows apart in onItemClick. An icon
 * resource of 0 or -1 means none (then iconUrl, if set, is shown), and a tint of -1 shows the
 * icon in its own colours.
 */
public class SimpleListItem {

    private String tag;
    private int iconResourceId;
    private int iconTintColor;
    private String name;
    private String description;
    private String iconUrl;
    /**
     * Any object the list's owner wants back on click.
     */
    private Object metadata;

    /**
     * Without a tint colour, so the icon keeps its own colours.
     */
    public SimpleListItem(String tag, int iconResourceId, String name, String description) {
        this(tag, iconResourceId, -1, name, description);
    }

    public SimpleListItem(String tag, int iconResourceId, int iconTintColor, String name, String description) {
        this.tag = tag;
        this.iconResourceId = iconResourceId;
        this.iconTintColor = iconTintColor;
        this.name = name;
        this.description = description;
    }

    public String getTag() {
        return tag;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public int getIconTintColor() {
        return iconTintColor;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Object getMetadata() {
        return metadata;
    }

    public void setMetadata(Object metadata) {
        this.metadata = metadata;
    }
}
