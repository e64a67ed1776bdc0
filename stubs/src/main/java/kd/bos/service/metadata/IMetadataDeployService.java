// Stand-in for the host platform: a service that deploys metadata files.
package kd.bos.service.metadata;

import java.util.List;

public interface IMetadataDeployService {
    MetadataDeployResult deploy(List<MetadataDeployFile> files);
}
