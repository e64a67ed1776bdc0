// Stand-in for the host platform: database routes (one database here).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute();
}
