/*
 * Checks MeterCommands' framing of meter messages and its parsing of record replies. Every frame
 * shown is eight ints: 0x51, the command number (37 or 38), four data bytes, 0xA3, and last the
 * checksum, which is the low byte of the sum of the first seven. Tests build reply frames with
 * appendChecksum, and parsing a record takes the 37 and 38 replies together with a Patient.
 */
package meter.cmd.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.lab.chart.model.CountResult;
import app.lab.chart.model.Result;
import app.lab.chart.model.SampleRecord;
import app.model.MeasurementType;
import app.model.Patient;
import meter.exception.ChecksumException;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeterCommandsTest {

    @Test
    public void recordRequestCarriesIndexUserAndChecksum() {
        // The index 0x0102 goes in low byte first as 0x02, 0x01, and User2 is carried as 0x02 in
        // the fourth data byte. The sum 0x51 + 37 + 2 + 1 + 0 + 2 + 0xA3 = 286, so the checksum is
        // 286 & 0xFF = 30.
        int[] frame = MeterCommands.buildUserRequest37(0x0102, Patient.User2);
        int sum = (0x51 + 37 + 0x02 + 0x01 + 0x00 + 0x02 + 0xA3) & 0xFF;
        assertArrayEquals(new int[]{0x51, 37, 0x02, 0x01, 0x00, 0x02, 0xA3, sum}, frame);
        assertTrue(MeterCommands.verifyChecksum(frame));
    }

    @Test
    public void glucoseReplyIsParsedWithDateValueAndMealType() {
        // 2024-11-07 08:30; 123 mg/dL, meal bits 01 = AC, code 5.
        int[] cmd37 = MeterCommands.appendChecksum(new int[]{0x51, 37, 103, 49, 30, 8, 0xA3});
        // The value 123 is given as low byte 123 and high byte 0. The last data byte, 0x40 | 5,
        // holds the meal bits on top and the code below them.
        int[] cmd38 = MeterCommands.appendChecksum(new int[]{0x51, 38, 123, 0, 25, 0x40 | 5, 0xA3});

        // The result comes back as the Result base type and must be a CountResult.
        Result result = MeterCommands.parseGlucoseRecord(Patient.CurrentUser, cmd37, cmd38);

        CountResult glucose = (CountResult) result;
        assertEquals(123, glucose.getCount());
        assertEquals(MeasurementType.AC, glucose.getLowLevel());
        Calendar when = Calendar.getInstance();
        when.setTime(glucose.getDate());
        assertEquals(2024, when.get(Calendar.YEAR));
        assertEquals(Calendar.NOVEMBER, when.get(Calendar.MONTH));
        assertEquals(7, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));
    }

    @Test
    public void averageBloodPressureReplyOfASecondUserIsParsed() {
        // Hour 8 in bits 0-4, User 2 in bits 5-6, the average flag in bit 7.
        int[] cmd37 = MeterCommands.appendChecksum(new int[]{0x51, 37, 103, 49, 30, 0x80 | 0x20 | 8, 0xA3});
        // The asserts use the first and third data bytes, 120 and 80, as the start and end values;
        // the second and fourth are not checked.
        int[] cmd38 = MeterCommands.appendChecksum(new int[]{0x51, 38, 120, 93, 80, 70, 0xA3});

        SampleRecord record = MeterCommands.parseArrhythmiaRecord(Patient.CurrentUser, cmd37, cmd38);

        // The flag comes from bit 7 of the cmd37 hour byte, 0x80.
        assertTrue(record.isFlagged());
        assertEquals(120, record.getStartValue());
        assertEquals(80, record.getEndValue());
    }

    @Test(expected = ChecksumException.class)
    public void replyWithBadChecksumIsRefused() {
        int[] cmd37 = MeterCommands.appendChecksum(new int[]{0x51, 37, 103, 49, 30, 8, 0xA3});
        int[] cmd38 = MeterCommands.appendChecksum(new int[]{0x51, 38, 123, 0, 25, 5, 0xA3});
        // Flipping bit 0 of cmd38's checksum byte breaks only that frame, since cmd37 stays valid,
        // so the ChecksumException must come from checking cmd38.
        cmd38[7] ^= 1;
        MeterCommands.parseGlucoseRecord(Patient.CurrentUser, cmd37, cmd38);
    }
}
