// Stand-in for the host platform: services named in the /services.properties resource.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    /** One instance per name, of the class the resource names for it. */
    public static synchronized Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) {
            Properties props = new Properties();
            try (InputStream in = ServiceFactory.class.getResourceAsStream("/services.properties")) {
                if (in != null) {
                    props.load(in);
                }
                String className = props.getProperty(name);
                if (className == null) {
                    throw new IllegalArgumentException("No service named " + name);
                }
                service = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + name, e);
            }
            SERVICES.put(name, service);
        }
        return service;
    }
}
