/*
 * Server endpoint URLs built from a host read from the app's string resources, plus the OSS bucket
 * and endpoint names.
 */
package com.selvolor.entity;

import com.selvolor.MyApplication;
import com.selvolor.R;

public class UrlConstant{

    /**
     * Read once when the class is first used, so MyApplication.getInstance() must already return
     * the application at that point.
     */
    private static String HOST = MyApplication.getInstance().getString(R.string.watch_server_host);

    /**
     * These two are not final and can be reassigned at run time. Note that the paths differ in
     * using an /api or an /app/api prefix.
     */
    public static String GET_CONTACTS_URL = HOST + "/api/bind/getContacts";
    public static String SEND_MSG_URL = HOST + "/app/api/message/send";
    public static final String WATCH_SERVER_GETSTS = HOST+"/app/api/sts/get";       // 获取sts
    public static final String ALI_OSS_BUCKET = "watch-l310";                       // 阿里OSS Bucket的名称
    public static final String ALI_OSS_ENDPOINT = "oss-cn-shanghai.aliyuncs.com";   // 阿里OSS的EndPoint
    public static final String ALI_OSS_CALLBACK_URL = HOST+"/app/api/oss";

    public static final String ADD_CALL_CONTACT = HOST+"/app/api/bind/addCallContact";  //添加联系人
    public static final String MODIFY_CONTACT = HOST+"/api/bind/modifyContact";  //修改联系人
    public static final String  SET_PRIMARY_CONTACT = HOST+"/app/api/bind/setPrimaryContact";  //设置紧急联系人
    public static final String DEL_CONTACT=HOST+"/api/bind/delContact";
    public static final String TRANSFER_ADMIN =  HOST+"/api/bind/transferAdmin";  //移交管理员权限
}
