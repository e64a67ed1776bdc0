// Stand-in for the host platform: maps a few data classes to their stored entity.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.kingscript.ScriptI18nInstance;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta_Lang;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta_Lang;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> type) {
        String entity;
        if (type == ScriptI18nInstance.class) {
            entity = "bos_vscode_multilingual_o";
        } else if (type == DynamicPluginDesignMeta.class || type == DynamicPluginDesignMeta_Lang.class) {
            entity = "bos_dynplugin";
        } else if (type == DynamicPluginBindDesignMeta.class || type == DynamicPluginBindDesignMeta_Lang.class) {
            entity = "bos_dynpluginbind";
        } else {
            throw new IllegalArgumentException("no entity for " + type.getName());
        }
        return new MainEntityType(entity);
    }
}
