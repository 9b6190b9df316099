import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This is a special sprite which moves back and forth within a range.
 * This class is also used for drawing the moving sprite.
 */
public final class OscillatingSprite extends Sprite {

    //flag to check whether the sprite is moving horizontially or vertically.
    private boolean vertical = false;
    //current position along the direction of movement
    private int offset;
    //horizontal or vertical position of the sprite depending on the movement direction
    private int fixedCoord;
    //Direction of movement
    private boolean forward;
    //total range to move
    private int range;
    //seped of motion
    private int speed;

    //limit to end the movement
    private int limit;

    /**
     * Constructor.
     * @param vertical		movement direction flag (not applied, the sprite moves horizontally)
     * @param fixedCoord	horizontal or vertical position of the sprite
     * @param offset start position along the direction of movement
     * @param range total range to move
     * @param speed seped of motion
     * @param image		the sprite image
     * @param width		the width of the sprite
     * @param height		 the height of the sprite
     */
    public OscillatingSprite(boolean vertical,
            int fixedCoord, int offset, int range, int speed,
            Image image, int width, int height) {
        // calls super class sprite's constructor to intialize sprite with image, width and height
        super(image, width, height);

        this.fixedCoord = fixedCoord;
        this.offset = offset;
        this.range = range;
        this.speed = speed;

        // Starting forward means the first step moves from the lower end of the range into it.
        this.forward = true;
        // The sprite moves between limit - range and limit, so with offset 40 and range 60 it
        // swings between 40 and 100.
        this.limit = offset + range;
    }

    /**
     * Updates the position of the sprite and paint.
     */
    public final void updateAndPaint(Graphics g) {

        // The transform is set every frame so a direction flip also flips the image: mirrored
        // while moving back, plain while moving forward.
        if (forward) {
            if (!vertical) {
                super.setTransform(Sprite.TRANS_NONE);
            }
            offset += speed;
        } else {
            if (!vertical) {
                super.setTransform(Sprite.TRANS_MIRROR);
            }
            offset -= speed;
        }

        // reverse the direction when the sprite has reached either end of the range
        if (offset >= limit) {
            forward = false;
        } else if (offset <= (limit - range)) {
            forward = true;
        }

        if (vertical) {
            super.setPosition(fixedCoord, offset);
        } else {
            super.setPosition(offset, fixedCoord);
        }
        // The animation frame advances once per call, so the animation rate is tied to the update
        // rate.
        nextFrame();
        paint(g); // calls the paint method of the super class sprite.          
    }
}
