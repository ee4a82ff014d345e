/*
 * Starts the app under Robolectric with a simulated load cell carrying 1.234 kg, a registered cash
 * drawer and a mounted USB disk, so it can be seen as it would run on the scale. The single test
 * builds MainActivity and waits for its service binder. It then prints the visible texts of the
 * main screen and saves a PNG of it. Finally it binds the weigh service as a point-of-sale client
 * and prints its base info and weight before tearing down.
 */
package com.mt.retail.platform.weigh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mt.retail.stubs.CashDrawer;
import com.mt.retail.stubs.LoadCellSim;
import com.mt.retail.stubs.ScaleHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as the scale's Android would, with the stand-ins of
 * stubs/ for the hardware: a load cell (1.234 kg on it), the cash drawer and a USB disk. Opens the
 * main screen, prints it and saves target/screenshots/main.png, then binds the weigh service as a
 * point-of-sale app and prints its base info and weight. Run by `mvn -Pstart test-compile`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScale {

    /**
     * Runs the test class through JUnitCore so the start works as a plain program; every failure's
     * stack trace goes to stderr, and the exit status is 0 only when all tests passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartScale.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The hardware is set up before the activity is built, so the main screen starts with a
        // load cell present and 1.234 kg on it.
        CashDrawer.register();
        ScaleHost.mountUsbDisk(context, "usb0", new File("stubs/usbdisk").getAbsoluteFile());
        LoadCellSim loadCell = new LoadCellSim(context, false).plug();
        loadCell.setLoad(1.234);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Polls for up to 5000 ms until the activity holds its service binder, so the printed
        // screen shows live values rather than the startup state.
        ScaleHost.waitFor(() -> activity.getMtWeighService() != null, 5000);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== Main screen ==");
        dump(decor, "");
        File png = new File("target/screenshots/main.png");
        png.getParentFile().mkdirs();
        // The decor view's width and height come from the layout pass done by setup(); ARGB_8888
        // keeps full colour, and PNG is lossless, so the quality argument of 100 changes nothing.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        // Binds as a weigh client at API 1.0.0 and waits until the weight JSON contains "net",
        // that is, until a first reading has arrived.
        final IMtWeighService weighService = ScaleHost.bind(MtWeighService.CLIENT_TYPE_WEIGH, MtWeighService.CLIENT_API_VERSION_V1_0_0);
        ScaleHost.waitFor(() -> weighService.getWeight().contains("net"), 5000);
        System.out.println("== Point-of-sale client ==");
        System.out.println("getBaseInfo(): " + weighService.getBaseInfo());
        System.out.println("getWeight():   " + weighService.getWeight());

        // The activity is destroyed before the service is stopped.
        controller.destroy();
        ScaleHost.stopService();
    }

    /**
     * Walks the view tree depth first and indents two spaces per level. A view that is not VISIBLE
     * ends the walk there, so its children are skipped as well. Buttons print too, because Button
     * is a TextView subclass.
     */
    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
