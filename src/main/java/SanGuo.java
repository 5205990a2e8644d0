import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SanGuo extends MIDlet {

    Display	display = Display.getDisplay(this);
    GameCanvas	canvas = new GameCanvas(this);

    public void startApp() {
        display.setCurrent(canvas);
		// The render thread is created only once, so a resume after pauseApp reuses the running
		// thread instead of starting a second one.
		if(canvas.thread == null){
			canvas.thread = new Thread(canvas);
			canvas.thread.start();
		}
    }

    public void destroyApp(boolean unconditional) {
		// The link menu (a card on the trade board) and a linked battle leave the last save as it was
		if (canvas.state != 13 && canvas.state != 21) {
			canvas.saveGame();
		}
    }

    public void pauseApp() {
		canvas.pauseGame();
    }

}
