/*
 * User profile record read by the Firebase Realtime Database mapper through its no-argument
 * constructor and its accessors. Purchase-related fields start with fixed defaults: "0" for the
 * two pk strings, false for both paid flags and empty sync dates. All other strings start null.
 * The accessors use names in the style of getUserEmail and isUserIsPaid, while toMap keys come
 * from the field names, such as uEmail and uIsPaid. Check which naming a stored record uses before
 * reading it back.
 */
package apps.syst.com.devbib.Models;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class User implements Serializable {
    private String uId;
    private String uld;
    private String uem;
    private String udn;
    private String uDisplayName;
    private String uBday;
    private String uEmail;
    private String uLoc;
    private String uPkAds;
    private String uPkSync;
    private String uLoginDate;
    private boolean uIsPaid;
    private boolean uIsPaidSync1yr;
    private String uPhone;
    private String uPhotoUrl;
    private String uSyncStartDate;
    private String uSyncEndDate;
    // Default constructor required for calls to DataSnapshot.getValue(User.class)
    public User() {
        // The pk flags are strings holding "0", not numbers or booleans.
        this.uPkAds = "0";
        this.uPkSync = "0";
        this.uIsPaid = false;
        this.uIsPaidSync1yr = false;
        this.uSyncStartDate = "";
        this.uSyncEndDate = "";
    }

    public String getUserBday() {
        return uBday;
    }

    public String getUserDisplayName() {
        return uDisplayName;
    }

    public String getUserEmail() {
        return uEmail;
    }

    public String getUserId() {
        return uId;
    }

    public String getUserLoc() {
        return uLoc;
    }

    public String getUserLoginDate() {
        return uLoginDate;
    }

    public String getUserPhone() {
        return uPhone;
    }

    public String getUserPhotoUrl() {
        return uPhotoUrl;
    }

    public String getuPkAds() {
        return uPkAds;
    }

    public String getuPkSync() {
        return uPkSync;
    }

    public String getuSyncEndDate() {
        return uSyncEndDate;
    }

    public String getuSyncStartDate() {
        return uSyncStartDate;
    }

    public boolean isUserIsPaid() {
        return uIsPaid;
    }

    public boolean isuIsPaidSync1yr() {
        return uIsPaidSync1yr;
    }

    public void setUserBday(String uBday) {
        this.uBday = uBday;
    }

    public void setUserDisplayName(String uDisplayName) {
        this.uDisplayName = uDisplayName;
    }

    public void setUserEmail(String uEmail) {
        this.uEmail = uEmail;
    }

    public void setUserId(String uId) {
        this.uId = uId;
    }

    public void setUserIsPaid(boolean uIsPaid) {
        this.uIsPaid = uIsPaid;
    }

    public void setUserLoc(String uLoc) {
        this.uLoc = uLoc;
    }

    public void setUserLoginDate(String uLoginDate) {
        this.uLoginDate = uLoginDate;
    }

    public void setUserPhone(String uPhone) {
        this.uPhone = uPhone;
    }

    public void setUserPhotoUrl(String uPhotoUrl) {
        this.uPhotoUrl = uPhotoUrl;
    }

    public void setuIsPaidSync1yr(boolean uIsPaidSync1yr) {
        this.uIsPaidSync1yr = uIsPaidSync1yr;
    }

    public void setuPkAds(String uPkAds) {
        this.uPkAds = uPkAds;
    }

    public void setuPkSync(String uPkSync) {
        this.uPkSync = uPkSync;
    }

    public void setuSyncEndDate(String uSyncEndDate) {
        this.uSyncEndDate = uSyncEndDate;
    }

    public void setuSyncStartDate(String uSyncStartDate) {
        this.uSyncStartDate = uSyncStartDate;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("uId", uId);
        map.put("uDisplayName", uDisplayName);
        map.put("uEmail", uEmail);
        map.put("uPhone", uPhone);
        map.put("uLoginDate", uLoginDate);
        map.put("uIsPaid", uIsPaid);
        return map;
    }

    @Override
    public String toString() {
        return "User{" +
                "uId='" + uId + '\'' +
                ", uDisplayName='" + uDisplayName + '\'' +
                ", uEmail='" + uEmail + '\'' +
                ", uPkAds='" + uPkAds + '\'' +
                ", uPkSync='" + uPkSync + '\'' +
                ", uLoginDate='" + uLoginDate + '\'' +
                ", uIsPaid=" + uIsPaid +
                ", uIsPaidSync1yr=" + uIsPaidSync1yr +
                ", uSyncStartDate='" + uSyncStartDate + '\'' +
                ", uSyncEndDate='" + uSyncEndDate + '\'' +
                '}';
    }
}
