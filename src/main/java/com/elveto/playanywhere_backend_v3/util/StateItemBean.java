package com.elveto.playanywhere_backend_v3.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;

import java.util.ArrayList;

/**
 * A navigation entry of the app theme with its display state: 0 = hidden, -1 = shown without a
 * count, a positive value = shown with that count.
 */
public class StateItemBean extends ItemBean implements Parcelable {

    private AppThemeManager.NavItem navItem;
    /**
     * Kept here because NavItem does not parcel its id.
     */
    private String navItemId;
    private ArrayList<StateItemBean> children;
    private ArrayList<SubItemHolder> subItemHolders;
    private String subtitle;
    private int state;
    private boolean hasExtra;
    private boolean isNew;

    /**
     * A value shown beside the entry, e.g. the "sermon" credits with their colour.
     */
    public static class SubItemHolder {
        public String type;
        public int colorValue;
        public long value;

        public SubItemHolder(String type, int colorValue, long value) {
            this.type = type;
            this.colorValue = colorValue;
            this.value = value;
        }
    }

    public StateItemBean() {
    }

    /**
     * Takes id (the nav type id), title and nav item id from the item, and builds a child bean for
     * each item of its sub-section.
     */
    public StateItemBean copyFromNavItem(AppThemeManager.NavItem item) {
        navItem = item;
        navItemId = item.navItemId;
        setID(item.typeId);
        setTitle(item.text_default);
        if (item.subSection != null) {
            children = new ArrayList<StateItemBean>();
            for (AppThemeManager.NavItem sub : item.subSection) {
                children.add(new StateItemBean().copyFromNavItem(sub));
            }
        }
        return this;
    }

    /**
     * A bean for a screen that has no entry of its own: it wraps the item, but its id is typeId.
     */
    public StateItemBean createDynamicBean(AppThemeManager.NavItem item, int typeId) {
        copyFromNavItem(item);
        setID(typeId);
        return this;
    }

    public AppThemeManager.NavItem getNavItem() {
        return navItem;
    }

    public String getNavItemId() {
        return navItemId;
    }

    public ArrayList<StateItemBean> getChildren() {
        return children;
    }

    public boolean hasEmptyChildren() {
        return children == null || children.isEmpty();
    }

    /**
     * The subtitle lists the titles of the children that are not hidden, e.g. "Pastors, Calendar".
     */
    public void updateSubtitleFromChildrenVisibility() {
        ArrayList<String> titles = new ArrayList<String>();
        if (children != null) {
            for (StateItemBean child : children) {
                if (child.getState() != 0 && child.getTitle() != null) {
                    titles.add(child.getTitle());
                }
            }
        }
        subtitle = TextUtils.join(", ", titles);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean shouldDisplayOnInventory() {
        return navItem != null && navItem.show_on_content;
    }

    public boolean shouldDisplayOnNoInventory() {
        return navItem != null && navItem.show_on_no_content;
    }

    public boolean shouldDisplayIfEmpty() {
        return navItem != null && navItem.show_if_empty;
    }

    public int getActionId() {
        return navItem != null ? navItem.actionId : 0;
    }

    public String getActionLink() {
        return navItem != null ? navItem.action_link : null;
    }

    public String getNavItemExtraDataKey() {
        return navItem != null ? navItem.extra_data_key : null;
    }

    public boolean hasExtra() {
        return hasExtra;
    }

    public void setHasExtra(boolean hasExtra) {
        this.hasExtra = hasExtra;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Replaces the holder of the same type, or adds the holder.
     */
    public void updateSubItemHolder(SubItemHolder holder) {
        if (subItemHolders == null) {
            subItemHolders = new ArrayList<SubItemHolder>();
        }
        for (int i = 0; i < subItemHolders.size(); i++) {
            if (TextUtils.equals(subItemHolders.get(i).type, holder.type)) {
                subItemHolders.set(i, holder);
                return;
            }
        }
        subItemHolders.add(holder);
    }

    /**
     * Null until updateSubItemHolder is first called.
     */
    public ArrayList<SubItemHolder> getSubItemHolders() {
        return subItemHolders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match StateItemBean(Parcel) exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getID());
        dest.writeInt(getImage());
        dest.writeString(getTitle());
        dest.writeInt(getColor());
        dest.writeParcelable(navItem, flags);
        dest.writeString(navItemId);
        dest.writeTypedList(children);
        dest.writeString(subtitle);
        dest.writeInt(state);
        dest.writeInt(hasExtra ? 1 : 0);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeInt(subItemHolders == null ? -1 : subItemHolders.size());
        if (subItemHolders != null) {
            for (SubItemHolder holder : subItemHolders) {
                dest.writeString(holder.type);
                dest.writeInt(holder.colorValue);
                dest.writeLong(holder.value);
            }
        }
    }

    protected StateItemBean(Parcel in) {
        setID(in.readLong());
        setImage(in.readInt());
        setTitle(in.readString());
        setColor(in.readInt());
        navItem = in.readParcelable(AppThemeManager.NavItem.class.getClassLoader());
        navItemId = in.readString();
        children = in.createTypedArrayList(CREATOR);
        subtitle = in.readString();
        state = in.readInt();
        hasExtra = in.readInt() == 1;
        isNew = in.readInt() == 1;
        int holders = in.readInt();
        if (holders >= 0) {
            subItemHolders = new ArrayList<SubItemHolder>();
            for (int i = 0; i < holders; i++) {
                subItemHolders.add(new SubItemHolder(in.readString(), in.readInt(), in.readLong()));
            }
        }
    }

    public static final Parcelable.Creator<StateItemBean> CREATOR = new Parcelable.Creator<StateItemBean>() {
        @Override
        public StateItemBean createFromParcel(Parcel source) {
            return new StateItemBean(source);
        }

        @Override
        public StateItemBean[] newArray(int size) {
            return new StateItemBean[size];
        }
    };
}
