/*
 * Board piece sprite that moves along one axis per update according to moveDirection: 'a' is left,
 * 'd' right, 'w' up and 's' down, and the initial 'x' holds still. A selected piece is always
 * drawn. Otherwise it is drawn while isAllowedToDisplay holds, except type 11, which draws nothing
 * until isAllowedToAnimateShrinkage is set and then plays the bitmapShrink frames.
 */
package com.ixtaren.IxtaRenCarWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class PuzzlePiece extends Sprite {

    boolean isSelected;
    int realWidth;
    char moveDirection;
    int puzzlePieceType;
    int originalPuzzlePieceType;
    Bitmap[] bitmapShrink;
    Paint paint;
    int transformDirection;
    boolean isAllowedToAnimateShrinkage = false;
    boolean isAllowedToDisplay = true;
    boolean wasChanged = false;
    int animationFrameCount;

    public PuzzlePiece(GameView gameView, float x, float y, Bitmap bitmap, Bitmap[] bitmapShrink, int puzzlePieceType) {
        super(gameView, x, y, bitmap);
        this.bitmapShrink = bitmapShrink;
        this.puzzlePieceType = puzzlePieceType;
        moveDirection = 'x';
        isSelected = false;
        animationFrameCount = 0;
        originalPuzzlePieceType = 0;
        transformDirection = 0;

        paint = new Paint();
        paint.setAntiAlias(false);
    }

    protected void update() {
        if (moveDirection == 'a')
            x = x - xSpeed;
        if (moveDirection == 'd')
            x = x + xSpeed;
        if (moveDirection == 'w')
            y = y - ySpeed;
        if (moveDirection == 's')
            y = y + ySpeed;
    }


    protected void draw(Canvas canvas) {

        if (isSelected) {

            canvas.drawBitmap(bitmap, x, y, paint);

        } else {

            if (puzzlePieceType != 11) {

                if (isAllowedToDisplay) {
                    canvas.drawBitmap(bitmap, x, y, paint);
                }

            } else {

                if (isAllowedToAnimateShrinkage) {
                    // The index stops at 15, so bitmapShrink needs at least 16 frames. It is
                    // raised before drawing, so frame 0 is never shown after the constructor's
                    // reset, and the last frame is held.
                    if (animationFrameCount < 15) {
                        animationFrameCount++;
                    }

                    // calculate position to paint individual frames of shrinking
                    // the original bitmap has to be moved to the middle in
                    // comparison to original size and position
                    float posX;
                    float posY;
                    float margin = 0;

                    // set coordinates
                    posX = x + margin + (realWidth - bitmapShrink[animationFrameCount].getWidth()) / 2;
                    posY = y + margin + (realWidth - bitmapShrink[animationFrameCount].getHeight()) / 2;

                    // paint bitmap on position calculated
                    canvas.drawBitmap(bitmapShrink[animationFrameCount], posX, posY, paint);

                }
            }

        }

    }
}
