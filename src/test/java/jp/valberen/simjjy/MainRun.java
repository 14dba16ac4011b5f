/*
 * Drives the whole app in Robolectric with native graphics. It launches Main, plays the surface
 * callbacks by hand, pumps the audio callback, renders one frame into a bitmap and saves it as a
 * PNG.
 */
package jp.valberen.simjjy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// アプリの起動: ランチャーと端末の代わりにMainを動かし、画面をtarget/screen.pngに書く。テストではない
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainRun {
    @Test
    public void run() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.valberen.simjjy");
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // The JjyView is taken as the only child of the content frame, which MainTest also checks.
        JjyView view = (JjyView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        // Robolectric gives no real surface, so each registered callback is told of creation and
        // then of the view's size, in the order a device would use.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        // AudioTrackの代わりに100ミリ秒ごとのCallback(3秒分)
        for (int i = 0; i < 30; i++) {
            view.onMarkerReached(view.audioTrack);
        }
        // lockCanvasの代わりに画面を描く
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // doDraw draws with the view's time code as the callbacks above left it.
        view.jjyCanvas.doDraw(new Canvas(bitmap), view.jyyTimeCode);
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Destroying the surface at the end lets the view stop its signal, as stopEndsTheSignal
        // checks.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
