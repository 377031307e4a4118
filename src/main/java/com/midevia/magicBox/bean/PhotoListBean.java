/*
 * Read-only holder for a page of photos: an int err and a val with an int total and a list of
 * entries, each holding filesrc, src and id strings.
 */
package com.midevia.magicBox.bean;

import java.util.List;

public class PhotoListBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        /**
         * Nothing here ties total to the size of list, and the list stays null unless filled from
         * outside.
         */
        private int total;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {

            private String filesrc;
            private String src;
            private String id;

            public String getFilesrc() {
                return filesrc;
            }

            public String getSrc() {
                return src;
            }

            public String getId() {
                return id;
            }
        }
    }
}
