import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GalleryScreen {
    //Thumbnail mode for the gallery

    private boolean thumbnailMode;
    //current selection in the gallery
    private int selected;
    //unlock flags of the wallpapers in the gallery
    private boolean unlocked[];
    //Sprite for showing a thumbnail icon
    private Sprite thumbSprite;
    //Sprite for showing a selected sprite
    private Sprite selectSprite;
    //Sprite for showing a locked thumbnail
    private Sprite lockSprite;
    //background image for the thumbnail background
    private Image background;
    //image of an individual thumbnail
    private Image thumbnailImage;
    //loaded wallpapers
    private Image[] wallpapers;

    public GalleryScreen(boolean[] unlocked) {
        thumbnailMode = true;
        // Selection is 1-based: 1 to unlocked.length, and index selected - 1 is used for the
        // arrays.
        selected = 1;
        background = null;

        this.unlocked = unlocked;
        try {
            background = Image.createImage("/galleryBG.png");
            thumbnailImage = Image.createImage("/thumbnail.png");
            thumbSprite = new Sprite(thumbnailImage, 65, 65);

            selectSprite = new Sprite(thumbnailImage, 65, 65);
            selectSprite.setFrame(5);
            lockSprite = new Sprite(thumbnailImage, 65, 65);
            lockSprite.setFrame(4);
            selected = 1;
            // Wallpapers load lazily on first view and stay cached here; the four slots match the
            // four thumbnails.
            wallpapers = new Image[4];

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlocks a wallpaper.
     * @param pos wallpaper position
     */
    public final void unlock(int pos) {
        unlocked[pos] = true;
    }

    /**
     * Moves the selection to the next/previous one.
     * @param next true for next, false for previous
     */
    public final void moveSelection(boolean next) {
        if (thumbnailMode) {
            if (next) {
                selected++;
                // Selection wraps in both directions between 1 and unlocked.length.
                if (selected > this.unlocked.length) {
                    selected = 1;
                }
            } else {
                selected--;
                if (selected <= 0) {
                    selected = this.unlocked.length;
                }
            }
        }
    }

    /**
     * Paints the current selection.
     * @param g Graphics context
     */
    public final void paint(Graphics g) {

        // draw thumbnails
        if (thumbnailMode) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            int x, y;
            // Four thumbnails in a 2x2 grid: even indexes in the left column, indexes 2 and 3 in
            // the bottom row.
            for (int i = 0; i < 4; i++) {
                if (((i % 2) == 0)) {
                    x = GameScreen.screenWidth / 3;
                } else {
                    x = GameScreen.screenWidth - GameScreen.screenWidth / 3;
                }

                if ((i / 2 > 0)) {
                    y = GameScreen.screenHeight - GameScreen.screenHeight / 3;
                } else {
                    y = (int) (GameScreen.screenHeight / 2.5);
                }


                // Thumbnail frames 0 to 3 are the pictures; frames 4 and 5 are the lock and
                // selection overlays.
                thumbSprite.setFrame(i);

                // draw the thumbnail
                thumbSprite.setPosition(x - 32,
                        y - (thumbnailImage.getHeight() / 2));
                thumbSprite.paint(g);


                //draw the selection icon
                if ((i + 1) == selected) {
                    selectSprite.setPosition(x - 32,
                            y - (thumbnailImage.getHeight() / 2));
                    selectSprite.paint(g);
                }
                // draw lock icon over wallpapers not unlocked
                if (!unlocked[i]) {
                    lockSprite.setPosition(x - 32,
                            y - (thumbnailImage.getHeight() / 2));
                    lockSprite.paint(g);
                }
            }
        } else { //Image mode
            //paint selected wallpaper
            if (unlocked[selected - 1]) {
                if (this.wallpapers[selected - 1] == null) {
                    try {
                        // Wallpaper files are named from the 1-based selection, so selection 2
                        // loads wallpaper2.png.
                        wallpapers[selected - 1] = Image.createImage("/wallpaper" + selected + ".png");
                    } catch (IOException e) {
                        System.out.println("error in loading wallpaper");
                        e.printStackTrace();
                    }
                }
                // If loading failed the slot is still null: nothing is drawn, and the next paint
                // tries the load again.
                if (wallpapers[selected - 1] != null) {
                    g.drawImage(wallpapers[selected - 1], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Toggles to view the image in a larger size
     */
    public final void toggleView() {
        // Locked wallpapers can not be opened, so full view only shows unlocked images.
        if (this.unlocked[selected - 1]) {
            //switch between thumbnail mode and picture view mode
            if (thumbnailMode) {
                thumbnailMode = false;
            } else {
                thumbnailMode = true;
            }
        }
    }

    /**
     * @return true if we are in thumbnail mode
     */
    public final boolean isThumbnailMode() {
        return thumbnailMode;
    }
}
