package com.eldefen.control;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.eldefen.control.standin.HeaterStandIn;
import com.eldefen.control.standin.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app under Robolectric beside an advertising heater
 * stand-in, writes a PNG of its screen to target/screen-main.png and prints the texts that it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        WebServiceStandIn web = new WebServiceStandIn();
        AppHarness h = AppHarness.start();
        HeaterStandIn heater = new HeaterStandIn("C0:FF:EE:00:00:01", "EldeFen Heat Zone");
        heater.advertise(true);
        System.out.println("Heater stand-in advertising: " + heater.name + " " + heater.mac);
        System.out.println("Web service stand-in on https://127.0.0.1:443");
        View decor = h.activity.getWindow().getDecorView();
        // Measures at exactly 800 by 1440 pixels, twice the 400 by 720 dp of the Config
        // qualifiers, so the picture's size is fixed by this call and not by the window.
        decor.measure(View.MeasureSpec.makeMeasureSpec(400 * 2, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720 * 2, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        // Layout must run before this: until then the view's width and height are 0, and
        // createBitmap refuses a zero size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        System.out.println("Title: " + h.activity.getTitle());
        for (String text : AppHarness.texts(decor)) System.out.println("  " + text);
        Intent started;
        // Drains the queue of intents the main screen started. An implicit one, such as a
        // Bluetooth request, has no component, so its action is printed instead.
        while ((started = shadowOf(h.activity).getNextStartedActivity()) != null)
            System.out.println("Started: " + (started.getComponent() != null
                    ? started.getComponent().getShortClassName() : started.getAction()));
        web.stop();
    }
}
