package com.selvolor.register;

import com.selvolor.AppTest;

import org.junit.Test;

public class SplashActivityTest extends AppTest {

    @Test
    public void launcherWithoutLoginEndsOnLogin() throws Exception {
        start(SplashActivity.class);
        next(LoginActivity.class);
    }
}
