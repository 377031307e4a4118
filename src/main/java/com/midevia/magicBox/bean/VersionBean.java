package com.midevia.magicBox.bean;

public class VersionBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private String update_results;
        private UpdateInfoBean update_info;

        public String getUpdate_results() {
            return update_results;
        }

        public UpdateInfoBean getUpdate_info() {
            return update_info;
        }

        public static class UpdateInfoBean {

            private String is_enforce;
            private String description;
            private String url;

            public String getIs_enforce() {
                return is_enforce;
            }

            public String getDescription() {
                return description;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
