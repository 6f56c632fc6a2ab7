package osa.ora.quran;

/**
 * Verse boxes and recitation timings of each sora, indexed by sora number, in the 7-field record
 * format that Panel reads (page, marker, duration ms, left, top, right, bottom on a 480x640 page).
 * The real tables are not in the project: these are placeholders that match the placeholder page
 * images and sounds in assets, one page for most soras and two for soras 71 to 80.
 */
public class DataClass {
    /**
     * Four records on page 1 lasting 3000+4000+4000+3000 ms. Only the last record carries marker
     * -1.
     */
    static String onePage[] = new String[]{
            "1", "0", "3000", "40", "60", "440", "180",
            "1", "1", "4000", "40", "200", "440", "320",
            "1", "0", "4000", "40", "340", "440", "460",
            "1", "-1", "3000", "40", "480", "440", "600"};
    static String twoPages[] = new String[]{
            "1", "0", "3000", "40", "60", "440", "180",
            "1", "1", "4000", "40", "200", "440", "320",
            "1", "0", "4000", "40", "340", "440", "460",
            "1", "0", "3000", "40", "480", "440", "600",
            "2", "0", "3000", "40", "60", "440", "280",
            "2", "-1", "3000", "40", "300", "440", "520"};
    /**
     * Length 115 lets sora numbers 1 to 114 index directly. Soras missing from
     * QuranActivity.values stay null.
     */
    static String data[][] = new String[115][];

    static {
        for (String id : QuranActivity.values) {
            int sora = Integer.parseInt(id);
            // Soras share one array, so editing an entry changes every sora that uses it.
            data[sora] = sora >= 71 && sora <= 80 ? twoPages : onePage;
        }
    }
}
