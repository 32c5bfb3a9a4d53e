/*
 * Gson-mapped response of a mobile login. It holds a top-level status string and a nested Data
 * object, which carries the keys, tokens, user type and SDK URL from the same JSON. Every accessor
 * only stores or returns its field, so null checks are left to callers.
 */
package com.lordera.agent.data.model.auth;

import com.google.gson.annotations.SerializedName;

public class LoginMobileModel {

    /**
     * Left null when the JSON has no data key, so callers must check it before reading the nested
     * tokens.
     */
    @SerializedName("data")
    private Data data;

    @SerializedName("status")
    private String status;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A non-static inner class, so building one in code needs an enclosing instance, as in
     * model.new Data().
     */
    public class Data {

        /**
         * Declared as Integer rather than int, so a missing user_type stays null instead of 0;
         * unboxing it without a check throws NullPointerException.
         */
        @SerializedName("user_type")
        private Integer userType;

        @SerializedName("qismo_key")
        private String qismoKey;

        @SerializedName("identity_token")
        private String identityToken;

        @SerializedName("qismo_token")
        private String qismoToken;

        @SerializedName("sdk_url")
        private String sdkUrl;

        public String getIdentityToken() {
            return identityToken;
        }

        public void setIdentityToken(String identityToken) {
            this.identityToken = identityToken;
        }

        public String getQismoKey() {
            return qismoKey;
        }

        public void setQismoKey(String qismoKey) {
            this.qismoKey = qismoKey;
        }

        public String getQismoToken() {
            return qismoToken;
        }

        public void setQismoToken(String qismoToken) {
            this.qismoToken = qismoToken;
        }

        public String getSdkUrl() {
            return sdkUrl;
        }

        public void setSdkUrl(String sdkUrl) {
            this.sdkUrl = sdkUrl;
        }

        public Integer getUserType() {
            return userType;
        }

        public void setUserType(Integer userType) {
            this.userType = userType;
        }

    }
}
