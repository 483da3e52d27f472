/*
 * Drives the sample app's ad flow under Robolectric in a fixed order. It points the SDK at local
 * addresses, grants storage and builds MainActivity, then polls until the clip and the sip15.arp
 * data file are both in place. Next it clicks the show-ad button, builds the player from the
 * intent that click started and fires the video's completion. Last, it prints the result text,
 * previews each file under the SDK folder and draws the window into a bitmap.
 */
package arp.com.adoksample;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import arp.com.adok.VidAdverHandler;
import arp.com.adok.starter;

/**
 * The host's part, and no more, for trying the sample app against the running stand-ins (see the README):
 * the launcher opens MainActivity, the user grants storage and presses Show ad, the device's player ends
 * the clip. Prints the text view and the SDK's files, and saves the screen to target/sample-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleAppExample {

    @Test
    public void run() throws Exception {
        // Set before MainActivity is built below, so any SDK code run during setup already reads
        // these addresses.
        System.setProperty("adok.server", "http://127.0.0.1:8715");
        System.setProperty("adok.ads", "http://127.0.0.1:8715/GamesData/Plugin/v1.6/adv.mp4");
        System.setProperty("adok.country", "http://127.0.0.1:8715/json");
        System.setProperty("adok.notify.ip", "127.0.0.1");
        System.setProperty("adok.notify.port", "7415");

        // Granted before the activity is built, so a permission check made during setup already
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File clip = new File(starter.FolderPathCh, "adv.mp4");
        // Waits at most 500 × 20 ms, about 10 seconds, for both files. If they are still missing
        // after that, the test goes on without failing here.
        for (int i = 0; i < 500 && (!clip.exists() || starter.readFile(starter.FolderPathDt, "sip15.arp").isEmpty()); i++) {
            Thread.sleep(20);
        }

        main.findViewById(R.id.btnShowAdv).performClick();
        // Robolectric only records the intent of an activity started by the click; building
        // VidAdverHandler from that intent is what actually runs it.
        Activity player = Robolectric.buildActivity(VidAdverHandler.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Relies on the VideoView being the first child of the player's content view; otherwise
        // this cast fails.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // No video plays under Robolectric, so calling the completion listener directly stands for
        // the clip ending.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Runs the main-thread work that the completion posted, so the text view is updated before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("txtRes: " + ((TextView) main.findViewById(R.id.txtRes)).getText());
        try (Stream<Path> files = Files.walk(Path.of(starter.FolderPath))) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println(f + ": " + preview(f)));
        }

        View screen = main.getWindow().getDecorView();
        // Uses the size that setup's layout gave the window; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/sample-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String preview(Path f) {
        try {
            String s = Files.readString(f);
            // For example, a 200-character file shows its first 80 characters followed by "...".
            return s.length() > 80 ? s.substring(0, 80) + "..." : s;
        } catch (Exception e) {
            // Reached when a file is not valid UTF-8, such as the clip, so only its size is shown.
            return "(" + f.toFile().length() + " bytes)";
        }
    }
}
