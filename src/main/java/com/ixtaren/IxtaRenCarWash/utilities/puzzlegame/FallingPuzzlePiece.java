/*
 * Bitmap sprite that falls straight down by ySpeed times speedMultiplier on each update while
 * isAllowedToMove is true. Clearing the flag freezes it in place and stops its frame count.
 */
package com.ixtaren.IxtaRenCarWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class FallingPuzzlePiece extends Sprite {

    int animationFrameCounter;
    int speedMultiplier;
    boolean isAllowedToMove;

    public FallingPuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap) {
        super(gameView, x, y, bitmap);

        animationFrameCounter = 0;
        speedMultiplier = 1;
        isAllowedToMove = true;
    }

    protected void update() {
        if(isAllowedToMove) {
            animationFrameCounter++;
            // ySpeed starts at 0 in Sprite, so nothing moves until a caller sets it.
            y = y + (this.ySpeed * speedMultiplier);
        }
    }

    protected void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, x, y, null);
    }
}
