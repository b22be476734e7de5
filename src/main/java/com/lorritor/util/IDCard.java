/*
 * Validates and masks identity-card numbers and checks that a name is written in CJK characters.
 * isValidate requires 18 characters, checks the first 17 are digits, converts them to ints, sums
 * each one times its weight from power, and compares the 18th character, ignoring case, with
 * verifyCode at that sum modulo 11. The format methods keep a short prefix, and for card numbers a
 * suffix, and replace the rest with asterisks.
 */
package com.lorritor.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IDCard {

    /**
     * 将存有数字的字符数组转换成int型数组
     */
    public static int[] convertCharToInt(char[] bit) {
        int[] bits = new int[bit.length];
        int j = 0;
        for (char digit : bit) {
            // parseInt throws NumberFormatException on a non-digit char, so callers check with
            // isDigital first, as isValidate does.
            bits[j++] = Integer.parseInt(String.valueOf(digit));
        }
        return bits;
    }

    /**
     * 数字验证
     */
    public static boolean isDigital(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            return str.matches("^[0-9]*$");
        }
    }

    /**
     * 验证身份证号码是否合法
     */
    public static boolean isValidate(String idcard) {
        // A null argument throws NullPointerException here.
        if (idcard.length() != 18) {
            return false;
        }
        // 获取前17位
        String code17 = idcard.substring(0, 17);
        // 获取第18位
        String code18 = idcard.substring(17, 18);
        if (isDigital(code17)) {
            char[] code17bit = code17.toCharArray();
            int[] code17bits = convertCharToInt(code17bit);
            int sum17 = getPowerSum(code17bits);
            // For seventeen 1s the weighted sum is 100, 100 % 11 = 1 and verifyCode[1] is "0", so
            // 111111111111111110 passes; a lowercase x is accepted through equalsIgnoreCase.
            return code18.equalsIgnoreCase(verifyCode[sum17 % 11]);
        } else {
            return false;
        }

    }

    /**
     * 将身份证的每位和对应位的加权因子相乘之后，再得到和值
     */
    public static int getPowerSum(int[] bit) {
        int sum = 0;
        // Any array whose length is not 17 yields 0 instead of a partial sum.
        if (power.length != bit.length) {
            return sum;
        }
        for (int i = 0; i < bit.length; i++) {
            sum += bit[i] * power[i];
        }
        return sum;
    }

    /**
     * 加权因子
     */
    private static int power[] = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * 格式化地址
     */
    public static String formatAddress(String address) {
        String resultAddress = "";
        if (!TextUtils.isEmpty(address)) {
            if (address.length() >= 6) {
                // Keeps the first six characters and appends a fixed sixteen asterisks; shorter
                // text is returned unmasked.
                return address.subSequence(0, 6) + "****************";
            }

            return address;
        }

        return resultAddress;
    }

    /**
     * 格式化身份证
     */
    public static String formatIDCardNumber(String idcard) {
        String resultIdcard = "";
        if (!TextUtils.isEmpty(idcard)) {
            // Needs at least four characters, and shorter input throws; e.g. 123456789012345678
            // becomes 1234************78.
            return idcard.subSequence(0, 4) + "************" + idcard.substring(idcard.length() - 2);
        }
        return resultIdcard;
    }

    /**
     * 验证中文姓名
     */
    public static boolean isChinaName(String str) {

        //判空
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        //最少两个字
        if (str.trim().length() < 2) {
            return false;
        }
        //是否是汉语
        Pattern patternChina = Pattern.compile("^([\\u4e00-\\u9fa5\\u3400-\\u4db5]+(·[\\u4e00-\\u9fa5\\u3400-\\u4db5]+)*){2,}$");
        Pattern patternNumber = Pattern.compile("[0-9]");
        Pattern patternEn = Pattern.compile(".*[a-zA-Z]+.*");
        //不能存在数字
        Matcher numberMatcher = patternNumber.matcher(str);
        if (numberMatcher.matches()) {
            return false;
        }
        //不能存在英文
        Matcher englishMatcher = patternEn.matcher(str);
        // Any Latin letter anywhere rejects the name.
        if (englishMatcher.matches()) {
            return false;
        }
        //包含中文
        Matcher chinaMatcher = patternChina.matcher(str);
        return chinaMatcher.matches();
    }

    // 校验码
    private static String[] verifyCode = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};

}
