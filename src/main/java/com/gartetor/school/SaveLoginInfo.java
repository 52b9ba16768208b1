/*
 * Static helpers that keep the user's login and profile data in one private SharedPreferences
 * file. They store credentials, area and school ids, the login mode read by LoginService, profile
 * fields (phone, email, real name, department) each with an "editable" flag, and a version string.
 * Every method opens the file again and, when writing, commits synchronously, so a value is
 * visible to the next getter as soon as the call returns. When a key was never written, each
 * getter returns a fixed default or a resource value.
 */
package com.gartetor.school;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartetor.R;

public class SaveLoginInfo {
    /**
     * Every method uses this file name with MODE_PRIVATE, so all of them share one store.
     */
    private static final String FILENAME = "user_info";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String AREAID = "areaid";
    private static final String SCHOOLID = "schoolid";
    private static final String MODE = "mode";
    private static final String PHONE = "phone";                    // 手机号码
    private static final String PHONE_EDITABLE = "phoneEditable"; // 手机号码是否可编辑
    private static final String EMAIL = "email";                    // 邮箱
    private static final String EMAIL_EDITABLE = "emailEditable"; // 邮箱是否可编辑

    private static final String NAME = "name";// 真实姓名
    private static final String NAME_EDITABLE = "nameEditable";// 真实姓名是否可编辑

    private static final String SCHOOL = "school";// 默认学校
    private static final String SCHOOL_EDITABLE = "schoolEditable";// 默认学校是否可编辑

    private static final String VERSION = "version";

    /**
     * Login mode values stored under MODE. The numbers do not follow the order of the flow:
     * offline is 1 and online is 2. An unset mode reads back as -1, which matches none of them.
     */
    public static int UNLOGIN = 0;  				// 初始状态
    public static int LOGIN_ONLINE = 2;	  // 已登录在线状态
    public static int LOGIN_OFFLINE = 1;	  // 已登录离线状态
    public static int LOGIN_OFFLINE_HASCOOKIE = 3; // 已登录离线状态（本地有cookie）

    /**
     * Writes six keys in one commit; keys that are not passed, such as the name or the mode, keep
     * their earlier values.
     */
    public static void saveUserInfo(Context con,String username,String password,int areaid,int schoolid,long phone,String email){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putString(USERNAME, username).putString(PASSWORD, password).putInt(AREAID, areaid).putInt(SCHOOLID, schoolid).putLong(PHONE,phone).putString(EMAIL, email).commit();
    }

    /**
     * Leaves any stored phone and email unchanged.
     */
    public static void saveUserInfo(Context con,String username,String password,int areaid,int schoolid){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putString(USERNAME, username).putString(PASSWORD, password).putInt(AREAID, areaid).putInt(SCHOOLID, schoolid).commit();
    }

    /**
     * Leaves the stored area and school ids unchanged.
     */
    public static void saveUserInfo(Context con,String username,String password,long phone,String email){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putString(USERNAME, username).putString(PASSWORD, password).putLong(PHONE,phone).putString(EMAIL, email).commit();
    }

    public static void saveAreaId(Context con,int areaId){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putInt(AREAID, areaId).commit();
    }

    public static void saveSchoolId(Context con,int schoolId){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putInt(SCHOOLID, schoolId).commit();
    }

    public static void saveVersionCode(Context con,String version){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putString(VERSION, version).commit();
    }

    public static void saveMode(Context con,int mode){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Accepts any int; LoginService compares the result only against the four constants above.
        sp.edit().putInt(MODE, mode).commit();
    }

    public static String getVersionCode(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // An empty string means no version was ever saved.
        return sp.getString(VERSION, "");
    }

    public static String getUsername(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Returns "guest" until a username has been saved.
        return sp.getString(USERNAME, "guest");
    }

    public static String getPassword(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Empty both before any save and after removePassword.
        return sp.getString(PASSWORD, "");
    }

    public static void removePassword(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Removes only the password; the username, ids and mode stay, so the stored mode can still
        // read as logged in.
        sp.edit().remove(PASSWORD).commit();
    }

    public static int getAreaId(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // The default is parsed from the area_id string resource on every call; a non-numeric
        // resource value throws NumberFormatException.
        return sp.getInt(AREAID, Integer.valueOf(con.getResources().getString(R.string.area_id)));
    }

    public static int getSchoolId(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Default comes from the school_id resource in the same way. LoginService treats -1 as "no
        // school chosen", so that case needs a stored -1 or a resource value of -1.
        return sp.getInt(SCHOOLID, Integer.valueOf(con.getResources().getString(R.string.school_id)));
    }

    public static int getMode(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // -1 when never saved; LoginService's checkNeedLogin then returns false instead of
        // prompting.
        return sp.getInt(MODE, -1);
    }
    /**
     * 获取电话号码
     */
    public static long getPhoneNumber(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Stored as a long, so -1 stands for "no phone saved".
        return sp.getLong(PHONE, -1);
    }

    /**
     * 获取电话号码是否可以编辑
     */
    public static boolean getPhoneNumberEditable(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Each editable flag defaults to true, so a field stays editable until its flag is
        // explicitly saved as false.
        return sp.getBoolean(PHONE_EDITABLE, true);
    }

    /**
     * 获取EMAIL
     */
    public static String getEmail(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sp.getString(EMAIL, "");
    }

    /**
     * 获取EMAIL是否可以编辑
     */
    public static boolean getEmailEditable(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sp.getBoolean(EMAIL_EDITABLE, true);
    }

    /**
     * 获取真实名字
     */
    public static String getName(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sp.getString(NAME, "");
    }

    /**
     * 获取真实姓名是否可以编辑
     */
    public static boolean getNameEditable(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sp.getBoolean(NAME_EDITABLE, true);
    }

    /**
     * 获取部门名字
     */
    public static String getDepartment(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // The department getters and setters use the SCHOOL key, so this returns whatever
        // saveDepartment last wrote.
        return sp.getString(SCHOOL, "");
    }

    /**
     * 获取部门编辑状态
     */
    public static boolean getDepartmentEditable(Context con){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        return sp.getBoolean(SCHOOL_EDITABLE, true);
    }


    /************************* 存储用户信息 ****************************/
    public static void saveDepartment(Context con, String school){
        // Writes the same SCHOOL key that getDepartment reads.
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putString(SCHOOL, school).commit();
    }

    public static void saveDepartmentEditable(Context con, boolean editable){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(SCHOOL_EDITABLE, editable).commit();
    }

    public static void saveName(Context con,String name){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putString(NAME, name).commit();
    }

    public static void saveNameEditable(Context con,boolean editable){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(NAME_EDITABLE, editable).commit();
    }

    public static void saveEmail(Context con,String email){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putString(EMAIL, email).commit();
    }

    public static void saveEmailEditable(Context con,boolean editable){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(EMAIL_EDITABLE, editable).commit();
    }

    public static void savePhoneNum(Context con,long phoneNum){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        // Overwrites the same PHONE key that the six-argument saveUserInfo writes.
        sp.edit().putLong(PHONE, phoneNum).commit();
    }

    public static void savePhoneEditable(Context con,boolean editable){
        SharedPreferences sp = con.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(PHONE_EDITABLE, editable).commit();
    }
}
