/*
 * Checks developer-portal permissions. hasPermission asks the permission service about the current
 * user on "pc_devportal_main" for one permission item. hasViewPermission switches the thread's
 * request context to one built from another session's stored attributes and checks a fixed item.
 * It then puts the caller's context back.
 */
package kd.bos.kingscript.vscode;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

public class DevPortalPermissionUtil {
    public static boolean hasPermission(String permItem) {
        int flag = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),  0L, null, "pc_devportal_main", permItem);
        // Only a result of 1 counts as granted; any other value means denied.
        return flag == 1;
    }
    
    public static boolean hasViewPermission(String session) {
        RequestContext requestContext = RequestContext.get();
        
        // 临时切换到指定会话的上下文进行权限校验
        initSessionContext(session);
        
        boolean has = hasPermission("47150e89000000ac");
        
        RequestContext.set(requestContext);
        
        return has;
    }
    
    public static void initSessionContext(String session) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(session);
        // These stored session attributes are what SessionManager uses to rebuild the session
        // info.
        Map<String, String> map = sessionDAO.getAttributesAsMap("tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId", "uid", "loginOrg", "client", "api3rdAppId", "api3rdAppNum");
        SessionInfo pcSessionInfo = SessionManager.getSessionInfo(map);
        // 未知或过期的会话也切换到空上下文，不再以当前用户校验
        RequestContext ctx = RequestContext.create();
        if (pcSessionInfo == null) {
            return;
        }
        
        ctx.setLocalSessionId(pcSessionInfo.getGloableSessionId());
        ctx.setTenantCode(pcSessionInfo.getTenantId());
        // orgId is parsed only when present; a non-numeric value throws NumberFormatException.
        if (pcSessionInfo.getOrgId() != null)
            ctx.setOrgId(Long.parseLong(pcSessionInfo.getOrgId()));
        ctx.setLoginTime(pcSessionInfo.getLoginTime());
        ctx.setYzjAppId(pcSessionInfo.getYzjAppId());
        ctx.setYzjAppTicket(pcSessionInfo.getYzjAppTicket());
        ctx.setApi3rdAppId(pcSessionInfo.getApi3rdAppId());
        ctx.setOperationType(pcSessionInfo.getOperationType());// 运营类型
        ctx.setAuthType(pcSessionInfo.getAuthType());// 登录来源类型
        ctx.setUserOpenId(pcSessionInfo.getUserOpenId());
        ctx.setAccountId(pcSessionInfo.getAccountId());
        ctx.setTenantId(pcSessionInfo.getTenantId());
        ctx.setUid(pcSessionInfo.getUid());
        ctx.setUserId(pcSessionInfo.getUserId());
        // The global session id is the session passed in, not a value read from the session info.
        ctx.setGlobalSessionId(session);
        ctx.setUserType(pcSessionInfo.getUserType());
        ctx.setUserName(pcSessionInfo.getUserName());
    }
}
