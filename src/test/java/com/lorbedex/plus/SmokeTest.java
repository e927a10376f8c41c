package com.lorbedex.plus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.lorbedex.plus.intro.SplashActivity;
import com.lorbedex.plus.services.OverlayService;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        SplashActivity a = Robolectric.setupActivity(SplashActivity.class);
        System.out.println(a.getWindow().getDecorView());
        OverlayService s = Robolectric.setupService(OverlayService.class);
        System.out.println(shadowOf(s).getLastForegroundNotification());
    }
}
