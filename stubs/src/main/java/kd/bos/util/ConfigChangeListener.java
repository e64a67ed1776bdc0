// Stand-in for the host platform: callback for a changed configuration value.
package kd.bos.util;

@FunctionalInterface
public interface ConfigChangeListener {
    void onChange(String key, Object newValue);
}
