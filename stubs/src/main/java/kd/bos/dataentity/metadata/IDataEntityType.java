// Stand-in for the host platform: an entity type, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
