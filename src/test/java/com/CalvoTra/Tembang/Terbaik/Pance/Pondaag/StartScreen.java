/*
 * Launches one screen by class name, runs Host so its list and controls can fill, prints the texts
 * it shows, and saves a picture of it. The screen class is found in this test's own package, so
 * -Dscreen takes just the simple name. Texts are collected by walking the view tree depth first,
 * and the picture is drawn from the window's decor view under native graphics.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start runner: launches the screen named by -Dscreen (default Audio547855) under Robolectric, prints its title,
 * its rows and its control texts, and writes a PNG of it to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Without the screen system property, the screen Audio547855 is started.
        String name = System.getProperty("screen", "Audio547855");
        // asSubclass throws a ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        Host.start();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Gives the screen time to load and bind its rows before anything is read.
        Host.run(1500);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ": " + activity.getTitle());
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recycler);
        // A screen without the recycler prints only its title and controls.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        }
        View controls = root.findViewById(R.id.music_controls);
        System.out.println("  controls: " + (controls == null ? "" : texts(controls)));
        File png = new File("target", "screen-" + name + ".png");
        write(root, png);
        System.out.println("  picture: " + png.getAbsolutePath());
    }

    /**
     * Collects visible, non-empty TextView texts in tree order, each in brackets; a row with title
     * "A", an empty subtitle and a hidden status gives "[A]". An invisible or gone view hides its
     * whole subtree.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "[" + text + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static void write(View root, File png) throws IOException {
        // createBitmap rejects a zero width or height, so an unmeasured view still gives a 1 by 1
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when a run starts without it.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
