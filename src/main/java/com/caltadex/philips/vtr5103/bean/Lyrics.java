/*
 * One timed segment of transcript text, with start and end times, an optional speaker tag and a
 * separate field for translated text.
 */
package com.caltadex.philips.vtr5103.bean;

import java.io.Serializable;

public class Lyrics implements Serializable {
    /**
     * Neither constructor sets this field, and toString leaves it out.
     */
    public String tranTxt;
    public String txt;//文本
    public double start;//开始时间
    public double end;//结束时间
    public String speaker;//默认0，1，2...代表不同的发言人
    /**
     * Leaves speaker null, which toString prints as null.
     */
    public Lyrics(String txt, double start, double end) {
        this.txt = txt;
        this.start = start;
        this.end = end;
    }

    public Lyrics(String txt, double start, double end, String speaker) {
        this.txt = txt;
        this.start = start;
        this.end = end;
        this.speaker = speaker;
    }

    @Override
    public String toString() {
        return "Lyrics{" +
                "txt='" + txt + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", speaker='" + speaker + '\'' +
                '}';
    }
}
