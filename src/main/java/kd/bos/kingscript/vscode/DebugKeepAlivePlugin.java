/*
 * Keeps a remote debug link alive by pushing a "debugSetPCSession" message to one websocket about
 * every second. On creation it stores the current global session id in the target session, sends
 * v=-1 and, if that is delivered, schedules a "keepalive" client callback. Each callback raises a
 * counter kept in txtvalue, sends it and schedules itself again. When a send fails, txtvalue gets
 * the end marker, and a callback also closes the view. The identifytype custom parameter is the
 * websocket id, and with its first 4 and last 5 characters removed it is the session id.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

/**
 * KingScript 调试保活插件
 */
public class DebugKeepAlivePlugin extends AbstractFormPlugin{
    // 远程调试结束时文本内容
    public static final String DEBUG_IS_END = "debug is end";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String identifytype = (String) getView().getFormShowParameter().getCustomParam("identifytype");
        if(identifytype!=null) {
            // 去掉前4位和后5位得到sessionId
            String sessionId = identifytype.substring(4, identifytype.length() - 5);
            SessionDAO sessionDAOTmp = SessionDAOFactory.getSessionDAO(sessionId);
            sessionDAOTmp.setAttribute("pcSessionId",RequestContext.get().getGlobalSessionId());

            Map<String, String> map = new HashMap<>(16);
            map.put("method", "debugSetPCSession");
            map.put("v", "-1");
            if (sendMsg(map)) {
                // 1000 ms until the first keepalive callback.
                this.getView().addClientCallBack("keepalive", 1000);
            } else {
                this.getModel().setValue("txtvalue", DEBUG_IS_END);
            }
        }else {
            this.getModel().setValue("txtvalue", DEBUG_IS_END);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String value = (String) this.getModel().getValue("txtvalue");
        // The counter restarts at 1 when txtvalue is blank or holds the end marker; "5" becomes 6.
        // A non-numeric value makes parseLong throw.
        long currentValue = 1;
        if(StringUtils.isNotBlank(value) && !DEBUG_IS_END.equals(value)){
            currentValue = Long.parseLong(value);
            currentValue = currentValue+1;
        }

        Map<String, String> map = new HashMap<>(16);
        map.put("method", "debugSetPCSession");
        // 记录当前用户名
        StringBuilder sb=new StringBuilder();
        sb.append(RequestContext.get().getUserName());
        map.put("v",String.valueOf(currentValue) );
        if(sendMsg(map)){
            // The new count is saved so the next callback continues from it.
            this.getModel().setValue("txtvalue",currentValue );
            this.getModel().setValue("userinfo", sb.toString());
            this.getView().addClientCallBack("keepalive", 1000);
        }else {
            this.getModel().setValue("txtvalue", DEBUG_IS_END);
            this.getView().close();
        }

    }

    private boolean sendMsg(Map<String,String> msg) {
        String identifytype = (String)getView().getFormShowParameter().getCustomParam("identifytype");
        if(identifytype!=null){
            String sessionId = identifytype.substring(4,identifytype.length()-5);
            List<String> socketIds = WebSocketIdReader.getWebSocketIds(RequestContext.get().getAccountId(), sessionId);
            // A message goes out only when identifytype is among the websocket ids registered for
            // this account and session.
            if(socketIds == null || socketIds.isEmpty()){
                return false;
            }else{
                if(!socketIds.contains(identifytype)){
                    return false;
                }
            }


            PushMessage message = new PushMessage(PushMessageRange.RootPage, identifytype, msg);
            List<String> list = new ArrayList<>(1);
            list.add(identifytype);
            PushMessagePublisher.sendPushMessage(list, message);
        }
        // With no identifytype nothing is sent, yet true is still returned.
        return true;
    }

}
