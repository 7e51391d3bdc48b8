package com.solravo.ad;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solravo.ad.banners.MainActivity;
import com.solravo.ad.banners.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Device device = new Device();

    @Test
    public void firstStartOpensTheConnectDialog() throws Exception {
        ActivityController<MainActivity> controller = device.launch(new Intent());
        assertTrue(device.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        TextView info = controller.get().findViewById(R.id.info_text);
        assertEquals(View.VISIBLE, info.getVisibility());
    }
}
