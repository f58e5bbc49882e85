/*
 * Holds a display text and a value string that can travel through a Parcel, for example inside an
 * Intent extra. writeToParcel and the Parcel constructor must handle the two strings in the same
 * order, display first and then value, or the fields come back swapped.
 */
package ais.tools.apdapter;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterItem implements Parcelable {
    String display;
    String value;

    public FilterItem(String display, String value) {
        this.display = display;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(display);
        dest.writeString(value);
    }

    protected FilterItem(Parcel in) {
        display = in.readString();
        value = in.readString();
    }

    /**
     * The platform looks up this field to rebuild items, and arrays of items, from a Parcel.
     */
    public static final Parcelable.Creator<FilterItem> CREATOR = new Parcelable.Creator<FilterItem>() {
        @Override
        public FilterItem createFromParcel(Parcel in) {
            return new FilterItem(in);
        }

        @Override
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };

    public String getDisplay() {
        return display;
    }

    public String getValue() {
        return value;
    }
}
