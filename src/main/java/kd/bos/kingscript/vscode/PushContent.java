/*
 * A message between the page and VS Code: an action, the class and page it belongs to, and its
 * property map. pushMessage sends it as JSON to the VS Code session named by the view's "session"
 * parameter.
 */
package kd.bos.kingscript.vscode;

import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class PushContent {

    private String action;
    private String pushClass;
    private String pageId;
    private Map<String, Object> propValue;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setPushClass(String pushClass) {
        this.pushClass = pushClass;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Map<String, Object> getPropValue() {
        return propValue;
    }

    public void setPropVaule(Map<String, Object> propValue) {
        this.propValue = propValue;
    }

    public void pushMessage(IFormView view) {
        String session = (String) view.getFormShowParameter().getCustomParam("session");
        PushServiceHelper.push(new PushMessage(PushMessageRange.Session, session, SerializationUtils.toJsonString(this)));
    }
}
