/*
 * Data holder with a type, a diskId and a nested record of three strings, built from JSON text by
 * objectFromData.
 */
package com.midevia.magicBox.bean;

import com.google.gson.Gson;

public class UploadBean {

    private String type;
    private RecordBean record;
    private String diskId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RecordBean getRecord() {
        return record;
    }

    public void setRecord(RecordBean record) {
        this.record = record;
    }

    public String getDiskId() {
        return diskId;
    }

    public void setDiskId(String diskId) {
        this.diskId = diskId;
    }


    /**
     * Gson matches JSON keys to the field names exactly as written, such as diskId and
     * scheme_edit_from. Unknown keys are ignored, missing ones stay null, and malformed text makes
     * Gson throw JsonSyntaxException.
     */
    public static UploadBean objectFromData(String str) {

        return new Gson().fromJson(str, UploadBean.class);
    }

    /**
     * All three fields are strings, is_own included, so any flag value arrives as text and not as
     * a boolean.
     */
    public static class RecordBean {

        private String scheme_edit_from;
        private String scheme_edit_type;
        private String is_own;

        public String getScheme_edit_from() {
            return scheme_edit_from;
        }

        public void setScheme_edit_from(String scheme_edit_from) {
            this.scheme_edit_from = scheme_edit_from;
        }

        public String getScheme_edit_type() {
            return scheme_edit_type;
        }

        public void setScheme_edit_type(String scheme_edit_type) {
            this.scheme_edit_type = scheme_edit_type;
        }

        public String getIs_own() {
            return is_own;
        }

        public void setIs_own(String is_own) {
            this.is_own = is_own;
        }
    }
}
