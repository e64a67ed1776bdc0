// Stand-in for the host platform: the current ISV (developer) identity.
package kd.bos.isv;

public class ISVInfo {
    private final String id;

    ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
