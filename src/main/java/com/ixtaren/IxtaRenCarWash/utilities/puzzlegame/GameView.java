package com.ixtaren.IxtaRenCarWash.utilities.puzzlegame;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

/**
 * The view the puzzle game's sprites are drawn on: it holds what they read, the score font and
 * the screen's density.
 */
public class GameView extends View {

    Typeface textFont = Typeface.DEFAULT_BOLD;

    public GameView(Context context) {
        super(context);
    }

    float getDisplayDensity() {
        return getResources().getDisplayMetrics().density;
    }
}
