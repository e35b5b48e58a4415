/*
 * Turns one billing library Purchase into ten fixed strings. Purchase time and state become
 * decimal strings, and os is always "android". The record then leaves in one of three forms: a
 * JSONObject or a HashMap that share the same ten snake_case keys, or a Parcel. In the Parcel,
 * writeToParcel and the private Parcel constructor must handle the fields in the same order. All
 * fields are final, so an instance never changes after it is built.
 */
package apps.syst.com.devbib.Models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import apps.syst.com.devbib.ClassUtils;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurItem implements Parcelable {
    private final String _transId;
    private final String _transDate;
    private final String _purToken;
    private final String _orderId;
    private final String _purTime;
    private final String _devload;
    private final String _productId;
    private final String _purState;
    private final String _package;
    private final String _os;


    /**
     * The order id fills both _transId and _orderId, and the purchase time fills both _transDate
     * and _purTime, so each pair holds equal values for an instance built here.
     */
    public PurItem(Purchase pur) {
        this._transId = pur.getOrderId();
        this._orderId = pur.getOrderId();
        this._transDate = String.valueOf(pur.getPurchaseTime());
        this._purTime = String.valueOf(pur.getPurchaseTime());
        this._purToken = pur.getPurchaseToken();
        // Only the first product id is kept, and get(0) throws IndexOutOfBoundsException when the
        // purchase lists no products.
        this._productId = pur.getProducts().get(0);
        this._purState = String.valueOf(pur.getPurchaseState());
        this._package = pur.getPackageName();
        this._os = "android";
        this._devload = pur.getDeveloperPayload();
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them, from _devload to
     * _purToken. Reordering either side shifts every value into the wrong field.
     */
    private PurItem(Parcel in) {
        this._devload = in.readString();
        this._orderId = in.readString();
        this._transId = in.readString();
        this._transDate = in.readString();
        this._package = in.readString();
        this._os = in.readString();
        this._productId = in.readString();
        this._purState = in.readString();
        this._purTime = in.readString();
        this._purToken = in.readString();
    }

    public String get_transId() {
        return this._transId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors.
        return 0;
    }

    /**
     * A JSONException is logged and the partly filled object is returned, not thrown.
     * JSONObject.put with a null value removes the key, so a null field such as a missing
     * developer payload is absent from the result.
     */
    public JSONObject toJson() {
        JSONObject json2Obj = new JSONObject();
        try {
            json2Obj.put("trans_id", this.get_transId());
            json2Obj.put("trans_date", this._transDate);
            json2Obj.put("order_id", this._orderId);
            json2Obj.put("pur_token", this._purToken);
            json2Obj.put("pur_time", this._purTime);
            json2Obj.put("prod_id", this._productId);
            json2Obj.put("dev_pload", this._devload);
            json2Obj.put("pur_state", this._purState);
            json2Obj.put("package", this._package);
            json2Obj.put("os", this._os);

        } catch (JSONException e) {
            ClassUtils.showLogger(e);
        }
        return json2Obj;
    }

    /**
     * Uses the same keys as toJson, but a null field stays in the map as a null value instead of
     * being dropped.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("trans_id", this.get_transId());
        map.put("trans_date", this._transDate);
        map.put("order_id", this._orderId);
        map.put("pur_token", this._purToken);
        map.put("pur_time", this._purTime);
        map.put("prod_id", this._productId);
        map.put("dev_pload", this._devload);
        map.put("pur_state", this._purState);
        map.put("package", this._package);
        map.put("os", this._os);
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        return "PurItem{" +
                "_transId='" + _transId + '\'' +
                ", _transDate='" + _transDate + '\'' +
                ", _purToken='" + _purToken + '\'' +
                ", _orderId='" + _orderId + '\'' +
                ", _purTime='" + _purTime + '\'' +
                ", _devload='" + _devload + '\'' +
                ", _productId='" + _productId + '\'' +
                ", _purState='" + _purState + '\'' +
                ", _package='" + _package + '\'' +
                ", _os='" + _os + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this._devload);
        dest.writeString(this._orderId);
        dest.writeString(this._transId);
        dest.writeString(this._transDate);
        dest.writeString(this._package);
        dest.writeString(this._os);
        dest.writeString(this._productId);
        dest.writeString(this._purState);
        dest.writeString(this._purTime);
        dest.writeString(this._purToken);
    }

    /**
     * Parcelable needs this to rebuild instances; it delegates to the private Parcel constructor.
     */
    public static final Creator<PurItem> CREATOR = new Creator<PurItem>() {
        @Override
        public PurItem createFromParcel(Parcel in) {
            return new PurItem(in);
        }

        @Override
        public PurItem[] newArray(int size) {
            return new PurItem[size];
        }
    };
}
