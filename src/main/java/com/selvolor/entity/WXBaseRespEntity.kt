/*
 * Plain serializable holder for the values of an authorization response; every property is
 * mutable, with strings defaulting to null and ints to 0.
 */
package com.selvolor.entity

import java.io.Serializable

/**
 * 微信的BaseResp
 */
class WXBaseRespEntity : Serializable {
    var errCode: Int = 0                //状态码
    var code: String? = null            //微信的登录授权码
    var state: String? = null           //第三方程序发送时用来标识其请求的唯一性的标志，由第三方程序调用sendReq时传入
    var lang: String? = null            //微信终端用户所选语言
    var country: String? = null         //微信用户所在国家
    var url: String? = null
    var type: Int = 0
}
