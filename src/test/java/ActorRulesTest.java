import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Actor's frame steps, loop and hold, movement, link boxes and mirroring, on a table of one
 * animation with two frames of two steps, each moving 3, -1 a step.
 */
public class ActorRulesTest {
    @BeforeClass
    public static void cacheTheSprite() {
        // The device only, so Image and Graphics work without a MIDlet.
        Emulator.start(false);
        Sprite sprite = new Sprite(1);
        sprite.images[0] = Image.createImage(8, 12);
        UiRenderer.allocCache(2);
        // Slot 0 is the sprite and slot 1 the rect table that the entry at data 0 names.
        UiRenderer.cacheValues[0] = sprite;
        UiRenderer.cacheValues[1] = new byte[] {0, 0, 4, 6};
    }

    /**
     * Entry (sprite slot 0, rect slot 1); the record at 3: flags, 2 frames at 16 and 31, a link
     * entry pointing at link A (x 2, y 3, half size 4 by 5); each frame one part 8 by 12 at +1,
     * -12 and the timing: 2 steps of 3, -1.
     */
    static Actor actor(int animationFlags) {
        byte[] frame = {2, 1, 0, 0, 0, 1, 2, 1, 12, 0, 0, 2, 0, 3, -1};
        byte[] data = new byte[46];
        byte[] head = {1, 0, 1, (byte) animationFlags, 2, 13, 0, 28, 0, 0, 0, 0, 2, 3, 4, 5};
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(frame, 0, data, 16, frame.length);
        System.arraycopy(frame, 0, data, 31, frame.length);
        Actor actor = new Actor();
        actor.data = data;
        actor.selectAnimation(0);
        return actor;
    }

    @Test
    public void framesAdvanceAfterTheirStepsAndHoldAtTheEnd() {
        Actor actor = actor(0);
        actor.advance();
        // The first frame still has one of its two steps to go.
        assertEquals(0, actor.frameIndex);
        assertEquals(3, actor.moveX);
        assertEquals(-1, actor.moveY);
        actor.advance();
        assertEquals(1, actor.frameIndex);
        actor.advance();
        // Movement sums across the frames of one pass.
        assertEquals(6, actor.moveX);
        actor.advance();
        actor.advance();
        // A non-looping animation holds its last frame, and once stopped it moves 0.
        assertEquals(1, actor.frameIndex);
        assertTrue(Actor.isStopped(actor));
        assertEquals(0, actor.moveX);
    }

    @Test
    public void aLoopingAnimationStartsAgain() {
        Actor actor = actor(1);
        for (int i = 0; i < 4; i++) {
            actor.advance();
        }
        // Four steps, two frames of two, bring the loop back to frame 0.
        assertEquals(0, actor.frameIndex);
        assertEquals(0, actor.flags & 1);
    }

    @Test
    public void mirroringFlipsLinkBoxesMovementAndTheDrawnPart() {
        Actor actor = actor(2);
        // Link A at 2, 3 with half size 4, 5 spans 2 to 10 by 3 to 13, in 8.8.
        assertEquals(2 << 8, actor.coords[0]);
        assertEquals(3 << 8, actor.coords[1]);
        assertEquals(10 << 8, actor.coords[2]);
        assertEquals(13 << 8, actor.coords[3]);
        Image screen = Image.createImage(64, 64);
        actor.draw(screen.getGraphics(), 20, 30);
        // The part sits at +1, -12 from 20, 30.
        assertEquals(21, actor.minX);
        assertEquals(18, actor.minY);

        actor.setFlip((byte) actor.mode, (byte) 2);
        // Mirroring maps x to -x, so 2 to 10 becomes -10 to -2.
        assertEquals(-10 << 8, actor.coords[0]);
        assertEquals(-2 << 8, actor.coords[2]);
        actor.draw(screen.getGraphics(), 20, 30);
        // The 8-wide part at +1 to +9 mirrors to -9 to -1.
        assertEquals(20 - 9, actor.minX);
        assertEquals(8, actor.width);
        actor.advance();
        assertEquals(-3, actor.moveX);
    }
}
