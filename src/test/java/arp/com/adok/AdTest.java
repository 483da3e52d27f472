/*
 * Drives the sample app's show-ad button and checks the text it leaves in the result view. While
 * the clip plays the text is empty, and it becomes "success" once playback completes. It reads
 * "NoAdv" when the clip file is gone and "NotInitialized" when the SDK is marked unusable.
 */
package arp.com.adok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import arp.com.adoksample.R;

public class AdTest extends SdkTest {

    /**
     * Clicks and reads the result text at once, so it returns whatever the click handler set
     * synchronously.
     */
    private String pressShowAd() {
        activity.findViewById(R.id.btnShowAdv).performClick();
        return ((TextView) activity.findViewById(R.id.txtRes)).getText().toString();
    }

    @Test
    public void theClipPlaysToItsEnd() {
        File clip = new File(starter.FolderPathCh, "adv.mp4");
        // The clip is downloaded in the background after start, so the test waits for the file
        // before pressing.
        waitFor(clip::exists);
        assertEquals("", pressShowAd());
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        VidAdverHandler player = Robolectric.buildActivity(VidAdverHandler.class, play).setup().get();
        VideoView view = findVideo(player);
        assertEquals(clip.getPath(), shadowOf(view).getVideoPath());
        // Calling the completion listener directly simulates the video reaching its end, and the
        // player then reports back to the sample's result view.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals("success", ((TextView) activity.findViewById(R.id.txtRes)).getText().toString());
    }

    private static VideoView findVideo(VidAdverHandler player) {
        // Takes the first child of the content frame, which the test expects the player activity
        // to have set to its VideoView.
        android.view.ViewGroup content = player.findViewById(android.R.id.content);
        return (VideoView) content.getChildAt(0);
    }

    @Test
    public void notStartedAndNoClipHaveTheirOwnResults() {
        waitFor(() -> new File(starter.FolderPathCh, "adv.mp4").exists());
        // The first press checks only the missing clip, with CanUse still true. Only after that is
        // CanUse cleared to get NotInitialized.
        new File(starter.FolderPathCh, "adv.mp4").delete();
        assertEquals("NoAdv", pressShowAd());
        starter.CanUse = false;
        assertEquals("NotInitialized", pressShowAd());
    }
}
