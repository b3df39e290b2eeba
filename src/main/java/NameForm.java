/*
 * Shows a player-name form with one text field. When the save command is chosen, it stores the
 * typed text, or "Player" if the field is empty. It then asks the parent canvas to open its menu
 * and makes that canvas current. Labels come from Strings.getString, and getName returns the
 * stored name.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form implements CommandListener {
	private String name;

	private Display display;
	private TilesCanvas parentScreen;
	
	private TextField nameField;
	private Command saveCommand;

	public NameForm(Display display, TilesCanvas parentScreen) {
		super(Strings.getString(2));

		this.display = display;
		this.parentScreen = parentScreen;
		
		setCommandListener(this);
		
		name = "Player";		
		// The field accepts any characters, at most 11 of them.
		nameField = new TextField(Strings.getString(25) + ":", "", 11, TextField.ANY);
		append(nameField);

		resetField();

		saveCommand = new Command(Strings.getString(26), Command.OK, 1);
		addCommand(saveCommand);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			readName();
			parentScreen.openMenu();
			display.setCurrent(parentScreen);
		}
	}

	private void resetField() {
		nameField.setString("");
	}

	private void readName() {
		name = nameField.getString();
		if (name.length()==0) { 
			name = "Player";
		}
	}
	
	public final String getName() {
		return name;
	}
}
