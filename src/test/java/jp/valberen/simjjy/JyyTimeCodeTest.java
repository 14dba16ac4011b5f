/*
 * Checks that JyyTimeCode turns one Tokyo minute into 60 symbols, a day count and a weekday
 * number, by comparing the symbols joined as digits with an expected string. Markers 2 to 8 sit at
 * positions 0, 9, 19, 29, 39, 49 and 59.
 */
package jp.valberen.simjjy;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class JyyTimeCodeTest {
    /**
     * Saved when the test object is built and put back after each test, since assertMinute changes
     * the JVM-wide default zone.
     */
    private final TimeZone machineZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(machineZone);
    }

    // 東京時間の1分を符号化し、60個の符号と通算日・曜日を確かめる
    private static void assertMinute(LocalDateTime minute, String symbols, int day, int week) {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        JyyTimeCode code = new JyyTimeCode();
        code.setCode60(minute.atZone(ZoneId.of("Asia/Tokyo")).toEpochSecond());
        StringBuilder s = new StringBuilder();
        // Joins the symbols with no separator, so each symbol must be a single digit for the
        // 60-character strings to line up.
        for (int symbol : code.code60) {
            s.append(symbol);
        }
        assertEquals(symbols, s.toString());
        assertEquals(day, code.getDay());
        assertEquals(week, code.getWeek());
    }

    @Test
    public void encodesMinuteWithOddParityAndDayOver100() {
        assertMinute(LocalDateTime.of(2026, 12, 12, 7, 4), "2" + "00000100" + "3" + "000000111" + "4"
                + "001100100" + "5" + "011000110" + "6" + "000100110" + "7" + "110000000" + "8", 346, 6);
    }

    @Test
    public void encodesMinuteWithEvenParityOnSundayUnderDay100() {
        assertMinute(LocalDateTime.of(2026, 3, 1, 12, 33), "2" + "01100011" + "3" + "000100010" + "4"
                + "000000110" + "5" + "000000000" + "6" + "000100110" + "7" + "000000000" + "8", 60, 0);
    }
}
