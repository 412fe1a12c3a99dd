import javax.microedition.lcdui.Image;

public class Sprite {
    public Image[] images;
    public int frameIndex;
    // The resource the image was loaded from; readSpriteBytes reads its palette.
    public int resourceId;

    public Sprite(int maxFrames) {
        images = new Image[maxFrames];
        // Starts at -1, which is never a valid index into images.
        frameIndex = -1;
    }
}
