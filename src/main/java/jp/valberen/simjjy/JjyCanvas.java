/*
 * Draws one screen of the time-code display onto a supplied Canvas. The top shows the date and
 * time, the day of the year and the weekday; below them are the 60 code slots as bars in three
 * rows of 20, with field labels under them and a cursor under the slot of the current second.
 * setCanvasSize must run before doDraw, because it derives every size from the surface and creates
 * the Paint objects that doDraw uses. The caller sets currentTimeDeci, a time in tenths of a
 * second since the epoch, and passes the JyyTimeCode whose code60 holds the slot values.
 */
package jp.valberen.simjjy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;

public class JjyCanvas {
    /**
     * Set at the start of each doDraw and used by the two private text helpers, so those helpers
     * only work during a draw.
     */
    private Canvas canvas;
    private int blockHeight;
    private int boxHeight;
    private int boxUnit;
    private int boxWidth;
    private int boxWidth0;
    private int boxWidth1;
    private int boxWidthP;

    private Paint paintText;
    private Paint paintText2;
    private Paint paint0;
    private Paint paint1;
    private Paint paintP;
    private Paint paintBg;

    private String[] WeekString = {"日曜日(0)", "月曜日(1)", "火曜日(2)",
            "水曜日(3)", "木曜日(4)", "金曜日(5)", "土曜日(6)"};
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yy年MM月dd日");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("HH時mm分ss秒");

    public long currentTimeDeci;
    public int currentBit;

    // Canvasのサイズ設定
    public void setCanvasSize(int w, int h) {
        // The height is split into six bands: bands 0 and 1 hold text and bands 2 to 4 hold the
        // rows of slots. The width gives 20 units, one per slot, so w=400 and h=600 give boxUnit
        // 20 and blockHeight 100.
        blockHeight = h / 6;
        boxUnit = w / 20;
        boxHeight = boxUnit * 2;
        boxWidth = boxUnit;
        // Bar widths follow each value's pulse length: a 0 is 4/5 of a unit, a 1 is half a unit
        // and a marker is 1/5. With integer division, boxUnit 20 gives 16, 10 and 4.
        boxWidth0 = boxUnit / 5 * 4;
        boxWidth1 = boxUnit / 2;
        boxWidthP = boxUnit / 5;
        // 描画のためのPen類
        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(0xFFFFFFFF);
        paintText.setTextSize(boxUnit - 2);
        paintText.setTypeface(Typeface.MONOSPACE);
        paintText2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText2.setColor(0xFFFFFFFF);
        paintText2.setTextSize(boxUnit * 2 - 2);
        paintText2.setTypeface(Typeface.MONOSPACE);
        paint0 = new Paint();
        paint0.setColor(0xFF00FF00);
        paint1 = new Paint();
        paint1.setColor(0xFFFFFF00);
        paintP = new Paint();
        paintP.setColor(0xFFFF0000);
        paintBg = new Paint();
        paintBg.setColor(0xFF888888);
    }

    // 描画処理
    public void doDraw(Canvas c, JyyTimeCode jyyTimeCode) {
        canvas = c;

        canvas.drawColor(0xFF0000FF);

        // 現在の日付と時刻
        drawText(sdf1.format(currentTimeDeci * 100), boxUnit * 10,
                blockHeight / 10 * 4, paintText2);
        // Both lines are centred on the middle column, and currentTimeDeci * 100 turns tenths back
        // into milliseconds for SimpleDateFormat.
        drawText(sdf2.format(currentTimeDeci * 100), boxUnit * 10,
                blockHeight / 10 * 9, paintText2);

        // 1月1日からの経過日数
        String text = String.format("1月1日から%d日目  ", jyyTimeCode.getDay());
        // Vertical centres are tenths of a band, so with blockHeight 100 the four text lines sit
        // at 40, 90, 140 and 170.
        drawText(text, boxUnit * 10, blockHeight / 10 * 14, paintText);

        // 曜日
        text = WeekString[jyyTimeCode.getWeek()];
        // getWeek returns 0 for Sunday through 6 for Saturday, which matches the array order.
        drawText(text, boxUnit * 10, blockHeight / 10 * 17, paintText);

        // 60BITの情報
        for (int i = 0; i < 60; i++) {
            // Slot i goes to column i % 20 of row i / 20, shifted down two bands, so slot 45 lands
            // in column 5 of the third row.
            int x = i % 20 * boxUnit;
            int y = (i / 20 + 2) * blockHeight;
            // Values 2 to 8 are all markers and share the narrowest bar.
            switch (jyyTimeCode.code60[i]) {
            case 0:
                canvas.drawRect(x, y, x + boxWidth0, y + boxHeight, paint0);
                break;
            case 1:
                canvas.drawRect(x, y, x + boxWidth1, y + boxHeight, paint1);
                break;
            default:
                canvas.drawRect(x, y, x + boxWidthP, y + boxHeight, paintP);
            }
        }

        // (分)、(時)、(日)
        int y = blockHeight * 2 + boxHeight + boxUnit / 5 * 3;
        // Each label sits under the slots of one field and is n units wide less one marker width.
        // The minute labels cover slots 1-3 and 5-8, and the hour labels cover 12-13 and 15-18.
        drawTextBox("分", boxUnit * 1, y,
                boxUnit * 3 - boxWidthP, boxUnit);
        drawTextBox("分", boxUnit * 5, y,
                boxUnit * 4 - boxWidthP, boxUnit);
        drawTextBox("時", boxUnit * 12, y,
                boxUnit * 2 - boxWidthP, boxUnit);
        drawTextBox("時", boxUnit * 15, y,
                boxUnit * 4 - boxWidthP, boxUnit);
        y = blockHeight * 3 + boxHeight + boxUnit / 5 * 3;
        // Second row: day-of-year slots 22-23, 25-28 and 30-33, then the parity slots 36 and 37.
        drawTextBox("日", boxUnit * 2, y,
                boxUnit * 2 - boxWidthP, boxUnit);
        drawTextBox("日", boxUnit * 5, y,
                boxUnit * 4 - boxWidthP, boxUnit);
        drawTextBox("日", boxUnit * 10, y,
                boxUnit * 4 - boxWidthP, boxUnit);
        drawTextBox("P", boxUnit * 16, y,
                boxUnit * 1 - boxWidthP, boxUnit);
        drawTextBox("P", boxUnit * 17, y,
                boxUnit * 1 - boxWidthP, boxUnit);
        y = blockHeight * 4 + boxHeight + boxUnit / 5 * 3;
        // Third row: year slots 41-44 and 45-48, then weekday slots 50-52.
        drawTextBox("年", boxUnit * 1, y,
                boxUnit * 4 - boxWidthP, boxUnit);
        drawTextBox("年", boxUnit * 5, y,
                boxUnit * 4 - boxWidthP, boxUnit);
        drawTextBox("曜", boxUnit * 10, y,
                boxUnit * 3 - boxWidthP, boxUnit);

        // 現在位置を示すカーソル
        int p = (int) ((currentTimeDeci / 10) % 60);
        int x = p % 20 * boxWidth;
        y = (p / 20 + 2) * blockHeight + boxHeight + boxUnit / 5;
        canvas.drawRect(x, y, x + boxWidth, y + boxUnit / 5, paintText);
    }

    /**
     * Fills the w-by-h box at x,y and centres s inside it. Because ascent is negative, subtracting
     * the mean of ascent and descent puts the middle of the glyphs at the middle of the box.
     */
    private void drawTextBox(String s, int x, int y, int w, int h) {
        Paint.FontMetrics fm = paintText.getFontMetrics();
        float dWidth = paintText.measureText(s);
        float textLeft = x + (w - dWidth) / 2;
        float textTop = y
                + h / 2.0f
                - (fm.ascent + fm.descent) / 2;
        canvas.drawRect(x, y, x + w, y + h, paintBg);
        canvas.drawText(s, textLeft, textTop, paintText);
    }

    /**
     * Centres text horizontally on x and vertically on y, using the same ascent and descent
     * midpoint as drawTextBox.
     */
    private void drawText(String text, int x, int y, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float dWidth = paint.measureText(text);
        float textLeft = x - dWidth / 2;
        float textTop = y - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, textLeft, textTop, paint);
    }
}
