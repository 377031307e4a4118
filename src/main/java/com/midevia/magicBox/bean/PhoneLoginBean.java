/*
 * Read-only holder of an int err and a val with five strings: user_id, token, store_id, phone and
 * channel_id. Fields have getters only and are never set here; unlike BtoBBean and PacaBean, the
 * id field is user_id, not userId.
 */
package com.midevia.magicBox.bean;

public class PhoneLoginBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private String user_id;
        private String token;
        private String store_id;
        private String phone;
        private String channel_id;

        public String getUser_id() {
            return user_id;
        }

        public String getToken() {
            return token;
        }

        public String getStore_id() {
            return store_id;
        }

        public String getPhone() {
            return phone;
        }

        public String getChannel_id() {
            return channel_id;
        }
    }
}
