/*
 * Data holder for scan settings: a timeout with no scan, a regular expression, a prompt time when
 * nothing is scanned, and a warning text.
 */
package com.midevia.magicBox.bean;

public class scanbean {
    /**
     * Both time values are held as strings, and no parsing to numbers happens in this class.
     */
    private String noscantimeout;//无扫描超时
    private String regex;//正则表达式
    private String noscan;//未扫到，提示时间
    private String warningtext;//提示文本

    public String getWarningtext() {
        return warningtext;
    }

    public void setWarningtext(String warningtext) {
        this.warningtext = warningtext;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getNoscantimeout() {
        return noscantimeout;
    }

    public void setNoscantimeout(String noscantimeout) {
        this.noscantimeout = noscantimeout;
    }

    public String getNoscan() {
        return noscan;
    }

    public void setNoscan(String noscan) {
        this.noscan = noscan;
    }
}
