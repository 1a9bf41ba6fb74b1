/*
 * Runs as one Robolectric test. Phone.launch gives a started MainActivity, and printTexts walks
 * its decor view depth first in child order. The same view is then drawn at its laid-out size onto
 * an ARGB_8888 bitmap. Native graphics mode is what makes that Canvas drawing produce real pixels
 * for the PNG.
 */
package com.quasafen.ondaplanasantacruz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasafen.ondaplanasantacruz.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric is the phone. Launches MainActivity, prints the texts on
 * its screen and saves target/home-screen.png. Its name keeps the plain test command from running it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.launch(new Intent(Intent.ACTION_MAIN));
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // Width and height come from the last layout, so the window must already be laid out; a
        // zero size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target folder must
        // already exist there or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png");
    }

    static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so texts inside a hidden container are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and other TextView subclasses print their text too.
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
