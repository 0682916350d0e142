/**
 * An action bound to a map, as a DataRecord lists it.
 */
public final class MapAction {
}
