package com.briririo.smarthome.framework.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Phone-number checks per region (an ISO country code such as "US"), using Google's
 * libphonenumber.
 */
public class AccountValidator {

    /**
     * The international dialling code of a region, e.g. 1 for "US" and 86 for "CN". An unknown
     * region gives 0.
     */
    public static int getCountryCode(String region) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
    }

    public static int getCallingCode(String region) {
        return getCountryCode(region);
    }

    /**
     * True when the text is a valid phone number of the region. Text that cannot be read as a
     * number gives false.
     */
    public static boolean isValidPhone(String number, String region) {
        if (number == null || number.length() == 0) {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumberForRegion(util.parse(number, region), region);
        } catch (NumberParseException e) {
            return false;
        }
    }

    public static boolean isPhoneNumber(String number, String region) {
        return isValidPhone(number, region);
    }

    public static boolean isValidAccount(String account, String region) {
        return isValidPhone(account, region);
    }
}
