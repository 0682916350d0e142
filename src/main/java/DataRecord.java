/**
 * Plain data holder: public kind and flag bytes, short and int arrays, map items and actions.
 */
public final class DataRecord {

	public byte kind;
	public int[] ints;
	public short[] shorts;
	public short[] shorts2;
	public short count;
	public short index;
	public byte flag;
	public MapItem[] items;
	public MapAction[] actions;
	public byte[] bytes;
	public short[] shorts3;
	public byte flag2;

}
