package com.midevia.magicBox.utils;

import android.text.TextUtils;

/**
 * Input checks of the permission application form.
 */
public class CheckUtils {

    /** A mainland China mobile number: 11 digits starting 13 to 19, e.g. "13812345678". */
    public static boolean isPhoneNumber(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return phone.matches("^(1[3456789])\\d{9}$");
    }

    /** A well-formed e-mail address, e.g. "name@company.com". */
    public static boolean isCompanyEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    }
}
