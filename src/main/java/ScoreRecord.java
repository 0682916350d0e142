/**
 * Record of a name, count and level set by the constructor; the boolean argument is not stored,
 * and the default name is empty.
 */
public final class ScoreRecord {

	private int count;
	private int level;

	private String name = "";

	public ScoreRecord() {
	}

	public ScoreRecord(int count, int level, String name, boolean flag) {
		this.count = count;
		this.level = level;
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final int getCount() {
		return count;
	}

	public final int getLevel() {
		return level;
	}

}
