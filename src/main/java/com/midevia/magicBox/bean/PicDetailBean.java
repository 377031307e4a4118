/*
 * Read-only holder for one photo's details: an int err and a val that gathers the image source and
 * size, tag lists, author, store, title and description objects, a list of product marks and the
 * neighbouring photos. Each field is private with a getter only and nothing here sets it, so
 * nested objects and lists stay null unless filled from outside.
 */
package com.midevia.magicBox.bean;

import java.util.List;

public class PicDetailBean {

    private int err;
    private ValBean val;

    public int getErr() {
        return err;
    }

    public ValBean getVal() {
        return val;
    }

    public static class ValBean {

        private String filesrc;
        /**
         * Height and width are strings, so any size arithmetic must parse them first.
         */
        private String height;
        private String width;
        private TagsBean tags;
        private AuthorBean author;
        private StoreBean store;
        private TitleBean title;
        private DescBean desc;
        /**
         * Each entry pairs a product code with a double x and y point.
         */
        private List<ProductListBean> productList;
        /**
         * prepic and nextpic share the PicBean type; either stays null when not filled.
         */
        private PicBean prepic;
        private PicBean nextpic;

        public String getFilesrc() {
            return filesrc;
        }

        public String getHeight() {
            return height;
        }

        public String getWidth() {
            return width;
        }

        public TagsBean getTags() {
            return tags;
        }

        public AuthorBean getAuthor() {
            return author;
        }

        public StoreBean getStore() {
            return store;
        }

        public TitleBean getTitle() {
            return title;
        }

        public DescBean getDesc() {
            return desc;
        }

        public List<ProductListBean> getProductList() {
            return productList;
        }

        public PicBean getPrepic() {
            return prepic;
        }

        public PicBean getNextpic() {
            return nextpic;
        }

        /**
         * Three independent string lists; any of them may be null.
         */
        public static class TagsBean {

            private List<String> brand;
            private List<String> style;
            private List<String> application;

            public List<String> getBrand() {
                return brand;
            }

            public List<String> getStyle() {
                return style;
            }

            public List<String> getApplication() {
                return application;
            }
        }

        /**
         * Author, store, title and desc each wrap a single string, so reading one, e.g. the title,
         * takes getTitle().getName() and needs a null check on the outer object.
         */
        public static class AuthorBean {

            private String username;

            public String getUsername() {
                return username;
            }
        }

        public static class StoreBean {

            private String store_name;

            public String getStore_name() {
                return store_name;
            }
        }

        public static class TitleBean {

            private String name;

            public String getName() {
                return name;
            }
        }

        public static class DescBean {

            private String content;

            public String getContent() {
                return content;
            }
        }

        public static class ProductListBean {

            /**
             * x and y are doubles; nothing here fixes their unit or range.
             */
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

        /** The previous or next photo (prepic / nextpic). */
        public static class PicBean {

            /**
             * The photo's id is the String user_photo_id, kept apart from the nested data object
             * with brand, search and brand_name.
             */
            private String user_photo_id;
            private DataBean data;

            public String getUser_photo_id() {
                return user_photo_id;
            }

            public DataBean getData() {
                return data;
            }

            public static class DataBean {

                private String brand;
                private String search;
                private String brand_name;

                public String getBrand() {
                    return brand;
                }

                public String getSearch() {
                    return search;
                }

                public String getBrand_name() {
                    return brand_name;
                }
            }
        }
    }
}
