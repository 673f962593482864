/*
 * A plain Serializable bean whose getters and setters hold the details of a credential request.
 * Being Serializable lets it travel as an Intent extra, and the tests read it back from the login
 * Intent with getSerializableExtra.
 */
package com.ralvalor.uaac.data.bean;

import java.io.Serializable;

/**
 * What getCredential hands to the login activity in the "third_app_info" extra.
 */
public class ThirdAppInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java serialization from computing one from the class shape,
     * so adding a method does not break deserialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The tests expect this to equal the messageId passed to getCredential, such as "m1".
     */
    private String messageId;
    /**
     * An empty packageName argument to getCredential is expected to arrive here as the caller's
     * package name.
     */
    private String packageName;
    private String appId;
    private String orgId;
    /**
     * Holds the area code as given to getCredential, such as "110000".
     */
    private String networkAreaCode;
    private String version;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getNetworkAreaCode() {
        return networkAreaCode;
    }

    public void setNetworkAreaCode(String networkAreaCode) {
        this.networkAreaCode = networkAreaCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
