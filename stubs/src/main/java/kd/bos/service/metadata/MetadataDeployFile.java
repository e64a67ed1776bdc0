// Stand-in for the host platform: a metadata file handed to a deploy service.
package kd.bos.service.metadata;

public class MetadataDeployFile {
    private final String fileName;
    private final byte[] content;
    private final String appGroup;

    public MetadataDeployFile(String fileName, byte[] content, String appGroup) {
        this.fileName = fileName;
        this.content = content;
        this.appGroup = appGroup;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContentBytes() {
        return content;
    }

    public String getAppGroup() {
        return appGroup;
    }
}
