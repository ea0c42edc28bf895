package com.qualeto.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.qualeto.android.activity.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in server on 127.0.0.1, then the app as Android starts
 * it (MainApplication, the launcher intent, each activity the app starts), until the home screen
 * shows its articles. Prints the texts of each screen and saves it as a PNG under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws IOException {
        System.out.println("stand-in server: " + server.baseUrl());
        // The launcher activity starts the cover, which starts the home screen; each is launched
        // from the intent that came before.
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        show("cover", launch(nextStarted()));
        MainActivity home = launch(nextStarted());
        // More than four texts means the articles have arrived, not just the fixed labels.
        idleUntil(() -> texts(home).size() > 4);
        show("home", home);
    }

    private static void show(String name, Activity activity) throws IOException {
        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height. The NATIVE graphics mode on the class is
        // what gives the window real pixels and size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist or opening
        // the stream fails.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": " + texts(activity) + "\n  -> " + png.getAbsolutePath());
    }
}
