/*
 * Starts the game as a MIDlet and publishes itself, the display, the canvas and the name-entry
 * form through static fields. startApp creates the canvas once, then shows either the canvas (and
 * pops the state pushed by pauseApp) or the name form when the current state is 15. showNameEntry
 * builds a form with a 4-character field and two commands. commandAction either stores the name at
 * GameEngine.nameEntryIndex and saves, or discards it, and both paths return to the canvas with
 * popState.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class appMIDlet extends MIDlet implements CommandListener {
   /**
    * Set in the constructor, before startApp creates the GameCanvas whose constructor passes it to
    * ResourcePack.
    */
   public static appMIDlet midlet = null;
   public static GameCanvas gameCanvas = null;
   public static Form scoreForm = null;
   public static TextField nameField = null;
   public static Display display = null;

   public appMIDlet() {
      midlet = this;
      display = Display.getDisplay(this);
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

   public void pauseApp() {
      if(gameCanvas != null && GameCanvas.stateHistory[0] != 15) {
         // Pushes state 2, which keeps the previous state in slot 1. startApp pops it back on
         // resume. While the name form shows, 15 stays current so that resuming shows it again.
         GameCanvas.pushState((byte)2);
      }

   }

   public void startApp() throws MIDletStateChangeException {
      if(gameCanvas == null) {
         gameCanvas = new GameCanvas();
      }

      // On the first start, both history slots hold 5, so this pop leaves 5 current.
      if(GameCanvas.stateHistory[0] != 15) {
         display.setCurrent(gameCanvas);
         GameCanvas.popState();
      } else {
         display.setCurrent(scoreForm);
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      // Only the first command's path stores the name, saves the whole game and drops the form.
      // The second leaves the form and field allocated and the name slot unchanged.
      if(command.getLabel() == "确定") {
         GameEngine.highScoreNames[GameEngine.nameEntryIndex] = nameField.getString();
         GameResources.saveGame();
         display.setCurrent(gameCanvas);
         GameCanvas.popState();
         nameField = null;
         scoreForm = null;
         System.gc();
      } else if(command.getLabel() == "取消") {
         display.setCurrent(gameCanvas);
         GameCanvas.popState();
      }

   }

   public final void showNameEntry() {
      scoreForm = new Form("进入富豪榜");
      Command okCommand = new Command("确定", Command.BACK, 1);
      Command cancelCommand = new Command("取消", Command.SCREEN, 2);
      // The field accepts at most 4 characters.
      nameField = new TextField("请输入名字(4个):", "", 4, TextField.URL);
      scoreForm.addCommand(okCommand);
      scoreForm.addCommand(cancelCommand);
      scoreForm.append(nameField);
      display.setCurrent(scoreForm);
      scoreForm.setCommandListener(this);
   }
}
