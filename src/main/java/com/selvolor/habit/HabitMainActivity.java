/*
 * Screen that only sets the habit_main layout as its content view and adds no other behaviour.
 */
package com.selvolor.habit;

import android.os.Bundle;

import com.selvolor.R;
import com.selvolor.activity.BaseActivity;

public class HabitMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_main);
    }

}
