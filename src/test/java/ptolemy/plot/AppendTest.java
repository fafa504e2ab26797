/*
 * Drives the Append Raw Data button of the file dialog against a fresh data folder from TestData,
 * and checks the .flo lines, the messages answered through Gui and the date and dump fields. Each
 * test first writes raw logger files whose times and values it chooses, so a gap or an uneven step
 * comes from leaving out or changing a minute offset. Each test calls fresh() before opening a
 * station, because RawData keeps static state that survives from one test to the next in the same
 * JVM. Gui.closeAll runs after each test.
 */
package ptolemy.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ptolemy.plot.TTSFileDialogTest.EDATE;
import static ptolemy.plot.TTSFileDialogTest.EDUMP;
import static ptolemy.plot.TTSFileDialogTest.SDATE;
import static ptolemy.plot.TTSFileDialogTest.lines;
import static ptolemy.plot.TTSFileDialogTest.open;
import static ptolemy.plot.TTSFileDialogTest.text;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Append Raw Data in the file dialog: continuing a .flo file (gap filling, dump number,
 * file name and interval checks), starting a first .flo file from a raw folder and starting the
 * next water year's file.
 */
class AppendTest {

    @AfterEach
    void close() {
        Gui.closeAll();
    }

    /** Clears what RawData keeps from earlier appends in this JVM. */
    static void fresh() {
        // Both fields are static, so values set by an earlier test's append would otherwise carry
        // into this one.
        RawData.intervalKnown = false;
        RawData.namingConvention = RawData.START;
    }

    /** n minute offsets 15 minutes apart from the first. */
    static int[] every(int first, int n) {
        // Example: every(15, 3) gives 15, 30, 45.
        return IntStream.range(0, n).map(i -> first + 15 * i).toArray();
    }

    static Calendar time(int year, int month, int day, int hour) {
        // The zone is a fixed eight hours behind UTC with no daylight saving, so adding minutes
        // never skips or repeats an hour. clear() zeroes the seconds and milliseconds. The month
        // is taken 1-based and turned into Calendar's 0-based month.
        Calendar t = new GregorianCalendar(new SimpleTimeZone(-8 * 3600000, "NO DST"));
        t.clear();
        t.set(year, month - 1, day, hour, 0);
        return t;
    }

    /** A raw file in ric's raw06 whose records lie the minutes after 07Oct2005 00:00. */
    static void raw(File home, String name, int dump, int... minutes) throws Exception {
        raw(new File(home, "ric/raw06"), name, time(2005, 10, 7, 0), dump, minutes);
    }

    /** A raw file with records the minutes after start, stage 0.3 + m/1000 and turbidity m. */
    static void raw(File dir, String name, Calendar start, int dump, int... minutes) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int m : minutes) {
            Calendar t = (Calendar) start.clone();
            t.add(Calendar.MINUTE, m);
            // Each record is 1, year, day of year, HHMM, dump, three zeros, stage and turbidity.
            // For m = 30 from 07Oct2005 00:00 with dump 4 this gives
            // 1,2005,280,0030,4,0,0,0,0.330,30. The m % 1000 keeps the stage below 1.3 on long
            // runs.
            text.append(String.format("1,%1$tY,%1$tj,%1$tH%1$tM,%2$d,0,0,0,%3$.3f,%4$d\n",
                t, dump, 0.3 + m % 1000 / 1000.0, m % 1000));
        }
        // The folder is made first so that a raw folder of a new water year can be written.
        dir.mkdirs();
        TestData.write(new File(dir, name), text.toString());
    }

    static void until(Callable<Boolean> test) throws Exception {
        // Polls at most 200 times, 50 ms apart, about ten seconds, for work that finishes in the
        // background. It never fails on its own; the assertions after it do.
        for (int i = 0; i < 200 && !test.call(); i++) Gui.sleep(50);
    }

    static String append() {
        // Returns what Gui.answer gives for the message that the press brings up.
        Gui.press("Append Raw Data");
        return Gui.answer();
    }

    @Test
    void aFloFileIsContinuedWithShortGapsInterpolatedAndLongOnesMissing() throws Exception {
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        fresh();
        // After 06Oct2005 23:45 (stage 0.792, 7 NTU): a gap of 3 intervals, later one of 4.
        raw(home, "ric051007.dat", 4, 30, 45, 60, 75, 90, 105, 120, 180, 195, 210, 225, 240);
        open("ric");
        Gui.press("Append Raw Data");
        Gui.idle();
        List<String> added = lines(flo).subList(TestData.RECORDS, TestData.RECORDS + 17);
        // The file ends at 23:45, so 00:00 and 00:15 are missing before 00:30. These two records
        // step by a third of the change: stage 0.792 to 0.330 gives 0.638 and 0.484, and turbidity
        // 7 to 30 gives 14.67 and 22.33, written as 0015 and 0022. They carry ?X where raw records
        // carry BX.
        assertEquals(List.of(
            "2005,10,07,0000,4,0,?X,0.638,0.638,5,      NA,0015,0015,5",
            "2005,10,07,0015,4,0,?X,0.484,0.484,5,      NA,0022,0022,5",
            "2005,10,07,0030,4,0,BX,0.330,0.330,-1,      NA,0030,0030,-1"), added.subList(0, 3));
        // From 02:00 to 03:00 is 4 intervals, which is not interpolated: the three missing records
        // are NA in every value column.
        assertEquals(List.of(
            "2005,10,07,0200,4,0,BX,0.420,0.420,-1,      NA,0120,0120,-1",
            "2005,10,07,0215,4,0,?X,   NA,   NA,-1,      NA,  NA,  NA,-1",
            "2005,10,07,0230,4,0,?X,   NA,   NA,-1,      NA,  NA,  NA,-1",
            "2005,10,07,0245,4,0,?X,   NA,   NA,-1,      NA,  NA,  NA,-1",
            "2005,10,07,0300,4,0,BX,0.480,0.480,-1,      NA,0180,0180,-1"), added.subList(8, 13));
        // The 12 raw records, plus 2 interpolated and 3 NA records, make the 17 new lines.
        assertEquals(TestData.RECORDS + 17, lines(flo).size());
        String output = TTSFileDialogTest.output();
        assertTrue(output.contains("45-min gap interpolated at 2005,10,07,0000"), output);
        assertTrue(output.contains("60-min gap filled w/NA at 2005,10,07,0215"), output);
        // The end date is that of the last raw record, 240 minutes after midnight.
        assertEquals("07Oct2005 04:00", text(EDATE));
    }

    @Test
    void aWrongDumpNumberIsAskedForAndCancelStopsTheAppend() throws Exception {
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        fresh();
        // 96 records cover the whole day, but with dump 7 where the .flo file expects 4.
        raw(home, "ric051007.dat", 7, every(0, 96));
        open("ric");
        Gui.press("Append Raw Data");
        assertTrue(Gui.answer("Cancel", null).startsWith("Expecting dump number 4 at start of ric051007.dat"));
        assertEquals("Appending interrupted", Gui.answer());
        // Cancel ends the append without writing a line.
        assertEquals(TestData.RECORDS, lines(flo).size());

        Gui.press("Append Raw Data");
        Gui.answer("OK", "four");
        // A non-number is refused and the question is asked again; answering 4 then lets the
        // append run.
        assertEquals("Invalid integer input", Gui.answer());
        Gui.answer("OK", "4");
        until(() -> "4".equals(text(EDUMP)));
        List<String> all = lines(flo);
        assertEquals(TestData.RECORDS + 96, all.size());
        // The written records carry the entered dump 4, not the 7 of the raw file.
        assertTrue(all.get(TestData.RECORDS).startsWith("2005,10,07,0000,4,0,BX,0.300,"));
        assertTrue(all.get(all.size() - 1).startsWith("2005,10,07,2345,4,"));
    }

    @Test
    void rawFilesWithAWrongNameOrIntervalAreRefused() throws Exception {
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        fresh();
        open("ric");
        // A one-day file named for the next day, so its name matches neither its first nor its
        // last date.
        raw(home, "ric051008.dat", 4, every(0, 96));
        assertEquals("File name does not match first date in ric051008.dat", append());
        // Two days of records from 07Oct now end on 08Oct, so the name matches the ending date,
        // and answering No asks for a rename.
        raw(home, "ric051008.dat", 4, every(0, 192));
        Gui.press("Append Raw Data");
        assertTrue(Gui.answer("No", null).startsWith("File name ric051008.dat matches file ending date."));
        assertEquals("Change the file name to ric051007.dat before proceeding", Gui.answer());
        new File(home, "ric/raw06/ric051008.dat").delete();
        // Steps of 10 minutes, where the .flo file holds 15.
        raw(home, "ric051007.dat", 4, IntStream.range(0, 96).map(i -> 10 * i).toArray());
        assertEquals("Error: while appending ric051007.dat\n time interval changed from 15 to 10", append());
        // 30 to 60 is a whole 2 intervals, but 60 to 80 is not a multiple of 15. The error
        // therefore names minute 80, which is 01:20 of day 280.
        raw(home, "ric051007.dat", 4, 0, 15, 30, 60, 80, 95);
        assertEquals("Error: while appending ric051007.dat\ntime sequence error at 2005,280,0120", append());
        raw(home, "ric051007.dat", 4, 0, 15, 30, 50, 65); // a 20-minute step in a span of 4 intervals
        assertEquals("Error: while appending ric051007.dat\ntime sequence error at 2005,280,0050", append());
        // None of the refused files added a line.
        assertEquals(TestData.RECORDS, lines(flo).size());
    }

    @Test
    void aBadRecordInTheNewestRawFileIsReportedAtTheFirstAppend() throws Exception {
        File home = TestData.folder();
        TestData.flo(home, "ric");
        fresh();
        RawData.floWriter = null; // as when the program starts: no append yet
        // The stage field 0.6x0 is not a number.
        TestData.write(new File(home, "ric/raw06/ric051007.dat"), "1,2005,280,0000,4,0,0,0,0.6x0,20\n");
        open("ric");
        assertEquals("Invalid number format in 1,2005,280,0000,4,0,0,0,0.6x0,20"
            + "\nError occurred while appending ric051007.dat", append());
    }

    @Test
    void aFirstFloFileIsStartedFromTheChosenRawFolder() throws Exception {
        File home = TestData.folder();
        fresh();
        open("ric");
        // With no .flo file the append asks for a raw folder. It then builds ric06.flo, which must
        // equal the reference file of the other tests line for line, and sets the dump field to 3.
        assertEquals("Select a raw directory to append from", append());
        until(() -> "3".equals(text(EDUMP)));
        List<String> made = lines(new File(home, "ric/ric06.flo"));
        assertEquals(lines(TestData.flo(home, "ric")), made);
        assertEquals("01Oct2005 00:00", text(SDATE));
    }

    @Test
    void anUnevenFirstRawFileAsksTheWakeupIntervalAndCancelStopsTheAppend() throws Exception {
        File home = TestData.folder();
        fresh();
        File first = new File(home, "car/raw06/car051001.dat");
        List<String> records = lines(first);
        // Dropping one record leaves the first raw file with steps that are no longer even.
        records.remove(50);
        Files.write(first.toPath(), records);
        open("car");
        assertEquals("Select a raw directory to append from", append());
        assertEquals("Please enter wakeup interval in minutes", Gui.answer("Cancel", null));
        assertEquals("Appending interrupted", Gui.answer());
        // File.length() is 0 whether the file is empty or absent, so either way nothing was
        // written.
        assertEquals(0, new File(home, "car/car06.flo").length());
    }

    @Test
    void theNextWaterYearIsStartedWithTheTailOfTheLastRawFile() throws Exception {
        File home = TestData.folder();
        File flo = TestData.flo(home, "ric");
        fresh();
        // The last raw file of 06 runs into water year 07; ric06.flo holds it up to the end of 06.
        raw(new File(home, "ric/raw06"), "ric060930.dat", time(2006, 9, 30, 12), 4, every(0, 97));
        // The 23:45 line brings ric06.flo to the end of water year 06, so nothing is left to
        // append to it.
        Files.write(flo.toPath(), "2006,09,30,2345,4,0,BX,0.345,0.345,-1,      NA,0045,0045,-1\n".getBytes(),
            StandardOpenOption.APPEND);
        raw(new File(home, "ric/raw07"), "ric061001.dat", time(2006, 10, 1, 12), 1, every(15, 96));
        File next = new File(home, "ric/ric07.flo");
        open("ric");
        Gui.press("Append Raw Data");
        assertEquals("ric06.flo is already up to date\nDo you want to start a flo file for 07?", Gui.answer("No", null));
        Gui.idle();
        // Answering No leaves ric07.flo uncreated.
        assertFalse(next.exists());

        Gui.press("Append Raw Data");
        Gui.answer("Yes", null);
        until(() -> "01Oct2006 00:00".equals(text(SDATE)));
        List<String> lines = lines(next);
        // The file holds the 49 tail records of the last 06 raw file, 00:00 to 12:00 with dump 0.
        // Then come the 96 records of ric061001.dat from 12:15, where the stage at 15 minutes is
        // 0.315 and the turbidity is 0015.
        assertEquals(49 + 96, lines.size());
        assertTrue(lines.get(0).startsWith("2006,10,01,0000,0,0,BX,"));
        assertTrue(lines.get(48).startsWith("2006,10,01,1200,0,0,BX,"));
        assertTrue(lines.get(49).startsWith("2006,10,01,1215,1,0,BX,0.315,0.315,-1,      NA,0015,"));
        assertEquals("1", text(EDUMP));
        // ric06.flo keeps only its one added line.
        assertEquals(TestData.RECORDS + 1, lines(flo).size());
    }
}
