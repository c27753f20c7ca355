package com.ixtaren.IxtaRenCarWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Base for the game's moving pieces. update and draw do nothing here and are overridden by
 * subclasses. Speeds start at 0 until a subclass or caller sets them.
 */
public class Sprite {

    //-------------------------------------------------------------------------------------------------------------------
    // declare class variables
    //-------------------------------------------------------------------------------------------------------------------
    GameView gameView;
    float x;
    float y;
    float width;
    float height;
    Bitmap bitmap;
    float xSpeed;
    float ySpeed;

    //-------------------------------------------------------------------------------------------------------------------
    // constructor for class
    //-------------------------------------------------------------------------------------------------------------------
    public Sprite(GameView gameView, float x, float y, Bitmap bitmap) {

        // save reference to parameters
        this.gameView = gameView;
        this.x = x;
        this.y = y;
        // Size is read once from the bitmap, which must be non-null. A later bitmap change does
        // not resize the hit box.
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
    }

    //-------------------------------------------------------------------------------------------------------------------
    // method to check for intersection with touched point
    //-------------------------------------------------------------------------------------------------------------------
    protected boolean onTouch(float touchedX, float touchedY) {

        // checks if the touched point is within the boundaries of UI element
        if(touchedX >= x && touchedX <= x + width && touchedY >= y && touchedY <= y + height) {

            // return true that intersection occurred
            return true;
        }

        // return false that intersection did not occur
        return false;
    }

    //-------------------------------------------------------------------------------------------------------------------
    // update method
    //-------------------------------------------------------------------------------------------------------------------
    protected void update() {


    }

    //-------------------------------------------------------------------------------------------------------------------
    // draws the sprite onto the canvas
    //-------------------------------------------------------------------------------------------------------------------
    protected void draw(Canvas canvas) {


    }
}
