package jp.valberen.simjjy;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class JyyTimeCodeTest {
    private final TimeZone machineZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(machineZone);
    }

    private static JyyTimeCode encode(int year, int month, int day, int hour, int minute) {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        JyyTimeCode code = new JyyTimeCode();
        code.setCode60(LocalDateTime.of(year, month, day, hour, minute)
                .atZone(ZoneId.of("Asia/Tokyo")).toEpochSecond());
        return code;
    }

    private static String symbols(JyyTimeCode code) {
        StringBuilder s = new StringBuilder();
        for (int symbol : code.code60) {
            s.append(symbol);
        }
        return s.toString();
    }

    @Test
    public void encodesMinuteWithOddParityAndDayOver100() {
        JyyTimeCode code = encode(2026, 12, 12, 7, 4);
        assertEquals("2" + "00000100" + "3" + "000000111" + "4" + "001100100" + "5" + "011000110"
                + "6" + "000100110" + "7" + "110000000" + "8", symbols(code));
        assertEquals(346, code.getDay());
        assertEquals(6, code.getWeek());
    }

    @Test
    public void encodesMinuteWithEvenParityOnSundayUnderDay100() {
        JyyTimeCode code = encode(2026, 3, 1, 12, 33);
        assertEquals("2" + "01100011" + "3" + "000100010" + "4" + "000000110" + "5" + "000000000"
                + "6" + "000100110" + "7" + "000000000" + "8", symbols(code));
        assertEquals(60, code.getDay());
        assertEquals(0, code.getWeek());
    }
}
