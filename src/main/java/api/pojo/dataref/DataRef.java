package api.pojo.dataref;

/**
 * A position in a data source that the host saves and later hands back through goToRef.
 */
public abstract class DataRef {
}
