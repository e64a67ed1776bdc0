// Stand-in for the host platform: parameters of a metadata deploy.
package kd.bos.metadata.deploy;

public class DeployParameter {
    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }
}
