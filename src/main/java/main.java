/*
 * Runs the game as a MIDlet: the canvas is built once, then shown and started on each startApp,
 * has its key state reset on pause, and is stopped on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class main extends MIDlet {

  private Display display;
  private VolleyBallCanvas gameScreen;
  
  public boolean started = false;

  public main() {
    gameScreen = new VolleyBallCanvas(this);
  }

  public void startApp() throws MIDletStateChangeException {
    // Only this lookup is guarded; the two lines below run on every start, including a resume
    // after pauseApp.
    if (this.display == null)
      display = Display.getDisplay(this);
      display.setCurrent(this.gameScreen);
      gameScreen.startGame();
  }

  public void pauseApp() {
		VolleyBallCanvas.resetKey();
  }

  public void destroyApp(boolean unconditional) {
      gameScreen.stopGame();
      notifyDestroyed();
  }

  //Closes the application.
  public void exitRequested() {
      this.destroyApp(false);
  }
}
