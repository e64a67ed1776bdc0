// Stand-in for the host platform: base of bill plug-ins (they receive their toolbars' item clicks).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
