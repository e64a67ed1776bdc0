// Stand-in for the host platform: exports records of one entity into a file of the temp file cache.
package kd.bos.metadata.deploy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CustomMetaDeploy {
    private final IDataEntityType type;
    private final String tag;

    public CustomMetaDeploy(IDataEntityType type, IDataEntityType langType, String tag) {
        this.type = type;
        this.tag = tag;
    }

    /** Writes the records with these ids (DeployText format) and returns the file's URL. */
    public String exportUrlFile(String[] ids, Map<String, Object> result) {
        var rows = BusinessDataServiceHelper.loadFromCache(type.getName(),
                new QFilter("id", "in", Arrays.asList(ids)).toArray()).values();
        String text = DeployText.write(rows.stream().map(DynamicObject::getValues).toList());
        String fileName = tag + ".json";
        try {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 5000);
            result.put("fileName", fileName);
            result.put("count", rows.size());
            return url;
        } catch (Exception e) {
            throw new IllegalStateException("export of " + tag + " failed", e);
        }
    }
}
