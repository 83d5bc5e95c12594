/*
 * Registers fake statistics for the data directory and builds the bar view either the way XML
 * inflation does or with its one-argument constructor. The bar is laid out 1000 px wide and the
 * position of each drawn label is recorded. The assertions check that the size label sits at the
 * left edge and where the used-space marker falls. The marker is placed first from the partition,
 * then from the sys.data.free.bytes property that overrides it.
 */
package com.coloros.storage.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.coloros.oppoguardelf.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Map;

/**
 * A 52 GB data partition with 500 MB free: the low threshold is 500 MB, the platform's cap.
 * At density 1 a 1000 px bar has its fixed line at 700 px, and 20dp is 20.5 px.
 */
@RunWith(RobolectricTestRunner.class)
public class DataDialogMonitorViewTest {
    /**
     * Sizes are expressed in StatFs blocks; 1 GB here is 2^30 bytes.
     */
    private static final int BLOCKS_PER_GB = 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
    private static final long LOW_THRESHOLD = 500L * 1024L * 1024L;
    private final Context mContext = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // Free and available blocks are both exactly the threshold, so free space equals
        // LOW_THRESHOLD.
        int freeBlocks = (int) (LOW_THRESHOLD / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 52 * BLOCKS_PER_GB, freeBlocks, freeBlocks);
    }

    @Test
    public void barShowsTheSoldSizeAndPutsTheMarkerOnTheLineWhenFreeSpaceIsAtTheThreshold() throws Exception {
        Map<String, Float> texts = drawBar();

        // The bar labels the 52 GB partition as 64 GB and draws that label from x = 0.
        assertEquals(0f, texts.get("64 GB"), 0f);
        assertEquals(700f + 20.5f, texts.get(mContext.getString(R.string.oppo_data_used_space)), 0.01f);
    }

    @Test
    public void freeBytesPropertyOverridesThePartition() throws Exception {
        SystemProperties.set("sys.data.free.bytes", String.valueOf(2 * LOW_THRESHOLD));

        Map<String, Float> texts = drawBar();

        // Doubling the free bytes moves the marker from 700 to 400 px, still offset by the same
        // 20.5 px.
        assertEquals(400f + 20.5f, texts.get(mContext.getString(R.string.oppo_data_used_space)), 0.01f);
    }

    @Test
    public void barBuiltInCodeDrawsAsInflated() throws Exception {
        // Under HashMap equality, both builds must draw the same labels at the same x.
        assertEquals(drawBar(), drawBar(new DataDialogMonitorView(mContext)));
    }

    /**
     * Built as the layout inflater builds it from XML, laid out 1000 px wide and drawn; returns
     * the x of each label drawn.
     */
    private Map<String, Float> drawBar() throws Exception {
        return drawBar(LayoutInflater.from(mContext).createView(mContext, DataDialogMonitorView.class.getName(),
                null, Robolectric.buildAttributeSet().build()));
    }

    private Map<String, Float> drawBar(View bar) {
        // Width is fixed at 1000 px and height is left to the view; layout and the bitmap then
        // reuse that height.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 1000, bar.getMeasuredHeight());
        final Map<String, Float> texts = new HashMap<>();
        bar.draw(new Canvas(Bitmap.createBitmap(1000, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // A label drawn twice keeps only its last x.
                texts.put(text, x);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }
}
