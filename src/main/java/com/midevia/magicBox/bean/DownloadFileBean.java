/*
 * Two strings, type and url, exposed only through getters and never written here.
 */
package com.midevia.magicBox.bean;

public class DownloadFileBean {

    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
