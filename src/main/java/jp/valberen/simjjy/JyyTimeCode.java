/*
 * Builds the 60 one-second slots of a minute frame from a time in whole seconds since the epoch,
 * read in the default time zone through a GregorianCalendar. setCode60 converts the minute, hour,
 * day of year and two-digit year to BCD. Each slot is then written as 0 or 1 for a data bit, or as
 * a value from 2 to 8 for the marker slots at 0, 9, 19, 29, 39, 49 and 59. getDay and getWeek
 * return values from the last setCode60 call.
 */
package jp.valberen.simjjy;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class JyyTimeCode {
    private Calendar calendar;
    /**
     * Slot values index JjyView's pulse widths, and they are all zero until setCode60 runs.
     */
    public int[] code60 = new int[60];
    private int bcdMin;
    private int bcdHour;
    private int day; // 1day=1
    private int bcdDay; // 1day=1
    private int bcdYear; // 2000年=0
    private int week;
    private int bcdWeek;

    public JyyTimeCode() {
        calendar = new GregorianCalendar();
    }

    // 引数(second)はミリ秒単位でないこと
    public void setCode60(long second) {
        // Seconds are scaled back to milliseconds here, so passing milliseconds would produce a
        // far-future date.
        calendar.setTimeInMillis(second * 1000);
        bcdMin = toBCD(calendar.get(Calendar.MINUTE));
        bcdHour = toBCD(calendar.get(Calendar.HOUR_OF_DAY));
        day = calendar.get(Calendar.DAY_OF_YEAR);
        bcdDay = toBCD(day);
        bcdYear = toBCD(calendar.get(Calendar.YEAR) % 100);
        // Shifted to run from 0 for Sunday through 6 for Saturday, which fits in three bits.
        week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK 1=日曜日
        bcdWeek = week;

        code60[0] = 2;
        // The minute's tens digit goes in slots 1-3 and its units in 5-8. Minute 59 is BCD 0x59,
        // so slots 1-3 read 101 and slots 5-8 read 1001.
        code60[1] = (bcdMin & 0x40) == 0 ? 0 : 1;
        code60[2] = (bcdMin & 0x20) == 0 ? 0 : 1;
        code60[3] = (bcdMin & 0x10) == 0 ? 0 : 1;
        code60[4] = 0;
        code60[5] = (bcdMin & 0x08) == 0 ? 0 : 1;
        code60[6] = (bcdMin & 0x04) == 0 ? 0 : 1;
        code60[7] = (bcdMin & 0x02) == 0 ? 0 : 1;
        code60[8] = (bcdMin & 0x01) == 0 ? 0 : 1;
        code60[9] = 3;
        code60[10] = 0;
        code60[11] = 0;
        // The hour's tens digit goes in slots 12-13 and its units in 15-18.
        code60[12] = (bcdHour & 0x20) == 0 ? 0 : 1;
        code60[13] = (bcdHour & 0x10) == 0 ? 0 : 1;
        code60[14] = 0;
        code60[15] = (bcdHour & 0x08) == 0 ? 0 : 1;
        code60[16] = (bcdHour & 0x04) == 0 ? 0 : 1;
        code60[17] = (bcdHour & 0x02) == 0 ? 0 : 1;
        code60[18] = (bcdHour & 0x01) == 0 ? 0 : 1;
        code60[19] = 4;
        code60[20] = 0;
        code60[21] = 0;
        // The day of year spans three BCD digits: hundreds in 22-23, tens in 25-28, and units in
        // 30-33 after the marker at 29.
        code60[22] = (bcdDay & 0x200) == 0 ? 0 : 1;
        code60[23] = (bcdDay & 0x100) == 0 ? 0 : 1;
        code60[24] = 0;
        code60[25] = (bcdDay & 0x80) == 0 ? 0 : 1;
        code60[26] = (bcdDay & 0x40) == 0 ? 0 : 1;
        code60[27] = (bcdDay & 0x20) == 0 ? 0 : 1;
        code60[28] = (bcdDay & 0x10) == 0 ? 0 : 1;
        code60[29] = 5;
        code60[30] = (bcdDay & 0x08) == 0 ? 0 : 1;
        code60[31] = (bcdDay & 0x04) == 0 ? 0 : 1;
        code60[32] = (bcdDay & 0x02) == 0 ? 0 : 1;
        code60[33] = (bcdDay & 0x01) == 0 ? 0 : 1;
        code60[34] = 0;
        code60[35] = 0;
        // Even parity over the BCD hour bits, then over the BCD minute bits.
        code60[36] = calcParity(bcdHour);
        code60[37] = calcParity(bcdMin);
        code60[38] = 0;
        code60[39] = 6;
        code60[40] = 0;
        // The two-digit year fills 41-48 as eight bits, and the weekday fills 50-52.
        code60[41] = (bcdYear & 0x80) == 0 ? 0 : 1;
        code60[42] = (bcdYear & 0x40) == 0 ? 0 : 1;
        code60[43] = (bcdYear & 0x20) == 0 ? 0 : 1;
        code60[44] = (bcdYear & 0x10) == 0 ? 0 : 1;
        code60[45] = (bcdYear & 0x08) == 0 ? 0 : 1;
        code60[46] = (bcdYear & 0x04) == 0 ? 0 : 1;
        code60[47] = (bcdYear & 0x02) == 0 ? 0 : 1;
        code60[48] = (bcdYear & 0x01) == 0 ? 0 : 1;
        code60[49] = 7;
        code60[50] = (bcdWeek & 0x04) == 0 ? 0 : 1;
        code60[51] = (bcdWeek & 0x02) == 0 ? 0 : 1;
        code60[52] = (bcdWeek & 0x01) == 0 ? 0 : 1;
        code60[53] = 0;
        code60[54] = 0;
        code60[55] = 0;
        code60[56] = 0;
        code60[57] = 0;
        code60[58] = 0;
        code60[59] = 8;
    }

    public int getDay() {
        return day;
    }

    public int getWeek() {
        return week;
    }

    /**
     * Packs up to three decimal digits into nibbles: 123 becomes 3 + 2*16 + 1*256 = 0x123.
     */
    private int toBCD(int num) {
        int ret = num % 10;
        ret += num / 10 % 10 * (1 << 4);
        ret += num / 100 * (1 << 8);
        return ret;
    }

    // 偶数パリティ計算
    private int calcParity(int bcd) {
        int ret = 0;
        // XORs every bit, so the result is 1 when an odd number of bits is set and the total with
        // the parity bit is even. 0x23 has three set bits and gives 1.
        for (int i = bcd; i != 0; i >>>= 1) {
            ret ^= i & 1;
        }
        return ret;
    }

}
