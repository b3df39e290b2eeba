/**
 * Table of the game's fixed English texts, looked up by position: getString(id) returns entry id
 * of the single language row. Indices are fixed by order; for example 2 is the high-scores title,
 * 4 the how-to-play label and 35 the game description, so inserting or reordering entries shifts
 * every caller's text. An out-of-range id throws ArrayIndexOutOfBoundsException.
 */
public final class Strings {

	private static final String STRINGS[][] = {
    {
        "Resume",
        "New game",
        "High scores",
        "Game controls",
        "How to play",
        "Credits",
        "Quit",
        "Loading, please wait...",
        "Presents",
        "Level",
        "No More Move!",
        "You Win",
        "Level Completed",
        "Press 5 to Start",
        "Controls",
        "Keys",
        "Actions",
        "Move up",
        "Move down",
        "Move left",
        "Move right",
        "Select or Fire",
        "Menu",
        "Pause",
        "Paused",
        "Enter your name",
        "OK",
        "Actions",
        "Score",
        "Sound On",
        "Sound Off",
        "Music On",
        "Music Off",
        "Highscore",
        "Move diagonally",
        "Tiles Collector is a very simple and addictive game of greed. Try to capture as many numbers as possible without boxing yourself in. \n" +
        "The object of the game is to eliminate as many tiles as you can until you can no longer move the target. \n"
    }
};

	public static String getString(int id) {
		return STRINGS[0][id];
	}
}
