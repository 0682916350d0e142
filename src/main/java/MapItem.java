/**
 * An item placed on a map, as a DataRecord lists it.
 */
public final class MapItem {
}
