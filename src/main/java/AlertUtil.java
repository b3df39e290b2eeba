/*
 * Shows the game description from Strings in an alert titled with the how-to-play label; it stays
 * until dismissed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class AlertUtil {
	private AlertUtil() {
	}
	
	private static String message = Strings.getString(35);
	
	public static void showAlert(Display disp) {
		Alert alert;

		alert = new Alert(Strings.getString(4));
		alert.setTimeout(Alert.FOREVER);
		alert.setString(message);
		disp.setCurrent(alert);
	}
}
