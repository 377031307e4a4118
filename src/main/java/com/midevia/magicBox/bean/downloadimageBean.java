package com.midevia.magicBox.bean;

public class downloadimageBean {

    private String id;
    private String src;

    public String getId() {
        return id;
    }

    public String getSrc() {
        return src;
    }
}
