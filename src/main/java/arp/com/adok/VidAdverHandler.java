/*
 * Reports every ad outcome through one static listener. starter.ShowAdv uses it for NotInitialized
 * and NoAdv without starting this activity. The activity plays adv.mp4 from starter.FolderPathCh
 * and reports success on completion, Fail on a player error and Skipped on back. Each ending goes
 * through end(), which reports before finishing.
 */
package arp.com.adok;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import java.io.File;

// Plays the cached ad clip full screen and tells the listener how it ended.
public class VidAdverHandler extends Activity {

    /**
     * Static, so a listener set once serves every playback; null silences reports.
     */
    private static ViewAdvListener onVideoViewEnd = null;

    public static void setonVideoViewEndListener(ViewAdvListener Listener) {
        onVideoViewEnd = Listener;
    }

    static void report(AdvsResults result) {
        if (onVideoViewEnd != null) onVideoViewEnd.onVideoViewEnd(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                end(AdvsResults.success);
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                end(AdvsResults.Fail);
                // Returning true marks the error handled, so VideoView shows no error dialog and
                // does not also call the completion listener.
                return true;
            }
        });
        video.setVideoPath(new File(starter.FolderPathCh, "adv.mp4").getPath());
        video.start();
    }

    @Override
    public void onBackPressed() {
        end(AdvsResults.Skipped);
    }

    private void end(AdvsResults result) {
        report(result);
        finish();
    }

    public interface ViewAdvListener {
        void onVideoViewEnd(AdvsResults advsResults);
    }

    public enum AdvsResults {
        NotInitialized,
        NoAdv,
        success,
        Skipped,
        Fail
    }
}
