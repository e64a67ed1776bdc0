// Stand-in for the host platform: entity types by name or view file, and app lookups.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        // Any name, even an unknown one, gives a bare type holding only that name, unlike the
        // platform, which loads the entity's metadata.
        return new MainEntityType(name);
    }

    /** Reads a view file: <view entity="stored"><property name="view" field="stored"/>...</view>. */
    public static MainEntityType getDataEntityType(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Map<String, String> fields = new LinkedHashMap<>();
            NodeList props = root.getElementsByTagName("property");
            for (int i = 0; i < props.getLength(); i++) {
                Element p = (Element) props.item(i);
                fields.put(p.getAttribute("name"), p.getAttribute("field"));
            }
            return new ViewEntityType(root.getAttribute("entity"), fields);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad view file " + url, e);
        }
    }

    /** The app with this id, or null. */
    public static AppInfo getAppInfo(String appId) {
        return appId == null || appId.isBlank() ? null : appInfo(new QFilter("id", "=", appId));
    }

    static AppInfo appInfo(QFilter filter) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", filter.toArray());
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(app.getString("id"));
        info.setNumber(app.getString("number"));
        info.setName(app.getString("name"));
        info.setIsv(app.getString("isv"));
        info.setMasterId(idOf(app, "masterid"));
        String cloudId = idOf(app, "bizcloud");
        info.setCloudId(cloudId);
        if (cloudId != null) {
            DynamicObject cloud = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud",
                    new QFilter("id", "=", cloudId).toArray());
            info.setCloudNum(cloud == null ? null : cloud.getString("number"));
        }
        return info;
    }

    // Text of a referenced id (a plain id or a DynamicObject), null when unset.
    private static String idOf(DynamicObject row, String name) {
        DynamicObject ref = row.containsProperty(name) ? row.getDynamicObject(name) : null;
        return ref == null || ref.getPkValue() == null ? null : ref.getPkValue().toString();
    }
}
