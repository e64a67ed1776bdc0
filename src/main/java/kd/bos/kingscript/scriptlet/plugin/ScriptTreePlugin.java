/*
 * Fills the isv field of each newly created record with the current ISV id, leaving it untouched
 * when that id is null.
 */
package kd.bos.kingscript.scriptlet.plugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.servicehelper.ISVServiceHelper;

public class ScriptTreePlugin extends AbstractBasePlugIn {
    private static final String ISV = "isv";

    @Override
    public void afterCreateNewData(EventObject e) {
        String currentISV = ISVServiceHelper.getISVInfo().getId();

        if (currentISV != null) {
            this.getModel().setValue(ISV, currentISV);
        }
    }
}
