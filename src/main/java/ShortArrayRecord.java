/**
 * Plain holder pairing a kind byte with an array of short values.
 */
public final class ShortArrayRecord {

	public byte kind;
	public short[] values;
}
