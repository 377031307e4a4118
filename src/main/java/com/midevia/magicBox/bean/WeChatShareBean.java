package com.midevia.magicBox.bean;

import com.google.gson.Gson;

/**
 * What a page asks to share to WeChat: type 0 web page, 1 text, 2 image, 3 music, 4 video;
 * scene 0 chat, 1 moments, 2 favourites.
 */
public class WeChatShareBean {

    private int type;
    private int scene;
    private String noWechatWarning;
    private String webpageUrl;
    private String text;
    private byte[] imageData;
    private String musicUrl;
    private String videoUrl;
    private String title;
    private String description;
    private String thumbData;

    public static WeChatShareBean objectFromData(String str) {

        return new Gson().fromJson(str, WeChatShareBean.class);
    }

    public int getType() {
        return type;
    }

    public int getScene() {
        return scene;
    }

    public String getNoWechatWarning() {
        return noWechatWarning;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public String getText() {
        return text;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbData() {
        return thumbData;
    }
}
