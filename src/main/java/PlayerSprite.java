import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

final class PlayerSprite extends Sprite {
   
    //state constants
    private static final int STAND = 0;
    private static final int FORWARD = 1;
    private static final int UP = 2;
    private static final int LAND = 4;
    static final int DIE = 5;
    private static final int DIVE = 6;
    //shared flag, cleared whenever a die or dive action ends
    private static boolean busy;
    //vertical steps of a hop
    private int[] jumpRange = {18, 16, 16, 12, 12, 10, 7, 5, 3, 1};
    //index into jumpRange
    private int jumpStep = 0;
    //index into rangeOfHop
    private int jumpIndex = 0;
    //frames of the die animation
    private int[] dieFrames = {8, 8, 9, 9, 10, 10, 10};
    //frames to display while standing
    private int[] standFrames = {0};
    //frames to display while walking
    private int[] walkFrames = {0, 1, 2, 3};
    //frmaes to display while jumping
    private int[] jumpFrames = {4};
    //frames to display when the player lands
    private int[] landFrames = {7};
    //frames to display while hopping
    private int[] hopFrames = {4, 5, 6, 7};    
    int state;
    private int gravity;        
    //Flag to state whether the movement of the character is allowed in the positive direction
    private boolean forwardWalk;
    //set while a dive drops the character down
    private boolean diving;

    // Counter to keep count( used in die sequence animation)
    private int counter;
    private static int[] stageX;
    private static int[] stageY;
    private static int[] stageWidth;
    private static int[] stageHeight;

    int width;
    int height;
    //horizontal speeds
    private int[] rangeOfHop = {0, 2, 4, 7, 10, 12};
    // playing character id
    private int characterID;
    //set while the character hops
    private boolean hopping;

    /**
     * Constructor.
     * @param img sprite image
     * @param width sprite width
     * @param height sprite height
     * @param characterID character id
     */
    PlayerSprite(Image img, int width, int height, int characterID) {        
        super(img, width, height);
        this.characterID = characterID;
        this.width = width;
        this.height = height;
        // A mirror flips the sprite about its middle, so turning round leaves it where it stands.
        defineReferencePixel(width / 2, 0);
        //initialize some constants             
        forwardWalk = true;

        // character specific animation frames
        if (characterID > 0) {
            landFrames = new int[]{0};
            jumpFrames = new int[]{1};

            switch (characterID) {
                case 1:
                    walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
                    break;
                case 2:

                    walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
                    break;
                case 3:
                    // For id 3 the frame width selects between two sprite sheets with different
                    // frame counts.
                    if (this.width == 46) {
                        walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
                        standFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0,
                            1, 1, 1,
                            2, 2, 2,
                            3, 3,
                            4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
                        break;
                    } else {
                        walkFrames = new int[]{0, 0, 1, 1, 2, 2};
                        standFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0,
                            1, 1,
                            2, 2};
                    }

                    break;
                case 4:
                    walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
                    break;
                case 5:
                    walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
                    standFrames = new int[]{4, 4, 4, 4};
                    break;
                case 6:
                    walkFrames = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
                    standFrames = new int[]{4, 4, 4, 4};
                    break;
            }
        } else if (characterID < 0) {
            // Negative ids other than -10 use frames 3 to 9 of their sheet for standing and
            // walking.
            if (characterID == -10) {
                standFrames = new int[]{0, 1, 2, 3};

            } else {
                landFrames = new int[]{0};
                standFrames = new int[]{3, 3, 3, 4, 4};
                walkFrames = new int[]{5, 6, 7, 8, 9};
            }
        }                    //Initial state is standing because character does not know which direction to move
        state = STAND;
        //Animation frames for the sprite
        setFrameSequence(standFrames);
    }

    /**
     * Set the stage and the parts of the stage that cannot be passed
     */
    final void setStage(int stage) {
        // The stage tables are static, so every player sprite collides against the last stage set
        // by any of them.
        switch (stage) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Entries 0 and 1 are the left and right walls and the rest are floor strips; for
                // stages 1 to 4 the floor has gaps between the strips.
                stageX = new int[]{0, GameScreen.levelWidth, 16,
                    2880, 6320};
                stageY = new int[]{0, 0, GameScreen.screenHeight - 48 - GameScreen.groundOffset,
                    GameScreen.screenHeight - 48 - GameScreen.groundOffset,
                    GameScreen.screenHeight - 48 - GameScreen.groundOffset};
                stageWidth = new int[]{16, 16, 2720,
                    3280, 3520};
                stageHeight = new int[]{900, GameScreen.screenHeight, 16,
                    16, 16};
                break;
            default:
                stageX = new int[]{0, GameScreen.levelWidth, 16};
                stageY = new int[]{0, 0, GameScreen.screenHeight - 32};
                stageWidth = new int[]{16, 16, GameScreen.levelWidth};
                stageHeight = new int[]{900, GameScreen.screenHeight, 16};
                break;
        }
        //make the character visible if hes dead earlier
        this.setVisible(true);
    }
    
    /**
     * Returns the highest stage index whose rectangle overlaps the collision box, or -1 when
     * nothing overlaps.
     */
    private int findCollision() {

        int deltaWidth = width / 4;

        int currentX1;
        int currentY1;
        int currentX2;
        int currentY2;        

        int blockX;
        int blockY;
        int blockX2;
        int blockY2;


        //the collision box covers part of the sprite width depending on the facing direction
        if (forwardWalk) {
            currentX1 = getX() + deltaWidth + (width / 2);
            currentY1 = getY();
            currentX2 = currentX1 + (deltaWidth);
            currentY2 = currentY1 + height;
        } else {
            currentX1 = getX() + deltaWidth;
            currentY1 = getY();
            currentX2 = currentX1 + (deltaWidth);
            currentY2 = currentY1 + height;
        }

        //collision detection
        for (int i = stageX.length - 1; i >= 0; i--) {
            blockX = stageX[i];
            blockY = stageY[i];
            blockX2 = blockX + stageWidth[i];
            blockY2 = blockY + stageHeight[i];
            // check collision conditions          
            if ((blockX < currentX2) && (blockY < currentY2)
                    && (blockX2 > currentX1) && (blockY2 > currentY1)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reset animation sequences.
     */
    final void reset() {

        if (!forwardWalk) {

            setTransform(Sprite.TRANS_NONE);
            forwardWalk = true;
        }

        state = STAND;
        
        setFrameSequence(standFrames);

        //if the charactro has a specific id
        if (characterID > 0) {
            //set this character visible
            this.setVisible(true);
            
            switch (characterID) {
                case 1:
                case 2:
                    // Each positive id is pushed a fixed distance to the right when it is reset.
                    setPosition(getX() + 250, getY());
                    break;
                case 3:
                    setPosition(getX() + 1200, getY());
                    break;
                case 4:
                case 5:
                    setPosition(getX() + 450, getY());
                    break;
                case 6:
                    setPosition(getX() + 500, getY());
                    break;
            }
            //ensure he's not stuck in an obstacle after repos
            int iHit;
            // After the jump right the sprite may sit inside a floor strip, so it is put on top of
            // the strip it overlaps.
            if ((iHit = this.findCollision()) >= 0) {
                setPosition(getX(), stageY[iHit] - height);
            }
        }
    }

    /**
     * Starts the die animation.
     */
    final void die() {
        if (characterID > 0) {
            state = DIE;
            switch (characterID) {
                case 1:
                    dieFrames = new int[]{6, 6, 7};
                    setFrameSequence(dieFrames);
                    break;
                case 2:
                    dieFrames = new int[]{7, 7, 8};
                    setFrameSequence(dieFrames);
                    break;
                case 3:
                case 6:
                    if (this.width == 40) {
                        dieFrames = new int[]{6, 6, 7};
                        setFrameSequence(dieFrames);
                    } else {
                        dieFrames = new int[]{8, 8, 9};
                        setFrameSequence(dieFrames);
                    }
                    break;
                case 4:
                    dieFrames = new int[]{7, 7, 8};
                    setFrameSequence(dieFrames);
                    break;
                case 5:
                    dieFrames = new int[]{8, 8, 9};
                    setFrameSequence(dieFrames);

            }
        } else {            
            // When the player dies in the air, it is first put back on ground level so the die
            // animation plays standing.
            if (hopping || state == LAND) {
                setPosition(getX(), GameScreen.screenHeight - (48 + getHeight()) - GameScreen.groundOffset);
            }
            
            state = DIE;
            setFrameSequence(dieFrames);
            
            // The player never stays busy through death; clearing the flag here lets later actions
            // start.
            busy = false;
            
        }
    }

    
    /**
     * Nudges the sprite one pixel at a time along its facing until it no longer overlaps; it does
     * not return while any overlap remains.
     */
    private void moveOutOfCollision() {

        if (forwardWalk) {
            setTransform(Sprite.TRANS_NONE);
            while (findCollision() >= 0) {
                //move sprite till its out of collision
                move(1, 0);
            }
            
        } else {

            setTransform(Sprite.TRANS_MIRROR);
            while (findCollision() >= 0) {
                //move sprite till its out of collision
                move(-1, 0);
            }
        }
    }

    
    private void walk(boolean fwdWalk) {

        //if previous direction is not the same as the current direction then stop the charcter            
        if (fwdWalk != this.forwardWalk) {

            this.forwardWalk = fwdWalk;
            //make hop to zero        
            jumpIndex = 0;            
            
            // change flag to set character direction the opposite way
            moveOutOfCollision();
        }

        // move in forward or backward direction
        if (fwdWalk) {
            // A horizontal step into a wall is undone at once, so walls stop the sprite without
            // pushing it back.
            move(rangeOfHop[jumpIndex], 0);
            //check for collision
            if (findCollision() >= 0) {
                move(-rangeOfHop[jumpIndex], 0);                
            }
        } else {
            //character 1 is pushed to the right when it reaches the left edge
            if (characterID == 1 && getX() <= 10) {
                // It turns to walk forward at once, as a RIGHT press would from a walk.
                this.walk(true);
            }
            // backward movement
            move(-rangeOfHop[jumpIndex], 0);
            //check for collision
            if (findCollision() >= 0) {
                move(rangeOfHop[jumpIndex], 0);
            }
        }
        //jumping movement adjustment
        if (this.hopping) {
            //upward movement till reaching the jump step limit
            if (this.jumpStep < 7) {
                move(rangeOfHop[jumpIndex], -jumpRange[jumpStep]);
                //collision while jumping, start falling
                int iHit;
                if ((iHit = findCollision()) >= 0) {
                    //set y position below the stage that has been hit last
                    setPosition(getX(), stageY[iHit] + stageHeight[iHit]);
                    hopping = false;
                    jumpStep = 0;
                    gravity = 0;
                    state = LAND;
                    setFrameSequence(landFrames);
                } else {
                    //increment
                    jumpStep++;
                }
            } else {
                //if hop reaches the maximum then reset hop to zero and start falling
                hopping = false;
                jumpStep = 0;
                gravity = 0;
                state = LAND;
                setFrameSequence(landFrames);
            }
        } //check for collision
        else {
            int iHit;
            // On the ground, a one pixel probe down checks for support; with nothing below, the
            // state turns to LAND and the sprite falls.
            if ((iHit = findCollision()) >= 0) {
                //if a collision has occured then make sre of x,y position
                setPosition(getX(), stageY[iHit] - height);
            } else {
                //move the sprite down
                this.move(0, 1);
                if (findCollision() >= 0) {
                    //reset the position of hero outside the affected area
                    this.move(0, -1);
                } else {
                    //no ground below, start falling
                    gravity = 0;
                    state = LAND;
                    setFrameSequence(landFrames);
                }
            }
        }
    }

    
    final boolean update(int input) {

        switch (state) {
            case DIE:
                // The die animation runs to its last frame, then the sprite blinks twice, and only
                // then does update return true to report the death as finished.
                if (this.getFrame() < dieFrames.length - 1) {
                    this.nextFrame();
                    counter = 0;
                } else if (counter < 2) {
                    if (counter % 2 == 0) {
                        this.setVisible(false);
                    } else {
                        this.setVisible(true);
                    }
                    counter++;
                } else {
                    return true;
                }

                return false;
        }
        //check which direction is pressed
        int dir = -1;

        //get directional values
        if ((input & GameCanvas.FIRE_PRESSED) != 0) {
            dir = 6;
        } else if ((input & GameCanvas.UP_PRESSED) != 0) {
            dir = (input & GameCanvas.LEFT_PRESSED) != 0
                    ? 4 : (input & GameCanvas.RIGHT_PRESSED) != 0 ? 5 : 2;
        } else if ((input & GameCanvas.LEFT_PRESSED) != 0) {
            dir = 0;
        } else if ((input & GameCanvas.RIGHT_PRESSED) != 0) {
            dir = 1;
        } else if ((input & GameCanvas.DOWN_PRESSED) != 0) {
            dir = 3;
        }

        // While diving, input is ignored except for ending the dive; a dive from a fall drops with
        // gravity rising by 2 per update until it lands, or until it falls below the screen.
        if (state == DIVE) {
            
            if (diving) {
                this.gravity += 2; //adding acceleration
                //move sprite down
                this.move(0, gravity);

                //detect collision
                int iHit;
                if ((iHit = findCollision()) >= 0) {
                    //set Y position above the stage that has been hit last
                    setPosition(getX(), stageY[iHit] - height);
                    gravity = 0;
                    jumpIndex = 0;
                    state = STAND;
                    setFrameSequence(standFrames);
                    //clear flags because we finish
                    diving = false;
                    busy = false;
                } else if (this.getY() > GameScreen.screenHeight - 50) {
                    //fell below the screen
                    return true;
                }
            } else if (characterID == 0 && dir > 6) {
                startFall();
            } else {                
                nextFrame();
                //end of the animation, back to standing
                if (this.getFrame() == 0) {
                    state = STAND;
                    setFrameSequence(standFrames);
                    if (characterID == 0) {
                        busy = false;
                    }
                }
            }
            return false;
        }
        
        // Fire in the air turns a fall into a dive for id 0 only; on the ground it starts the dive
        // animation.
        if (!hopping && dir >= 6) {
            if (state == LAND) {
                if (characterID == 0) {
                    diving = true;
                    
                    setFrameSequence(new int[]{7});
                    state = DIVE;
                }
            } else if (state != DIVE) {
                startFall();
            }
        } else {
            //movement slide
            switch (state) {
                //****************** here check to change thestate of the sprite *****************//

                case STAND:
                    switch (dir) {
                        case 0:
                            //if previous direction is not the same as the current direction then stop the charcter
                            if (forwardWalk) {
                                forwardWalk = false;
                                //make hop to zero                                    
                                jumpIndex = 0;
                                
                                moveOutOfCollision();
                            }                               
                            state = FORWARD;
                            setFrameSequence(walkFrames);
                            break;
                        case 1:
                            //change the direction to positive if it is previously not                            
                            if (!forwardWalk) {
                                forwardWalk = true;
                                //make hop to zero                                    
                                jumpIndex = 0;
                                
                                moveOutOfCollision();
                            }                                
                            state = FORWARD;
                            setFrameSequence(walkFrames);
                            break;
                        case 2:
                        case 4:
                        case 5:
                            if (!hopping) {
                                // UP+LEFT (4) turns the sprite back and UP+RIGHT (5) turns it
                                // forward before the hop.
                                if (dir == 4) {
                                    //change the direction to negative if it is previously not                                                                               
                                    if (forwardWalk) {
                                        forwardWalk = false;
                                        // A turn during a hop starts at jumpIndex 6, one past the
                                        // last rangeOfHop index, and relies on the later
                                        // jumpIndex-- calls before a step is taken.
                                        jumpIndex = 6;
                                        moveOutOfCollision();
                                    }
                                } else if (dir == 5) {

                                    //change the direction to positive if it is previously not                                                                                       
                                    if (!forwardWalk) {
                                        forwardWalk = true;
                                        jumpIndex = 6;
                                        moveOutOfCollision();
                                    }
                                }
                                state = FORWARD;
                                hopping = true;
                                setFrameSequence(hopFrames);
                            }
                            break;
                        case 3:
                            state = UP;
                            setFrameSequence(jumpFrames);
                            break;
                        default:
                            nextFrame();
                    }
                    break;
                case FORWARD:
                    switch (dir) {
                        case 5:
                            if (!hopping) {
                                hopping = true;
                                setFrameSequence(hopFrames);
                            }
                            // fall through: move forward
                        case 1:
                            if (hopping) {
                                //check median speed (remove hop)
                                if (jumpIndex > 5) {
                                    jumpIndex--;
                                }
                                walk(forwardWalk);
                            } else {
                                //add more hop
                                jumpIndex++;
                                //check max hop
                                if (jumpIndex >= rangeOfHop.length) {
                                    jumpIndex = rangeOfHop.length - 1;
                                }
                                walk(true);
                                nextFrame();
                            }
                            break;
                        case 2:
                            if (!hopping) {
                                hopping = true;
                                setFrameSequence(hopFrames);
                            } else {
                                //check median speed
                                if (jumpIndex > 5) {
                                    jumpIndex--;
                                }
                                walk(forwardWalk);
                            }
                            break;

                        case 3:
                            if (!hopping) {
                                state = UP;
                                setFrameSequence(jumpFrames);
                            }
                            break;
                        case 4:
                            if (!hopping) {
                                hopping = true;
                                setFrameSequence(hopFrames);
                            }
                            // fall through: move backward
                        case 0:
                            if (hopping) {
                                //check median speed
                                if (jumpIndex > 5) {
                                    jumpIndex--;
                                }
                                this.walk(forwardWalk);
                            } else {
                                //add more hop
                                jumpIndex++;
                                //check max hop
                                if (jumpIndex >= rangeOfHop.length) {
                                    jumpIndex = rangeOfHop.length - 1;
                                }
                                walk(false);
                                nextFrame();
                            }

                            break;
                        default:
                            // With no direction held the walk slows by one speed step per update
                            // until the sprite stands.
                            if (jumpIndex > 0) {
                                //slow down
                                jumpIndex--;
                                walk(this.forwardWalk);
                                nextFrame();
                            } else if (hopping) {
                                walk(forwardWalk);
                            } else {
                                //change the state to idle
                                //note: do not advance frame
                                state = STAND;
                                setFrameSequence(standFrames);
                            }
                            break;
                    }
                    break;
                case UP:
                    switch (dir) {
                        case 0:
                            //if previous direction is not the same as the current direction then stop the charcter                                                                                 
                            if (forwardWalk) {
                                forwardWalk = false;
                                //make hop to zero                                    
                                jumpIndex = 0;
                                
                                moveOutOfCollision();
                            } else {
                                //start walking
                                state = FORWARD;
                                setFrameSequence(walkFrames);
                            }
                            break;
                        case 1:
                            //change the direction to positive if it is previously not                            
                            if (!forwardWalk) {
                                forwardWalk = true;
                                //make hop to zero                                    
                                jumpIndex = 0;                                    
                                moveOutOfCollision();
                            } else {
                                //start walking
                                state = FORWARD;
                                setFrameSequence(walkFrames);
                            }
                            break;
                        case 2:
                        case 4:
                        case 5:
                            //change the state to idle
                            state = STAND;
                            setFrameSequence(standFrames);
                            break;
                    }
                    break;

                case LAND:
                    // Falling accelerates by 2 pixels per update: after four updates the sprite
                    // drops 2, 4, 6 and 8 pixels.
                    gravity += 2; //accelerate

                    //fell below the screen
                    if (this.getY() > GameScreen.screenHeight - 50) {
                        return true;
                    }

                                                                                            
                    // Horizontal drift keeps the speed from before the fall; hitting a wall
                    // cancels it and the sprite falls straight down.
                    if (jumpIndex > 0) {
                        //update logical position based on the original dir
                        move((forwardWalk) ? rangeOfHop[jumpIndex] : -rangeOfHop[jumpIndex], 0);
                        //check if we are away of the stage
                        if (findCollision() >= 0) {
                            //revert back and slide straight down
                            move((forwardWalk) ? -rangeOfHop[jumpIndex] : rangeOfHop[jumpIndex], 0);
                            jumpIndex = 0;
                        }
                    }

                    // move sprite down
                    move(0, gravity);

                    //detect collision
                    int iHit;
                    // Landing puts the sprite on top of the rectangle it overlaps, so a fast fall
                    // can not sink into the floor.
                    if ((iHit = findCollision()) >= 0) {
                        // set sprite y position above the stage that has been hit last
                        setPosition(getX(), stageY[iHit] - height);
                        gravity = 0;
                        jumpIndex = 0;                            
                        state = STAND;
                        setFrameSequence(standFrames);
                        //note: we land, set state to idle
                    } else {
                        if (this.getY() > GameScreen.screenHeight - 50) {
                            return true;
                        }
                    }                        
                    break;
                case DIE:
                    //advance the die animation
                    if (this.getFrame() < dieFrames.length - 1) {
                        this.nextFrame();
                    }
                    break;
            }
        }

        return false;
    }

    
    private void startFall() {

        if (characterID > 0) {
            switch (characterID) {
                case 1:
                    setFrameSequence(new int[]{4, 4, 5, 5, 5});
                    break;
                case 2:
                case 3:
                    if (this.width == 40) {
                        setFrameSequence(new int[]{4, 4, 5, 5, 5});
                    } else {
                        setFrameSequence(new int[]{4, 4, 5, 5, 5, 6, 6, 6, 6});
                    }
                    break;
                case 4:
                    setFrameSequence(new int[]{4, 4, 5, 5, 5, 6, 6, 6, 6});
                    break;
                case 6:
                case 5:
                    setFrameSequence(new int[]{6, 6, 7, 7, 7, 7});
                    break;
            }
        }

        // Every call enters DIVE; ids 0 and below keep their current frame sequence.
        state = DIVE;
    }

    /**
     * Collision test.
     * @param x1 left
     * @param y1 top
     * @param x2 right
     * @param y2 bottom
     * @return true if collision
     */
    final boolean overlaps(int x1, int y1, int x2, int y2) {

        int spriteX = getX();
        int spriteY = getY();
        int spriteX2 = spriteX + width;
        int spriteY2 = spriteY + height;

        //check collision condition
        if ((spriteX < x2) && (spriteY < y2)
                && (spriteX2 > x1) && (spriteY2 > y1)) {
            return true;
        } else {
            return false;
        }
    }
}
