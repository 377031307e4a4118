/*
 * Read-only holder of an int err and a nested val with four strings: userId, token, store_id and
 * marketing_id. Fields have only getters, so their values come from outside the class and are
 * never changed here.
 */
package com.midevia.magicBox.bean;

public class BtoBBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private String userId;
        private String token;
        private String store_id;
        private String marketing_id;

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getStore_id() {
            return store_id;
        }

        public String getMarketing_id() {
            return marketing_id;
        }
    }
}
