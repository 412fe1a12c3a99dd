import javax.microedition.lcdui.Image;

public class Sprite {
    public Image[] frames;
    public int frameIndex;

    public Sprite(int maxFrames) {
        frames = new Image[maxFrames];
        // Starts at -1, which is never a valid index into frames.
        frameIndex = -1;
    }
}
