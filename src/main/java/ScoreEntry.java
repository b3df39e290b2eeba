/**
 * One high-score entry: a player name and the score.
 */
public final class ScoreEntry {
	/**
	 * There are no checks, so a null name or a negative score is stored as given.
	 */
	public ScoreEntry(String n, int s) {
		name = n;
		score = s;
	}

	public String name;
	public int score;
}
