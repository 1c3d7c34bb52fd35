package com.valdador.lagurhomaterbaik;

/**
 * Status of a stream or a file: listeners, bitrate and the title of the song.
 */
public class ShoutcastInfo {
    /**
     * Every "no information" result is this one object, so callers must not change its public
     * fields.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * Returns the shared instance that stands for no information.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a SHOUTcast status line: "current listeners,stream status,peak listeners,max
     * listeners,unique listeners,bitrate,song title".
     *
     * @return the status, or {@link #empty()} when the text is not such a line.
     */
    public static ShoutcastInfo parse(String statusLine) {
        // A limit of 7 keeps commas inside the title in the last field: "3,1,5,100,2,128,Song,
        // Part 2" gives the title "Song, Part 2".
        String[] fields = statusLine.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /**
     * Returns the information of a file: its title tag and bitrate, {@link #empty()} when it has
     * neither.
     */
    public static ShoutcastInfo fromTags(String title, String bitsPerSecond) {
        // An empty title counts as no information only when the bitrate tag is also missing.
        if ((title == null || title.isEmpty()) && bitsPerSecond == null) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.streamStatus = 1;
        info.songTitle = title != null ? title : "";
        try {
            // The tag is in bits per second and the status line uses kbit/s, so "128000" gives
            // 128. A tag that is not a number gives 0.
            info.bitrate = bitsPerSecond != null ? Integer.parseInt(bitsPerSecond.trim()) / 1000 : 0;
        } catch (NumberFormatException e) {
            info.bitrate = 0;
        }
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
