/*
 * Plays a time code as a 16-bit mono audio stream and keeps the display in step with it.
 * surfaceCreated builds the JjyCanvas and calls audioOpen, which starts an AudioTrack, pre-fills a
 * little over one second of low carrier and sets a playback marker. Each time the marker is
 * reached, onMarkerReached calls audioNext, which moves the marker on by 100 ms, writes the next
 * 100 ms of high or low carrier, advances the time and redraws. currentTimeDeci, currentBit and
 * the sine phase t18 carry state from one call to the next. surfaceDestroyed releases the track,
 * and callbacks do nothing after that.
 */
package jp.valberen.simjjy;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

public class JjyView extends SurfaceView implements Callback,
        OnPlaybackPositionUpdateListener {
    JjyCanvas jjyCanvas;

    // 48KHZ
    static final int SAMPLING_RATE = 48000;

    // 100ミリ秒単位の現在時刻
    long currentTimeDeci;

    // ビット値ごとの高出力時間(1/10秒単位)
    int[] PulseWidth = {8, 5, 2, 2, 2, 2, 2, 2, 2};

    short[] waveL;
    short[] waveH;
    short[] pcmData;

    AudioTrack audioTrack = null;
    /**
     * Sample index into the 18-sample wave, kept across writes so the carrier stays continuous
     * between chunks; a chunk of 4800 samples leaves the phase at 12, not 0.
     */
    int t18 = 0;

    /**
     * Code value of the second now being written, used to look up its pulse width.
     */
    int currentBit;

    JyyTimeCode jyyTimeCode;

    public JjyView(Context context) {
        super(context);
        // コールバック指定
        getHolder().addCallback(this);
    }

    // AudioTrack制御Callback
    @Override
    public void onMarkerReached(AudioTrack track) {
        // 1bit分のデータの再生が終了したと考えられる
        if (this.audioTrack != null) {
            audioNext();
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        // 未使用
    }

    // SurfaceHolder.Callbackの実装
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // surfaceCreated has already created jjyCanvas, so this call only resizes it.
        jjyCanvas.setCanvasSize(w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        jjyCanvas = new JjyCanvas();
        jjyCanvas.setCanvasSize(this.getWidth(), this.getHeight());
        // JJY波生成スタート
        audioOpen();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // JJY波生成終了
        audioClose();
    }

    // オーディオ系
    private void audioOpen() {
        // 高出力・低出力の正弦波の波形データ生成
        waveL = new short[18];
        waveH = new short[18];
        // One 100 ms chunk, which is 4800 samples.
        pcmData = new short[SAMPLING_RATE / 10];
        for (int i = 0; i < 18; i++) {
            // i * 2π * 5 / 18 packs five sine cycles into 18 samples, giving a carrier of about
            // 13.3 kHz at 48 kHz. waveL's amplitude of 3277 is about a tenth of waveH's full
            // scale.
            double d = Math.sin(i * 2.0 * Math.PI / 18.0 * 5.0);
            waveH[i] = (short) (d * Short.MAX_VALUE);
            waveL[i] = (short) (d * 3277.0);
        }

        // AudioTrack初期化
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                SAMPLING_RATE * 2, AudioTrack.MODE_STREAM);
        audioTrack.setPlaybackPositionUpdateListener(this);
        audioTrack.play();

        // 次の100ms境界の1秒後までの時間を求める
        long milliSec = System.currentTimeMillis();
        // This is the time to the next 100 ms boundary plus one second. A clock ending in 1234 ms
        // gives 66 + 1000 = 1066 and currentTimeDeci 23, the tenth at which the filler ends; a
        // clock already on a boundary adds a full 100.
        long milliSec100 = milliSec % 100;
        milliSec100 = 100 - milliSec100 + 1000;
        currentTimeDeci = (milliSec + milliSec100) / 100;
        // 初期状態として約10bit分のデータを再生し、音声データを埋める
        int pcmDummyLen = (int) (SAMPLING_RATE * milliSec100 / 1000);
        short[] pcmDummy = new short[pcmDummyLen];
        for (int i = 0; i < pcmDummyLen; i++) {
            pcmDummy[i] = waveL[t18];
            t18++;
            t18 %= 18;
        }

        // The marker is set 48000 samples (one second) before the end of the written data, which
        // is 3168 in the example, so about one second stays buffered ahead of playback.
        audioTrack.write(pcmDummy, 0, pcmDummy.length);
        // 書き込んだデータの末尾より1秒前でCallbackされるようにする
        audioTrack.setNotificationMarkerPosition(pcmDummy.length
                - SAMPLING_RATE);

        jyyTimeCode = new JyyTimeCode();
        // Builds the code for the minute containing the start second, and that second's bit is
        // taken at once.
        jyyTimeCode.setCode60(currentTimeDeci / 10);
        currentBit = jyyTimeCode.code60[(int) (currentTimeDeci / 10 % 60)];
    }

    private void audioClose() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Runs once per marker, which is once per 100 ms of playback.
     */
    private void audioNext() {
        if (audioTrack == null)
            return;

        // AudioTrackを1bit(1/10秒)再生完了したら呼び出される
        // 次の再生のために設定
        // 次のCallbackまでの時間の設定
        audioTrack.setNotificationMarkerPosition(audioTrack.getNotificationMarkerPosition()
                + pcmData.length);
        // 次の再生用データを作る
        int nextDeci = (int) (currentTimeDeci % 10);
        short[] wave;
        // Tenth n of a second is high while n is below the current bit's pulse width. A 1 (width
        // 5) is high for tenths 0-4 and low for 5-9; a 0 is high for 8 tenths and a marker for 2.
        if (nextDeci < PulseWidth[currentBit])
            wave = waveH;
        else
            wave = waveL;
        for (int i = 0; i < pcmData.length; i++) {
            pcmData[i] = wave[t18];
            t18++;
            t18 %= 18;
        }
        audioTrack.write(pcmData, 0, pcmData.length);
        currentTimeDeci++;

        // After tenth 9 a new second begins. The code is rebuilt only at a minute boundary, and
        // then that second's value becomes currentBit.
        if (nextDeci == 9) {
            jjyCanvas.currentBit = currentBit;
            long sec60 = currentTimeDeci / 10;
            if (sec60 % 60 == 0)
                jyyTimeCode.setCode60(sec60);
            currentBit = jyyTimeCode.code60[(int) (sec60 % 60)];
        }

        // 画面再描画要求
        jjyCanvas.currentTimeDeci = currentTimeDeci - 10;
        // The displayed time is set one second behind the end of the written audio, matching the
        // second kept buffered.
        doDraw();
    }

    public void doDraw() {
        SurfaceHolder holder = getHolder();
        // lockCanvas can return null when no surface is available, and the frame is then skipped.
        Canvas c = holder.lockCanvas();
        if (c != null) {
            jjyCanvas.doDraw(c, jyyTimeCode);
            holder.unlockCanvasAndPost(c);
        }
    }

}
