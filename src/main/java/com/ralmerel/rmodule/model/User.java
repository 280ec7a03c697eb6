/*
 * Signed-in user record holding identity fields, the access and refresh tokens, the backend URL
 * and a token expiry value. All of these are final and set once by the constructor; only lastUser
 * can change afterwards.
 */
package com.ralmerel.rmodule.model;

public class User {

    public final String userId;
    public final String userNo;
    public final String displayName;
    public final String accountType;
    public final String loginType;
    public final String countryCode;
    public final String accessToken;
    public final String refreshToken;
    public final String oAuthBackendUrl;
    public final long tokenExpiredAt;
    public boolean lastUser;

    /**
     * The argument order puts displayName before userNo, which differs from the field order, so
     * positional calls must follow the constructor's order.
     */
    public User (String userId, String displayName, String userNo, String accountType, String loginType, String countryCode, String accessToken, String refreshToken, String oAuthBackendUrl, long tokenExpiredAt) {
        this.userId = userId;
        this.displayName = displayName;
        this.userNo = userNo;
        this.accountType = accountType;
        this.loginType = loginType;
        this.countryCode = countryCode;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.oAuthBackendUrl = oAuthBackendUrl;
        this.tokenExpiredAt = tokenExpiredAt;
        // lastUser always starts false and changes only through setLastUser.
        this.lastUser = false;
    }

    public void setLastUser (boolean val) {
        lastUser = val;
    }

    @Override
    public String toString () {
        return "User{" +
                "userId='" + userId + '\'' +
                ", userNo='" + userNo + '\'' +
                ", displayName='" + displayName + '\'' +
                ", accountType='" + accountType + '\'' +
                ", loginType='" + loginType + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", oAuthBackendUrl='" + oAuthBackendUrl + '\'' +
                ", tokenExpiredAt=" + tokenExpiredAt +
                '}';
    }
}
