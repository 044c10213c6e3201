/*
 * Builds the named activity through its whole start-up lifecycle and runs the services that
 * start-up began. It then lays the window's root view out at the display's size, draws it into a
 * bitmap, saves that as a PNG and prints its visible texts. The services run before the view is
 * measured, so whatever they post to the main thread shows in the picture.
 */
package com.ixlerel.dev5838.app837500;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's screenshot command. Starts the activity named by -Dactivity (a class
 * name, with or without the package), writes a PNG of its window to -Dout (default
 * target/screenshot.png) and prints the texts that it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screenshot {
    @Test
    public void capture() throws Exception {
        String name = System.getProperty("activity", "Photogallery_1609196432_34f445b5bf");
        // A bare name is taken to be in the app's package, so the default becomes
        // com.ixlerel.dev5838.app837500.Photogallery_1609196432_34f445b5bf.
        if (!name.contains(".")) {
            name = "com.ixlerel.dev5838.app837500." + name;
        }
        // asSubclass throws ClassCastException for a class that is not an Activity, and setup()
        // takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        ServiceHost.runStartedServices();
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out by hand with EXACTLY specs makes the root fill the whole
        // display before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("out", "target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out);
        printTexts(root);
    }

    /**
     * Walks the tree depth first and skips a hidden view's whole subtree, so a visible child of a
     * gone group is not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
