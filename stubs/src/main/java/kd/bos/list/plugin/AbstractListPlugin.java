// Stand-in for the host platform: base of list plug-ins (they receive their toolbars' item clicks).
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
