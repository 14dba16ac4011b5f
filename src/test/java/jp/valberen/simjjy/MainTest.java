/*
 * Starts Main under Robolectric as a launcher would and checks the JjyView end to end. It checks
 * that the window has no title and that the view listens to its own surface. It checks that the
 * audio callback plays one minute of time code matching JyyTimeCode and that the screen shows the
 * heard time and the 60 symbols. It also checks that destroying the surface stops playback.
 */
package jp.valberen.simjjy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;
    private JjyView view;

    // 通知マーカー位置を記録するAudioTrack
    @Implements(AudioTrack.class)
    public static class MarkerAudioTrack extends ShadowAudioTrack {
        /**
         * Last marker position set, so the test can check that the view moves it forward by one
         * buffer per callback.
         */
        int marker;

        @Implementation
        protected int native_set_marker_pos(int marker) {
            this.marker = marker;
            return 0;
        }

        @Implementation
        protected int native_get_marker_pos() {
            return marker;
        }
    }

    // ランチャーと同じくMainを起動し、Surfaceの生成と変更を通知する
    private void start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.valberen.simjjy");
        // The launcher intent must resolve to Main, or the rest of the test would start the wrong
        // activity.
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        main = Robolectric.buildActivity(Main.class, intent).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        view = (JjyView) content.getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
    }

    @Test
    public void startShowsJjyViewWithoutTitle() {
        start();
        assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().contains(view));
    }

    @Test
    @Config(shadows = MarkerAudioTrack.class)
    public void playsTheTimeCodeOfAWholeMinute() {
        start();
        MarkerAudioTrack track = Shadow.extract(view.audioTrack);
        int marker = track.marker;
        int[] fullSlices = new int[60];
        long minute = -1;
        // 1210 callbacks cover the worst start: up to 599 tenths waiting for a minute boundary,
        // plus 600 for the minute itself.
        for (int i = 0; i < 1210; i++) {
            // Read before the callback, so the buffer written by this call is counted for tenth
            // deci.
            long deci = view.currentTimeDeci;
            view.onMarkerReached(view.audioTrack);
            marker += view.pcmData.length;
            assertEquals(marker, track.marker);
            // currentTimeDeci counts tenths of a second, so a multiple of 600 starts a minute, and
            // deci / 10 is the seconds value that setCode60 takes.
            if (minute < 0 && deci % 600 == 0) {
                minute = deci / 10;
            }
            if (minute < 0) {
                continue;
            }
            int peak = 0;
            for (short sample : view.pcmData) {
                peak = Math.max(peak, sample);
            }
            // Each 100 ms buffer must be either at full amplitude or at the reduced level, with
            // nothing in between.
            assertTrue(peak > 30000 || (peak > 3000 && peak < 3300));
            if (peak > 30000) {
                // Counts full tenths per second of the minute; for example, deci = minute * 10 +
                // 57 lands in second 5.
                fullSlices[(int) (deci / 10 - minute)]++;
            }
            if (deci == minute * 10 + 599) {
                break;
            }
        }
        JyyTimeCode code = new JyyTimeCode();
        code.setCode60(minute);
        int[] expected = new int[60];
        int[] heard = new int[60];
        for (int s = 0; s < 60; s++) {
            // 8 full tenths mean symbol 0, 5 mean symbol 1 and 2 mean a marker, and any other
            // count becomes -1 and fails the comparison. Markers 2 to 8 all sound alike, so the
            // expected value is capped with Math.min at 2.
            expected[s] = Math.min(code.code60[s], 2);
            heard[s] = fullSlices[s] == 8 ? 0 : fullSlices[s] == 5 ? 1 : fullSlices[s] == 2 ? 2 : -1;
        }
        assertArrayEquals(expected, heard);
    }

    @Test
    public void drawsTimeDayWeekdayAndSymbols() {
        start();
        // At 100 ms per callback, this runs 1.5 seconds of signal before drawing.
        for (int i = 0; i < 15; i++) {
            view.onMarkerReached(view.audioTrack);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        view.jjyCanvas.doDraw(canvas, view.jyyTimeCode);

        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        // The screen shows the time one second behind the current tenth; for example, deci 1005
        // gives (1005 - 10) * 100 = 99500 ms.
        long heardMillis = (view.currentTimeDeci - 10) * 100;
        assertTrue(texts.contains(new SimpleDateFormat("yy年MM月dd日").format(heardMillis)));
        assertTrue(texts.contains(new SimpleDateFormat("HH時mm分ss秒").format(heardMillis)));
        assertTrue(texts.contains("1月1日から" + view.jyyTimeCode.getDay() + "日目  "));
        assertTrue(texts.contains(new SimpleDateFormat("EEEE", Locale.JAPANESE).format(heardMillis)
                + "(" + view.jyyTimeCode.getWeek() + ")"));

        // Symbols sit 20 to a row, each in a cell of width / 20. For example, width 1080 gives
        // unit 54 and box widths 40, 27 and 10 for symbol 0, symbol 1 and markers, and symbol 25
        // starts at x = 270.
        int unit = view.getWidth() / 20;
        int[] widths = {unit / 5 * 4, unit / 2, unit / 5};
        int[] colors = {0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
        for (int s = 0; s < 60; s++) {
            // Assumes the first 60 rectangles drawn are the symbols, in order.
            ShadowCanvas.RectPaintHistoryEvent box = drawn.getDrawnRect(s);
            int symbol = Math.min(view.jyyTimeCode.code60[s], 2);
            assertEquals(s % 20 * unit, box.left, 0);
            assertEquals(widths[symbol], box.right - box.left, 0);
            assertEquals(colors[symbol], box.paint.getColor());
        }
    }

    @Test
    public void stopEndsTheSignal() {
        start();
        view.onMarkerReached(view.audioTrack);
        AudioTrack track = view.audioTrack;
        view.surfaceDestroyed(view.getHolder());
        // Destroying the surface drops the track reference and stops playback.
        assertNull(view.audioTrack);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        long deci = view.currentTimeDeci;
        // A late callback from the stopped track must not advance the clock.
        view.onMarkerReached(track);
        assertEquals(deci, view.currentTimeDeci);
    }
}
