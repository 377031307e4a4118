/*
 * Read-only holder for a nested reply: an int err, a String msg and a val that groups string ids
 * and a token, a list of store entries and two small nested objects. Every field is private with
 * only a getter, and no setter or constructor sets it, so the values arrive from outside the class
 * and this code never changes them.
 */
package com.midevia.magicBox.bean;

import java.util.List;

public class PacaBean {

    private int err;
    private String msg;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public String getMsg() {
        return msg;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private String userId;
        private String token;
        private String store_id;
        private String hybris_store_id;
        private String marketing_id;
        /**
         * is_update is a String, not a boolean, so callers compare its text.
         */
        private String is_update;
        /**
         * Nothing here initializes the list, so it stays null unless filled from outside; callers
         * need a null check before iterating.
         */
        private List<StorelistBean> storelist;
        /**
         * userType and userinfo stay null when not filled; userinfo carries its own store_id
         * beside the one in val.
         */
        private UserTypeBean userType;
        private UserinfoBean userinfo;

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getStore_id() {
            return store_id;
        }

        public String getHybris_store_id() {
            return hybris_store_id;
        }

        public String getMarketing_id() {
            return marketing_id;
        }

        public String getIs_update() {
            return is_update;
        }

        public List<StorelistBean> getStorelist() {
            return storelist;
        }

        public UserTypeBean getUserType() {
            return userType;
        }

        public UserinfoBean getUserinfo() {
            return userinfo;
        }

        /**
         * One store entry; all four fields, locationStatus included, are strings.
         */
        public static class StorelistBean {

            private String storeName;
            private String storeId;
            private String channelId;
            private String locationStatus;

            public String getStoreName() {
                return storeName;
            }

            public String getStoreId() {
                return storeId;
            }

            public String getChannelId() {
                return channelId;
            }

            public String getLocationStatus() {
                return locationStatus;
            }
        }

        public static class UserTypeBean {

            private String channel_id;

            public String getChannel_id() {
                return channel_id;
            }
        }

        public static class UserinfoBean {

            private String userid;
            private String store_id;

            public String getUserid() {
                return userid;
            }

            public String getStore_id() {
                return store_id;
            }
        }
    }
}
