package com.midevia.magicBox.bean;

/**
 * A link inside a dialog text: the url and the span of characters [startindex, endindex) that
 * opens it.
 */
public class MText {

    private String url;
    private int startindex;
    private int endindex;

    public MText(String url, int startindex, int endindex) {
        this.url = url;
        this.startindex = startindex;
        this.endindex = endindex;
    }

    public String getUrl() {
        return url;
    }

    public int getStartindex() {
        return startindex;
    }

    public int getEndindex() {
        return endindex;
    }
}
