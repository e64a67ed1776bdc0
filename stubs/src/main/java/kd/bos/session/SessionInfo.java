// Stand-in for the host platform: a session's login data, read from its attributes.
package kd.bos.session;

import java.util.Map;

public class SessionInfo {
    private final Map<String, String> attributes;

    SessionInfo(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getGloableSessionId() {
        return attributes.get("globalSessionId");
    }

    public String getTenantId() {
        return attributes.get("tenantId");
    }

    public String getOrgId() {
        return attributes.get("orgId");
    }

    public String getLoginTime() {
        return attributes.get("loginTime");
    }

    public String getYzjAppId() {
        return attributes.get("yzjAppId");
    }

    public String getYzjAppTicket() {
        return attributes.get("yzjAppTicket");
    }

    public String getApi3rdAppId() {
        return attributes.get("api3rdAppId");
    }

    public String getOperationType() {
        return attributes.get("operationType");
    }

    public String getAuthType() {
        return attributes.get("authType");
    }

    public String getUserOpenId() {
        return attributes.get("userOpenId");
    }

    public String getAccountId() {
        return attributes.get("accountId");
    }

    public String getUid() {
        return attributes.get("uid");
    }

    public String getUserId() {
        return attributes.get("userId");
    }

    public String getUserType() {
        return attributes.get("userType");
    }

    public String getUserName() {
        return attributes.get("userName");
    }
}
