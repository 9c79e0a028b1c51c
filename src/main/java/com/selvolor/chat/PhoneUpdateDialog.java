/*
 * An activity that adds nothing to BaseActivity and inherits all its behavior.
 */
package com.selvolor.chat;

import com.selvolor.activity.BaseActivity;

public class PhoneUpdateDialog extends BaseActivity {
}
