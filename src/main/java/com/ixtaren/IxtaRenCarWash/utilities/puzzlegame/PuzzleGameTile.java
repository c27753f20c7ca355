package com.ixtaren.IxtaRenCarWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A static board tile with a fixed position. update does nothing, and draw depends only on
 * isVisible.
 */
public class PuzzleGameTile {

    //-------------------------------------------------------------------------------------------------------------------
    // declare class variables
    //-------------------------------------------------------------------------------------------------------------------
    GameView gameView;
    float x;
    float y;
    float width;
    float height;
    Bitmap bitmap;
    int isVisible;
    boolean isEndTile;

    //-------------------------------------------------------------------------------------------------------------------
    // constructor for class
    //-------------------------------------------------------------------------------------------------------------------
    public PuzzleGameTile(GameView gameView, float x, float y, Bitmap bitmap, int isVisible, boolean isEndTile) {

        // save reference to parameters
        this.gameView = gameView;
        this.x = x;
        this.y = y;
        // Size is taken once from the bitmap, which must be non-null. Assigning another bitmap
        // later leaves width and height unchanged.
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
        this.isVisible = isVisible;
        this.isEndTile = isEndTile;
    }

    //-------------------------------------------------------------------------------------------------------------------
    // public method to check for intersection with touched point
    //-------------------------------------------------------------------------------------------------------------------
    public boolean onTouch(float touchedX, float touchedY) {

        // checks if the touched point is within the boundaries of UI element
        if(touchedX >= x && touchedX <= x + width && touchedY >= y && touchedY <= y + height) {

            // return true that intersection occurred
            return true;
        }

        // return false that intersection did not occur
        return false;
    }

    //-------------------------------------------------------------------------------------------------------------------
    // public update method
    //-------------------------------------------------------------------------------------------------------------------
    public void update() {


    }

    //-------------------------------------------------------------------------------------------------------------------
    // draws the tile onto the canvas
    //-------------------------------------------------------------------------------------------------------------------
    public void draw(Canvas canvas) {

        // Any non-zero value shows the tile, and only 0 hides it.
        if(isVisible != 0) {

            canvas.drawBitmap(bitmap, x, y, null);
        }
    }
}
