/*
 * Read-only holder of an int err and a nested val with four strings. is_enforce is kept as a
 * String, not a boolean, so any test of it compares text.
 */
package com.midevia.magicBox.bean;

public class NewversionBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private String is_enforce;
        private String hints;
        private String url;
        private String release_channel;

        public String getIs_enforce() {
            return is_enforce;
        }

        public String getHints() {
            return hints;
        }

        public String getUrl() {
            return url;
        }

        public String getRelease_channel() {
            return release_channel;
        }
    }
}
