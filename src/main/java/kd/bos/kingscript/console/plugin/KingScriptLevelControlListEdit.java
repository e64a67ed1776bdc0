/*
 * List plugin for the level control list. Its "sync" toolbar button calls
 * ScriptPathSecurityCache.clearTimeoutControl with null, then shows a localized success
 * notification for 3000 milliseconds.
 */
package kd.bos.kingscript.console.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.kingscript.console.control.cache.ScriptPathSecurityCache;
import kd.bos.list.plugin.AbstractListPlugin;

public class KingScriptLevelControlListEdit extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("sync".equals(evt.getItemKey())) {
            ScriptPathSecurityCache.clearTimeoutControl(null);
            this.getView().showSuccessNotification(ResManager.loadKDString("同步成功，一分钟后生效。",
                    "KingScriptLevelControlListEdit_0", "bos-kingscript-console", new Object[0]), 3000);
        }
    }
}
