/*
 * Plain serializable holder for the fields of an OAuth access-token response; every property is
 * mutable, with strings null and expires_in 0 until set.
 */
package com.selvolor.entity

import java.io.Serializable

/**
 * 微信的authAccess_Token
 */
class WXAccessTokenEntity: Serializable {
    var access_token: String? = null       //authAccess_token
    var expires_in: Int = 0       //access_token接口调用凭证超时时间
    var refresh_token: String? = null    //用于刷新access_token
    var openid: String? = null       //用户标识
    var scope: String? = null       //用户授权的作用域
    var unionid: String? = null
}
