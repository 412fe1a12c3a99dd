/*
 * Creates the AppHost and starts the game once, from the constructor. startApp attaches the canvas
 * to the display on its first call, and destroyApp stops the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    public MainApp() {
        if (AppHost.instance == null) {
            AppHost.instance = new AppHost(this);
            AppHost.initGame();
            AppHost.display = null;
        }
    }

    @Override
    public void startApp() {
        if (AppHost.display == null) {
            AppHost.display = Display.getDisplay(this);
            AppHost.display.setCurrent(AppHost.instance);
        }
        AppHost.instance.showNotify();
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
        AppHost.stopGame();
    }
}
