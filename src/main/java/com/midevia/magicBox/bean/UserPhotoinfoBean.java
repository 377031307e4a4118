package com.midevia.magicBox.bean;

import java.util.List;

public class UserPhotoinfoBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private int height;
        private int width;
        private List<TagsBean> tags;
        private List<ProductListBean> productList;
        private String username;
        private String store_name;
        private String name;
        private String desc;
        private String id;

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public List<TagsBean> getTags() {
            return tags;
        }

        public List<ProductListBean> getProductList() {
            return productList;
        }

        public String getUsername() {
            return username;
        }

        public String getStore_name() {
            return store_name;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getId() {
            return id;
        }

        public static class TagsBean {

            private String id;
            private List<TagListBean> tagList;

            public String getId() {
                return id;
            }

            public List<TagListBean> getTagList() {
                return tagList;
            }

            public static class TagListBean {

                private int exist;
                private String name;
                private String id;

                public int getExist() {
                    return exist;
                }

                public String getName() {
                    return name;
                }

                public String getId() {
                    return id;
                }
            }
        }

        public static class ProductListBean {

            private double x;
            private double y;
            private String code;

            public double getX() {
                return x;
            }

            public double getY() {
                return y;
            }

            public String getCode() {
                return code;
            }
        }
    }
}
