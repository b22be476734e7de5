/*
 * Identifies the device's vendor ROM family by probing vendor-specific property keys and returns
 * one of the ROM_TYPE int codes. getRomType reads each key through reflection on
 * android.os.SystemProperties, treats a non-empty value as present, and tests families in the
 * fixed order EMUI, MIUI, Flyme, OPPO, VIVO before falling back to OTHER. A second reader parses
 * build.prop from the system root directory with java.util.Properties and tests key presence in a
 * similar order, with VIVO ahead of OPPO.
 */
package com.lorritor.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * <pre>
 *     desc  : 用于区分各种ROM的工具
 * </pre>
 */
public class OSUtils {
    /**
     * Property keys whose presence marks each ROM family; Flyme is also recognised when the
     * display id contains "Flyme".
     */
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";
    private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";

    private static final String KEY_OPPO_VERSION_CODE = "ro.build.version.opporom";
    private static final String KEY_VIVO_VERSION_CODE = "ro.vivo.os.version";

    private static final String KEY_FLYME_ID_FLAG_KEY = "ro.build.display.id";
    private static final String KEY_FLYME_ID_FLAG_VALUE_KEYWORD = "Flyme";
    private static final String KEY_FLYME_ICON_FLAG = "persist.sys.use.flyme.icon";
    private static final String KEY_FLYME_SETUP_FLAG = "ro.meizu.setupwizard.flyme";
    private static final String KEY_FLYME_PUBLISH_FLAG = "ro.flyme.published";

    public static int getRomType(){
        return getRomFromSystemProperties();
    }

    /**
     * 读取build.prop判断ROM类型
     */
    private static int getRomFromBuildProp(){
        // Any IOException, such as an unreadable build.prop, yields OTHER.
        try {
            Properties properties = new Properties();
            properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));

            // When a ROM carries keys of several families, the first family tested wins.
            if( properties.containsKey(KEY_EMUI_VERSION_CODE) ||
                    properties.containsKey(KEY_EMUI_API_LEVEL)||
                    properties.containsKey(KEY_EMUI_CONFIG_HW_SYS_VERSION)) {
                return ROM_TYPE.EMUI;
            }

            if (properties.containsKey(KEY_MIUI_VERSION_CODE) ||
                    properties.containsKey(KEY_MIUI_VERSION_NAME) ||
                    properties.containsKey(KEY_MIUI_INTERNAL_STORAGE)) {
                return ROM_TYPE.MIUI;
            }

            if(properties.containsKey(KEY_FLYME_ICON_FLAG) || properties.containsKey(KEY_FLYME_SETUP_FLAG) || properties.containsKey(KEY_FLYME_PUBLISH_FLAG)){
                return ROM_TYPE.FLYME;
            }

            // The display id key alone is not enough; its value must contain Flyme.
            if(properties.containsKey(KEY_FLYME_ID_FLAG_KEY)) {
                String value = properties.getProperty(KEY_FLYME_ID_FLAG_KEY);
                if(!TextUtils.isEmpty(value) && value.contains(KEY_FLYME_ID_FLAG_VALUE_KEYWORD)){
                    return ROM_TYPE.FLYME;
                }
            }

            if(properties.containsKey(KEY_VIVO_VERSION_CODE)){
                return ROM_TYPE.VIVO;
            }

            if(properties.containsKey(KEY_OPPO_VERSION_CODE)){
                return ROM_TYPE.OPPO;
            }

            return ROM_TYPE.OTHER;

        }catch (IOException e){
            e.printStackTrace();
            return ROM_TYPE.OTHER;
        }

    }

    /**
     * 通过系统属性判断ROM类型
     */
    private static int getRomFromSystemProperties(){

        // An absent property comes back as the "" default, so TextUtils.isEmpty is the presence
        // test; a reflection failure also returns "" and leads to OTHER.
        if(!TextUtils.isEmpty(getSystemProperty(KEY_EMUI_API_LEVEL,"")) ||
                !TextUtils.isEmpty(getSystemProperty(KEY_EMUI_VERSION_CODE,""))||
                !TextUtils.isEmpty(getSystemProperty(KEY_EMUI_CONFIG_HW_SYS_VERSION,""))){
            return ROM_TYPE.EMUI;
        }

        if(!TextUtils.isEmpty(getSystemProperty(KEY_MIUI_INTERNAL_STORAGE,"")) ||
                !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_CODE,""))||
                !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME,""))){
            return ROM_TYPE.MIUI;
        }

        // String.valueOf turns a null result into "null", so contains cannot throw.
        if(!TextUtils.isEmpty(getSystemProperty(KEY_FLYME_ICON_FLAG,"")) ||
                String.valueOf(getSystemProperty(KEY_FLYME_ID_FLAG_KEY,"")).contains(KEY_FLYME_ID_FLAG_VALUE_KEYWORD) ||
                !TextUtils.isEmpty(getSystemProperty(KEY_FLYME_PUBLISH_FLAG,"")) ||
                !TextUtils.isEmpty(getSystemProperty(KEY_FLYME_SETUP_FLAG,""))){
            return ROM_TYPE.FLYME;
        }

        // OPPO is checked before VIVO here, the reverse of the build.prop reader.
        if(!TextUtils.isEmpty(getSystemProperty(KEY_OPPO_VERSION_CODE,""))){
            return ROM_TYPE.OPPO;
        }

        if(!TextUtils.isEmpty(getSystemProperty(KEY_VIVO_VERSION_CODE,""))){
            return ROM_TYPE.VIVO;
        }
        return ROM_TYPE.OTHER;

    }


    /**
     * Source-retention annotation used as a set of int constants; interface fields are implicitly
     * public static final, so callers compare getRomType() with ROM_TYPE.MIUI and the like.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ROM_TYPE{
        int OTHER = 0;
        int MIUI = 1;
        int FLYME = 2;
        int EMUI = 3;
        int VIVO = 4;
        int OPPO = 5;
    }

    private static String getSystemProperty(String propName,String defaultValue) {
        String line;
        try {
            // SystemProperties.get is static, so the receiver passed to invoke is ignored; any
            // reflection or invocation failure returns defaultValue, and every successful read is
            // logged at error level.
            Class clzProperties = Class.forName("android.os.SystemProperties");
            Method method = clzProperties.getMethod("get",String.class,String.class);
            line = (String) method.invoke(clzProperties,propName,defaultValue);
            Log.e("test","getSystemProperty: " +line);
        } catch (Exception ex) {
            ex.printStackTrace();
            return defaultValue;
        }
        return line;
    }
}
