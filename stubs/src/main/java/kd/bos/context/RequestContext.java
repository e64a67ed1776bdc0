// Stand-in for the host platform: the current request context, one per thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private String userId;
    private String userName;
    private String userType;
    private String userOpenId;
    private String uid;
    private String accountId;
    private String tenantId;
    private String tenantCode;
    private String globalSessionId;
    private String localSessionId;
    private String loginTime;
    private String yzjAppId;
    private String yzjAppTicket;
    private String api3rdAppId;
    private String operationType;
    private String authType;

    /** The thread's context; an empty one is made current when none is set. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : create();
    }

    public static RequestContext create() {
        RequestContext ctx = new RequestContext();
        CURRENT.set(ctx);
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return userId;
    }

    /** Also sets the numeric current user id when the text is a number. */
    public void setUserId(String userId) {
        this.userId = userId;
        try {
            currUserId = userId == null ? 0L : Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            currUserId = 0L;
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        this.yzjAppTicket = yzjAppTicket;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
