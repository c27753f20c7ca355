/*
 * Floating score label that rises a little on each update and draws its score value as white text
 * with a black shadow. The bitmap given to Sprite only sets the touch box size and is never drawn.
 */
package com.ixtaren.IxtaRenCarWash.utilities.puzzlegame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class AnimatedChainScore extends Sprite {

    int scoreValue;
    int animationFrameCount;
    Paint textPaint;

    public AnimatedChainScore(GameView gameView, float x, float y, Bitmap bitmap, int scoreValue) {
        super(gameView, x, y, bitmap);
        this.scoreValue = scoreValue;

        animationFrameCount = 0;

        textPaint = new Paint();
        textPaint.setTypeface(gameView.textFont);
        textPaint.setTextSize(22 * gameView.getDisplayDensity());
        textPaint.setColor(Color.WHITE);
        textPaint.setShadowLayer(15f, 3f, 6f, Color.BLACK);
    }

    protected void update() {
        animationFrameCount++;
        // Screen y grows downward, so subtracting moves the label up: at density 2 it rises 1
        // pixel per update.
        y = (float)(y - 0.5 * gameView.getDisplayDensity());
    }

    protected void draw(Canvas canvas) {
        canvas.drawText(String.valueOf(scoreValue), x, y, textPaint);
    }
}
