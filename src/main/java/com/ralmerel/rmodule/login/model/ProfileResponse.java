/*
 * Gson model for a user profile response. The top-level object wraps a single account, whose
 * nested lists describe linked IDs and subscribed services. The getters on the outer class read
 * straight through to account fields.
 */
package com.ralmerel.rmodule.login.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every getter dereferences account, so the JSON must contain an account object or the getter
 * throws NullPointerException.
 */
public class ProfileResponse {

    @Expose
    @SerializedName("account")
    public Account account;

    /**
     * A missing age returns 0; otherwise the string is parsed, so "34" gives 34 and a non-numeric
     * value throws NumberFormatException.
     */
    public int getAge() {
        return account.age == null ? 0 : Integer.parseInt(account.age);
    }
    public String getCountry() {
        return account.country;
    }

    /**
     * The display name comes from displayUserID, not from userID.
     */
    public String getDisplayName() { return account.displayUserID; }
    public String getDateOfBirth() { return account.dateOfBirth; }
    /**
     * The third-party type is read from the account's userIDType field.
     */
    public String getThirdPartyType() {
        return account.userIDType;
    }
    public String getUserID() {
        return account.userID;
    }
    public String getUserNo() {
        return account.userNo;
    }

    /**
     * Every profile value is kept as a String, including flags and the age, so callers convert it
     * themselves as getAge does.
     */
    public static class Account {
        @Expose
        @SerializedName("authUser")
        public String authUser;
        @Expose
        @SerializedName("blacklist")
        public String blacklist;
        @Expose
        @SerializedName("isService")
        public String isService;
        @Expose
        @SerializedName("isSubscribe")
        public String isSubscribe;
        @Expose
        @SerializedName("userID")
        public String userID;
        @Expose
        @SerializedName("changePw")
        public String changePw;
        @Expose
        @SerializedName("userNo")
        public String userNo;
        @Expose
        @SerializedName("periodPW")
        public String periodPW;
        @Expose
        @SerializedName("lgAccount")
        public String lgAccount;
        @Expose
        @SerializedName("displayUserID")
        public String displayUserID;
        @Expose
        @SerializedName("userIDType")
        public String userIDType;
        @Expose
        @SerializedName("dateOfBirth")
        public String dateOfBirth;
        @Expose
        @SerializedName("age")
        public String age;
        @Expose
        @SerializedName("countryName")
        public String countryName;
        @Expose
        @SerializedName("country")
        public String country;
        @Expose
        @SerializedName("toEmailId")
        public String toEmailId;
        /**
         * Both lists start as null and remain null when the JSON omits them, rather than becoming
         * empty lists.
         */
        @Expose
        @SerializedName("userIDList")
        public List<UserIDList> userIDList = null;
        @Expose
        @SerializedName("serviceList")
        public List<ServiceList> serviceList = null;
    }

    /**
     * One subscribed service entry with its code, name, service flag and join date.
     */
    public static class ServiceList {

        @Expose
        @SerializedName("svcCode")
        public String svcCode;
        @Expose
        @SerializedName("svcName")
        public String svcName;
        @Expose
        @SerializedName("isService")
        public String isService;
        @Expose
        @SerializedName("joinDate")
        public String joinDate;

    }

    /**
     * Groups the account's linked identities into two lists, either of which may be null.
     */
    public static class UserIDList {

        @SerializedName("thirdPartyIDList")
        public List<ThirdPartyIDList> thirdPartyIDList = null;
        @SerializedName("lgeIDList")
        public List<LgeIDList> lgeIDList = null;
    }

    public static class LgeIDList {

        @Expose
        @SerializedName("lgeIDType")
        public String lgeIDType;
        @Expose
        @SerializedName("userID")
        public String userID;

    }

    public static class ThirdPartyIDList {

        @Expose
        @SerializedName("thirdParty")
        public String thirdParty;
        @Expose
        @SerializedName("thirdPartyID")
        public String thirdPartyID;

    }

}
