/*
 * One read-only class covers both account shapes, so the keys a shape lacks parse to null, and
 * type to 0. Gson fills the fields by key name; there are no setters, and callers choose which
 * fields apply.
 */
package com.lordera.agent.data.model.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The signed-in account's profile. Admin profiles carry the company fields and billing emails,
 * agent profiles the assigned roles; email_address is preferred over email where both exist.
 */
public class DataProfile {

    @SerializedName("name")
    @Expose
    private String name;

    /**
     * email and emailAddress are parsed separately; the class itself never picks between them, so
     * the preference is up to the caller.
     */
    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("email_address")
    @Expose
    private String emailAddress;

    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;

    /**
     * An int code, 0 when the key is absent.
     */
    @SerializedName("type")
    @Expose
    private int type;

    @SerializedName("company_name")
    @Expose
    private String companyName;

    @SerializedName("address")
    @Expose
    private String address;

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    @SerializedName("industry")
    @Expose
    private String industry;

    /**
     * Null, not empty, when billing_emails is absent, so callers need a null check before
     * iterating; the same holds for assignedAgentRoles.
     */
    @SerializedName("billing_emails")
    @Expose
    private List<BillingEmail> billingEmails;

    @SerializedName("assigned_agent_roles")
    @Expose
    private List<AssignedAgentRolesItem> assignedAgentRoles;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getType() {
        return type;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getIndustry() {
        return industry;
    }

    public List<BillingEmail> getBillingEmails() {
        return billingEmails;
    }

    public List<AssignedAgentRolesItem> getAssignedAgentRoles() {
        return assignedAgentRoles;
    }
}
