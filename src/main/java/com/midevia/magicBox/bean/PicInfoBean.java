/*
 * Read-only holder for a list of sections: an int err and a val whose sectionitem list holds
 * entries, each with an identify string and a data object listing images by filesrc. Getters only;
 * nothing here sets the fields.
 */
package com.midevia.magicBox.bean;

import java.util.List;

public class PicInfoBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private List<SectionitemBean> sectionitem;

        public List<SectionitemBean> getSectionitem() {
            return sectionitem;
        }

        public static class SectionitemBean {

            private String identify;
            private DataBean data;

            public String getIdentify() {
                return identify;
            }

            public DataBean getData() {
                return data;
            }

            public static class DataBean {

                /**
                 * Reaching one image source takes getVal, getSectionitem, getData and getImages in
                 * turn, and each of them may return null.
                 */
                private List<ImagesBean> images;

                public List<ImagesBean> getImages() {
                    return images;
                }

                public static class ImagesBean {

                    private String filesrc;

                    public String getFilesrc() {
                        return filesrc;
                    }
                }
            }
        }
    }
}
