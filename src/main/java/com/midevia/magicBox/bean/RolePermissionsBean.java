package com.midevia.magicBox.bean;

public class RolePermissionsBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private String shareDisk;
        private String is_download_pic;

        public String getShareDisk() {
            return shareDisk;
        }

        public String getIs_download_pic() {
            return is_download_pic;
        }
    }
}
