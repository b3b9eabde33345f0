// Stand-in for the host platform interface kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type: its name and its column (alias).
 */
public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
