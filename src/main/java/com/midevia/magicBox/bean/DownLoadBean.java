/*
 * Data holder for a response with cmd, err, subcmd and a nested val object, and it has only
 * getters and setters.
 */
package com.midevia.magicBox.bean;

public class DownLoadBean {

    private String cmd;
    private int err;
    private String subcmd;
    private ValBean val;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public String getSubcmd() {
        return subcmd;
    }

    public void setSubcmd(String subcmd) {
        this.subcmd = subcmd;
    }

    public ValBean getVal() {
        return val;
    }

    public void setVal(ValBean val) {
        this.val = val;
    }

    /**
     * The nested object for the val field, whose only content is the filesrc string.
     */
    public static class ValBean {

        private String filesrc;

        public String getFilesrc() {
            return filesrc;
        }

        public void setFilesrc(String filesrc) {
            this.filesrc = filesrc;
        }
    }
}
