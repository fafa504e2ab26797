package ptolemy.plot;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * Builds a data folder as the programs read it: stationinfo.txt and the stations ric and car of
 * water year 06 (starting in October), each with three raw files of two days at 15 minutes
 * (dumps 1 to 3, from 01Oct2005 00:00), a field form per dump one day into its file (the stilling
 * well cleared in dump 2), lab results for the bottles and a rating equation. ~/ttsHome.txt
 * names the folder. Dates are in the editor's fixed UTC-8 zone.
 */
final class TestData {

    static final int RECORDS = 576;

    /** Stage of record k at station scale s; car is ric times two. */
    static double stage(double scale, int k) {
        return Math.round(1000 * scale * (0.5 + 0.3 * Math.sin(k / 40.0))) / 1000.0;
    }

    /** Turbidity of record k, with a spike of 200 NTU at records 100 to 103. */
    static long turb(int k) {
        return Math.round(20 + 15 * Math.sin(k / 25.0) + (k >= 100 && k < 104 ? 200 : 0));
    }

    /** Bottle number of record k, 0 where no sample was taken. */
    static int bottle(int k) {
        return k % 60 == 30 ? k / 60 + 1 : 0;
    }

    static File folder() throws IOException {
        File home = Files.createTempDirectory("tts").toFile();
        write(new File(home, "stationinfo.txt"),
            "ric,1.2,ft,3,inside,right,left,average\ncar,2.4,ft,3,inside,right,left,average\n");
        station(home, "ric", 1.0);
        station(home, "car", 2.0);
        ttsHome(home);
        return home;
    }

    /** Points ~/ttsHome.txt at home, with the water year starting in October. */
    static void ttsHome(File home) throws IOException {
        File userHome = new File(System.getProperty("user.home"));
        userHome.mkdirs();
        write(new File(userHome, "ttsHome.txt"), home.getAbsolutePath() + "\n10\n");
    }

    /** Writes the station's .flo file with the records of its raw files, as appended. */
    static File flo(File home, String stn) throws IOException {
        double scale = stn.equals("car") ? 2.0 : 1.0;
        File flo = new File(new File(home, stn), stn + "06.flo");
        PrintWriter out = new PrintWriter(flo);
        Calendar time = start();
        for (int k = 0; k < RECORDS; k++) {
            String stg = String.format("%.3f", stage(scale, k));
            String trb = String.format("%04d", turb(k));
            out.println(String.format("%1$tY,%1$tm,%1$td,%1$tH%1$tM", time) + "," + (k / 192 + 1)
                + "," + bottle(k) + ",BX," + stg + "," + stg + ",-1,      NA," + trb + "," + trb + ",-1");
            time.add(Calendar.MINUTE, 15);
        }
        out.close();
        return flo;
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes());
    }

    private static Calendar start() {
        Calendar time = new GregorianCalendar(new SimpleTimeZone(-8 * 3600000, "NO DST"));
        time.clear();
        time.set(2005, Calendar.OCTOBER, 1, 0, 0);
        return time;
    }

    private static void station(File home, String stn, double scale) throws IOException {
        File raw = new File(new File(home, stn), "raw06");
        raw.mkdirs();
        write(new File(raw.getParentFile(), stn + ".sdr"), "2005,10,01,0000," + (2 * scale) + "*s^1.5\n");
        StringBuilder lab = new StringBuilder();
        Calendar time = start();
        int k = 0;
        for (int dump = 1; dump <= 3; dump++) {
            String name = stn + String.format("%1$ty%1$tm%1$td", time);
            StringBuilder rec = new StringBuilder();
            for (int i = 0; i < 192; i++, k++) {
                int b = bottle(k);
                if (b > 0) lab.append(dump).append(',').append(b).append(',').append(turb(k) * 2).append('\n');
                rec.append(String.format("1,%1$tY,%1$tj,%1$tk%1$tM", time).replace(" ", "")).append(',')
                    .append(dump).append(',').append(b).append(",0,0,")
                    .append(String.format("%.3f", stage(scale, k))).append(',').append(turb(k)).append('\n');
                time.add(Calendar.MINUTE, 15);
                if (i == 95) {
                    write(new File(raw, name + String.format(".%02df", dump)),
                        "field form: 1\n" + String.format("date: %1$tm/%1$td/%1$tY\ntime: %1$tH%1$tM\n", time)
                        + "left staff plate: 0.52\nright staff plate: 0.54\ninside staff plate: 0.53\n"
                        + "flume cleared: N\nstilling well cleared: " + (dump == 2 ? "Y" : "N") + "\n"
                        + "post clean left staff plate: 0.50\npost clean right staff plate: 0.51\n"
                        + "post clean inside staff plate: 0.50\ncomments: none\n");
                }
            }
            write(new File(raw, name + ".dat"), rec.toString());
        }
        write(new File(raw, stn + "06.isc"), lab.toString());
    }
}
