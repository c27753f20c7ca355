/*
 * Falling bitmap sprite whose appearance is delayed. update always moves it down, and draw hides
 * it until draw has run triggerFrameCountThreshold times.
 */
package com.ixtaren.IxtaRenCarWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class NewFallingPuzzlePiece extends Sprite {

    int animationFrameCount;
    boolean isTriggered;
    int triggerFrameCount;
    int triggerFrameCountThreshold;
    int speedMultiplier;

    public NewFallingPuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap) {
        super(gameView, x, y, bitmap);

        animationFrameCount = 0;
        isTriggered = false;
        triggerFrameCount = 0;
        triggerFrameCountThreshold = 0;
    }

    protected void update() {
        animationFrameCount++;
        // speedMultiplier is not set in the constructor, so it stays 0 and the piece does not move
        // until a caller assigns it.
        y = y + (this.ySpeed * speedMultiplier);
    }

    protected void draw(Canvas canvas) {

        if(!isTriggered) {
            triggerFrameCount++;
            // With the default threshold of 0, the piece shows on the first draw. With a threshold
            // of 3, it first appears on the third draw.
            if(triggerFrameCount >= triggerFrameCountThreshold) {
                isTriggered = true;
            }
        }

        if(isTriggered) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }
}
