/*
 * Holds one sellable product and copies it to and from a Parcel. writeToParcel writes every field
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order. The public no-argument constructor leaves all fields at their defaults for a reader
 * that fills them directly. No method changes a field after construction.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One product the app sells. It comes as JSON with the application or from a promo code, and is
 * handed to the billing screen in a Bundle, hence Parcelable. type is the Play billing item type,
 * "inapp" or "subs".
 */
public class BillingSku implements Parcelable {

    private String sku;
    private String type;
    private String name;
    private String subtitle;
    private String description;
    private String price;
    private String paymentProvider;
    private boolean enabled;
    private int displayOrder;
    private String upgradeSkuMessage;
    /**
     * SKUs offered to a user who already bought this one.
     */
    private List<String> upgradeSkus;

    public BillingSku() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Adding, removing or moving a
     * field in one method but not the other shifts every later read.
     */
    protected BillingSku(Parcel in) {
        sku = in.readString();
        type = in.readString();
        name = in.readString();
        subtitle = in.readString();
        description = in.readString();
        price = in.readString();
        paymentProvider = in.readString();
        // A boolean travels as one byte, so any nonzero byte reads back as true.
        enabled = in.readByte() != 0;
        displayOrder = in.readInt();
        upgradeSkuMessage = in.readString();
        // createStringArrayList mirrors writeStringList: a null list comes back null, and an empty
        // list comes back empty.
        upgradeSkus = in.createStringArrayList();
    }

    /**
     * Android finds this static CREATOR field by name to rebuild a BillingSku from a Parcel;
     * newArray only allocates an array of nulls.
     */
    public static final Creator<BillingSku> CREATOR = new Creator<BillingSku>() {
        @Override
        public BillingSku createFromParcel(Parcel in) {
            return new BillingSku(in);
        }

        @Override
        public BillingSku[] newArray(int size) {
            return new BillingSku[size];
        }
    };

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getPaymentProvider() {
        return paymentProvider;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getUpgradeSkuMessage() {
        return upgradeSkuMessage;
    }

    public List<String> getUpgradeSkus() {
        return upgradeSkus;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeString(price);
        dest.writeString(paymentProvider);
        // Writes 1 for true and 0 for false, which is what the Parcel constructor's nonzero test
        // expects.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(displayOrder);
        dest.writeString(upgradeSkuMessage);
        dest.writeStringList(upgradeSkus);
    }
}
