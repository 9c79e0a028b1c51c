/*
 * Static helpers for the app's screens: camera and permission checks, parsing and formatting of
 * dates, times, durations and ages, reading `sn` and `mac` from a URL query, turning day-of-week
 * bitmasks into text, file copying and URI-to-path lookup, input checks, and network, service and
 * activity state queries. The methods share no state and can be called in any order. Several read
 * string resources, either from a passed Context or from `MyApplication.getInstance()`, so the
 * application must already be created.
 */
package com.selvolor.tools;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.selvolor.MyApplication;
import com.selvolor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    private static final String TAG = CommonUtil.class.getSimpleName();


    /**
     * Tests whether the camera can be opened right now by opening it and releasing it at once. Any
     * exception from `Camera.open()`, for example while another app holds the camera, gives false.
     * The release matters: a camera left open would make the next real open fail.
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
        } catch (Exception e) {
            canUse = false;
        }
        if (canUse && mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        return canUse;
    }

    /**
     * Asks for camera and external-storage write permission together under request code 1. The
     * answer arrives later in the activity's permission-result callback with that code.
     */
    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Parses "yyyyMMdd" or "yyyy-MM-dd" into epoch millis by setting only year, month and day on a
     * fresh Calendar. Hour, minute, second and millisecond keep the current time of day. Null,
     * empty or shorter-than-8 input returns 0.
     */
    public static long stringDateToLong(String strDate) {
        long date = 0;
        if (!TextUtils.isEmpty(strDate) && strDate.length() >= 8) {
            strDate = strDate.replace("-", "");
            int year = Integer.valueOf(strDate.substring(0, 4));
            int month = Integer.valueOf(strDate.substring(4, 6));
            int day = Integer.valueOf(strDate.substring(6, 8));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // Calendar months are 0-based, so the text month 03 becomes 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            date = calendar.getTimeInMillis();
        }
        return date;
    }

    /**
     * Formats with the default locale and time zone. Any negative millis value returns the text
     * "-1" instead of a date, and callers compare against that text.
     */
    public static String longDateToString(long date, String pattern) {
        if (date < 0) {
            return "-1";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(date));
    }

    /**
     * 判断服务是否开启
     */
    public static boolean isRunning(Context context, Class<? extends Service> cls) {
        if (cls == null) {
            return false;
        }
        if (context == null) {
            return false;
        }
        String serviceName = cls.getName();
        Log.d("Service", "serviceName(1) = " + serviceName);
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }

        // Passes Integer.MAX_VALUE as the limit so every running service is listed. Names are
        // compared case-insensitively with the fully qualified class name, and the first match
        // returns true.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            Log.d("Service", "serviceName = " + serviceInfo.service.getClassName());
            if (serviceName.equalsIgnoreCase(serviceInfo.service
                    .getClassName())) {
                // 判断服务是否开启
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first query parameter that starts with "sn=". For the query
     * "a=1&sn=AB12" it returns "AB12". With no query, or no such parameter, it returns null.
     * `URI.create` throws IllegalArgumentException on a malformed URL.
     */
    public static String getSNString(String url) {
        URI uri = URI.create(url);
        String query = uri.getQuery();
        if (query == null) {
            return null;
        }
        String[] urlparts = query.split("&");
        for (String mystr : urlparts) {
            if (mystr.startsWith("sn=")) {
                return mystr.substring(3);
            }
        }
        return null;
    }

    /**
     * Same scan as getSNString, but for the "mac=" parameter, whose 4 characters are cut off.
     */
    public static String getMACString(String url) {
        URI uri = URI.create(url);
        String query = uri.getQuery();
        if (query == null) {
            return null;
        }
        String[] urlparts = query.split("&");
        for (String mystr : urlparts) {
            if (mystr.startsWith("mac=")) {
                return mystr.substring(4);
            }
        }
        return null;
    }

    /**
     * Turns a 7-bit day mask into text from the `week_describe` array. Five exact mask values map
     * straight to fixed entries at indices 8 to 12. Every other value is spelled out day by day.
     */
    public static String switchDecimalToWeekDescribe(Context context, int week) {
        String returnStr = "";
        String[] weekDay = context.getResources().getStringArray(R.array.week_describe);
        if (week == 62) {
            returnStr = weekDay[10];
            return returnStr;

        }
        if (week == 124) {
            returnStr = weekDay[12];
            return returnStr;
        }
        if (week == 63) {
            returnStr = weekDay[8];
            return returnStr;
        }
        if (week == 127) {
            returnStr = weekDay[9];
            return returnStr;
        }
        if (week == 126) {
            returnStr = weekDay[11];
            return returnStr;
        }
        // Left-pads the binary text to 7 digits, so the last character is bit 0. Example: week 5
        // gives "101", padded to "0000101".
        String binaryStr = Integer
                .toBinaryString(week);
        Log.i("ssss", "binary:" + binaryStr + "length:" + binaryStr.length());
        String myBinaryStr = new String(binaryStr);
        //七天： 0000 000
        for (int ind = 0; ind < 7 - binaryStr.length(); ++ind) {
            myBinaryStr = "0" + myBinaryStr;
        }
        char[] binary = myBinaryStr.toCharArray();
        Log.i("ssss", "binary:" + myBinaryStr);
        // Bit i maps to weekDay[i], and each hit is prepended. For 5, i=2 adds weekDay[2] first,
        // then i=0 puts weekDay[0] in front, giving "weekDay[0] weekDay[2] " with a trailing
        // space.
        for (int i = 6; i >= 0; --i) {
            if ('1' == binary[6 - i])
                returnStr = weekDay[i] + " " + returnStr;
        }
        return returnStr;
    }

    /**
     * Describes a day mask from the `week` array, where bit i is weekdays[i]. A mask of 0 gives
     * the `only_once` text. A single unbroken run of set bits gives "first to last" (or a single
     * day). Any other pattern lists every set day, separated by commas.
     */
    public static String parseWeekdays(int week){

        String[] weekdays = MyApplication.getInstance().getResources().getStringArray(R.array.week);
        String binaryStr = Integer.toBinaryString(week);
        // Reversing the binary text makes character index equal to bit index, so index 0 is the
        // lowest bit.
        binaryStr = new StringBuilder(binaryStr).reverse().toString();
        Log.d(TAG, "parseWeekdays binary = " + binaryStr);
        StringBuffer returnStr = new StringBuffer();
        StringBuffer weeks = new StringBuffer();
        boolean isContinue = true;
        int start = -1;
        int end = -1;
        // Example: 14 is "1110", reversed "0111". Index 1 sets start=1, and end stays -1 to the
        // end, so the result is weekdays[1] + to + weekdays[3]. For 5, reversed "101": start=0,
        // end=0 at index 1, then index 2 is set again, so isContinue becomes false.
        for (int i = 0; i < binaryStr.length(); i++) {
            char c = binaryStr.charAt(i);
            if (c == '1') {
                weeks.append(weekdays[i]);
                weeks.append(",");
                if (start == -1){//第一个选中日的索引位置
                    start = i;
                }else if (end != -1){//连续区间结束后又出现选中日，说明不是连续的
                    isContinue = false;
                }
            }else if (start != -1 && end == -1){//第一个连续区间的结束位置
                end = i -1;
            }
        }
        if (start == -1) {//没有选中任何一天，说明只响一次
            returnStr.append(MyApplication.getInstance().getString(R.string.only_once));
            return returnStr.toString();
        }
        // A run that reaches the highest set bit never sees a following 0, so its end is the last
        // index.
        if (end == -1) {
            end = binaryStr.length() - 1;
        }

        if (isContinue){
            if (start == end){//周二到周二，结果只有周二
                returnStr.append(weekdays[start]);
            }else {
                returnStr.append(weekdays[start]).append(MyApplication.getInstance().getString(R.string.to)).append(weekdays[end]);
            }
        }else {//不连续时逐个列出选中日，去掉末尾的逗号
            weeks.replace(weeks.length()-1,weeks.length(),"");
            returnStr.append(weeks.toString());
        }
        return returnStr.toString();
    }

    /**
     * Zero-pads hour and minute to two digits: (7, 5) gives "07:05".
     */
    public static String getTimeStr(int hour, int minute) {
        Log.d(TAG, " setTime hour = " + hour + " ,minute = " + minute);
        String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
        String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
        return hourStr + ":" + minuteStr;
    }

    /**
     * Builds "year-MM-dd" with month and day zero-padded: month 3, day 7 become "03" and "07". The
     * month is used as given, 1-based.
     */
    public static String getBirthStr(int year, int month, int day) {
        String monthStr = month < 10 ? "0" + month : String.valueOf(month);
        String dayStr = day < 10 ? "0" + day : String.valueOf(day);
        return year + "-" + monthStr + "-" + dayStr;
    }

    /**
     * True when the chosen day, taken at the current time of day, lies before now. The month
     * argument is 1-based.
     */
    public static boolean checkSelectedBirthDayIsValid(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return System.currentTimeMillis() > calendar.getTimeInMillis();
    }

    /**
     * 通过Uri返回文件路径
     *
     * @param context 上下文对象
     * @param uri     文件的Uri地址
     * @return 返回文件路径，可能为null注意处理
     */
    public static String getFilePathByUri(Context context, Uri uri) {

        String path = null;

        if (uri == null) {
            return null;
        }

        // A URI with no scheme or with the file scheme yields its path directly. Content URIs are
        // resolved through the media DATA column. Any other scheme returns null.
        String scheme = uri.getScheme();
        if (scheme == null) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

            // The query may return null or an empty cursor, and the DATA column may be missing.
            // Each case leaves path null. The cursor is closed whenever it was returned.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Copies srcFile to destPath in 6 KB chunks and creates or overwrites the destination. It
     * returns true only after the whole source has been written. Any exception is printed and
     * gives false, and a partly written destination file may remain.
     */
    public static boolean copyFile(File srcFile, String destPath) {

        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            // 读入原文件
            byte[] buffer = new byte[1024 * 6];
            out = new FileOutputStream(destPath);
            in = new FileInputStream(srcFile);
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The finally block still runs after this return, so both streams are closed on
            // success as well as on failure.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Rounds milliseconds to the nearest whole second: 1499 ms gives 1 s and 1500 ms gives 2 s.
     * The seconds are then formatted by getDur.
     */
    public static String toDur(long duration) {
        long in = duration / 1000 + (duration % 1000 < 500 ? 0 : 1);
        return getDur(in);
    }

    /**
     * Formats a second count. Counts of 0 to 59 become "00:ss", 60 to 3599 become "mm:ss", and
     * larger counts become "h:mm:ss" with the hours unpadded.
     */
    public static String getDur(long in) {

        String dur = "";
        long minutes;
        long seconds;
        long hours;

        if (in < 60 || in > 3599) {
            if (in >= 10 && in <= 59) {
                return "00:" + in;
            } else {
                if (in >= 0 && in <= 9) {
                    return "00:0" + in;
                } else {
                    // Example: 3725 s gives hours 1, minutes 125 % 60 = 2 and seconds 5, so the
                    // result is "1:02:05".
                    hours   = in / 3600;
                    minutes = in % 3600 / 60;
                    seconds = in % 60;

                    if (minutes >= 0 && minutes <= 9) {
                        if (seconds >= 0 && seconds <= 9) {
                            dur = hours + ":0" + minutes + ":0" + seconds;
                        } else {
                            dur = hours + ":0" + minutes + ":" + seconds;
                        }
                    } else {
                        if (seconds >= 0 && seconds <= 9) {
                            dur = hours + ":" + minutes + ":0" + seconds;
                        } else {
                            dur = hours + ":" + minutes + ":" + seconds;
                        }
                    }
                }
            }
        } else {
            // Example: 605 s gives minutes 10 and seconds 5, so the result is "10:05".
            minutes = in / 60;
            seconds = in % 60;
            if (minutes >= 0 && minutes <= 9) {
                if (seconds >= 0 && seconds <= 9) {
                    dur = "0" + minutes + ":0" + seconds;
                } else {
                    dur = "0" + minutes + ":" + seconds;
                }
            } else {
                if (seconds >= 0 && seconds <= 9) {
                    dur = minutes + ":0" + seconds;
                } else {
                    dur = minutes + ":" + seconds;
                }
            }
        }

        return dur;
    }

    /**
     * Compares the fully qualified class name with the top activity of the single most recent
     * task. It is false when the task list is null or empty.
     */
    public static boolean isActivityRunning(Context context, String activity) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        return runningTaskInfos != null && runningTaskInfos.size() > 0 && activity.equals(runningTaskInfos.get(0).topActivity.getClassName());
    }


    /**
     * True if the text contains at least one character from this set of ASCII and full-width
     * punctuation. A null string throws.
     */
    public static boolean compileExChar(String string) {
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);

        Matcher m = p.matcher(string);
        return m.find();
    }

    /**
     * Checks each UTF-16 char on its own, so a character outside the BMP is judged by its two
     * surrogate halves.
     */
    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (isEmojiCharacter(codePoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否是Emoji
     *
     * @param codePoint 比较的单个字符
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // A char counts as "emoji" when it falls outside the allowed ranges. That covers control
        // characters other than tab, LF and CR, the surrogate range 0xD800–0xDFFF, and
        // 0xFFFE/0xFFFF. A char never exceeds 0xFFFF, so the last range never matches.
        return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000)
                && (codePoint <= 0x10FFFF)));
    }

    /**
     * 判断有没有网
     */
    public static boolean isNetworkAvailable(Context context) {

        // True as soon as any network the system reports is in CONNECTED state, whichever one is
        // active.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取所有网络信息
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    // 判断当前网络是否已经连接
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否是中文版本
     */
    public static boolean isChineseVersion(Context context) {
        // The "language" value saved in the "watchApp" preferences wins. If none is saved, the
        // device's default language is used, and only "zh" counts as Chinese.
        SharedPreferences preferences = context.getSharedPreferences("watchApp", Context.MODE_PRIVATE);
        String locale = preferences.getString("language", Locale.getDefault().getLanguage());
        if ("zh".equals(locale)) {
            return true;
        } else {
            return false;
        }

    }

    /***
     * 判断输入是否为空
     */
    public static boolean checkInput(EditText editText) {
        // Returns true when the field is empty, so true means the input is missing.
        if (editText.getText().length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据用户生日计算年龄
     */
    public static String getPersonAgeByBirthDate(Context context, long birthDate) {
        if (new Date().getTime() < birthDate) {
            Log.e(TAG, "getPersonAgeByBirthDate, now < birthDate");
            return "";
        }
        // Birth dates later than now are rejected above, and times before 1970 come back as "-1".
        // This overload hands on an 8-digit string to the String overload.
        String strBirthDate = CommonUtil.longDateToString(birthDate, "yyyyMMdd");
        if (strBirthDate == null || "-1".equals(strBirthDate)) {
            return "";
        }

        return getPersonAgeByBirthDate(context, strBirthDate);
    }

    /**
     * 根据用户生日计算年龄
     */
    public static String getPersonAgeByBirthDate(Context context, Date birthDate) {
        if (birthDate == null) {
            return "";
        }
        // Formats in the default time zone, so the day passed on can differ from the UTC day for
        // times near midnight.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String strBirthDate = format.format(birthDate);
        return getPersonAgeByBirthDate(context, strBirthDate);
    }

    /**
     * 根据用户生日计算年龄
     */
    public static String getPersonAgeByBirthDate(Context context, String strBirthDate) {
        Log.i(TAG, "strBirthDate = " + strBirthDate);
        if (strBirthDate.contains("-")) {
            strBirthDate = strBirthDate.replaceAll("-", "");
        }
        if ("".equals(strBirthDate) || strBirthDate == null) {
            return "";
        }
        int age = 0;
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH) + 1;
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

        // Reads fixed positions after the dashes are removed, so the input must have at least 8
        // digits in yyyyMMdd order. Shorter or non-numeric text throws.
        int yearBirth = Integer.parseInt(strBirthDate.substring(0, 4));
        int monthBirth = Integer.parseInt(strBirthDate.substring(4, 6));
        int dayOfMonthBirth = Integer.parseInt(strBirthDate.substring(6, 8));

        String age_str = context.getResources().getString(R.string.age);

        // Starts from the year difference and adds one when this year's birth month/day is already
        // past. Example: a difference of 10 with the birth month earlier than the current month
        // formats 11.
        age = yearNow - yearBirth;
        if (monthBirth < monthNow) {
            age += 1;
        } else if (monthBirth == monthNow) {
            if (dayOfMonthBirth < dayOfMonthNow) {
                age += 1;
            } else if (dayOfMonthBirth == dayOfMonthNow) {
                // On the exact birth month and day, the `happy_birthday` string is returned
                // instead of a number.
                return context.getString(R.string.happy_birthday);
            }
        }

        // The `age` resource is used as a format pattern that receives the integer.
        return String.format(age_str, age);
    }

    /**
     * 手机是否已连接网络
     */
    public static boolean isConnect(Context context) {
        // Unlike isNetworkAvailable, this checks only the active network. A missing manager, no
        // active network, a network that is not connected, or any exception all return false.
        try {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager connectivityManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                return false;
            } else {
                // 获取当前活动网络信息
                NetworkInfo info = connectivityManager
                        .getActiveNetworkInfo();
                if (null != info) {
                    if (info.isConnected()) {
                        return true;
                    }
                } else {
                    Log.i(TAG, "networkNotConnect NetworkInfo is null");
                    return false;
                }
                Log.i(TAG, "networkNotConnect");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return false;
        }
    }
}
