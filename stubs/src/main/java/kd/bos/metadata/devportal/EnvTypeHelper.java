// Stand-in for the host platform: the environment type, from the setting kd.env.type (default Dev).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {

    public enum EnvType {
        Dev, Product
    }

    public static EnvType getCurrentEnvType() {
        return EnvType.valueOf(System.getProperty("kd.env.type", "Dev"));
    }

    public static boolean isProductEnv() {
        return getCurrentEnvType() == EnvType.Product;
    }
}
