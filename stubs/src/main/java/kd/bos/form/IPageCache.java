// Stand-in for the host platform: text values kept per page between requests.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
