// Stand-in for the host platform: anchor class for the script view resource.
package kd.bos.metadata.deploy;

public class DeployScriptBinder {
}
