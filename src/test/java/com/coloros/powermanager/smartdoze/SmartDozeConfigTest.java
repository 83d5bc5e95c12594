/*
 * Checks that SmartDozeService applies config values delivered through the update provider, writes
 * them to the config file, and restores them at the next start even after every provider row is
 * deleted. It also checks that unparsable or non-positive numbers leave the earlier value, and
 * that an unchanged set of values writes nothing. Each test builds a fresh SmartDozeTestSupport,
 * which clears the singletons and registers the providers; tearDown destroys the service and
 * removes the file.
 */
package com.coloros.powermanager.smartdoze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.coloros.powermanager.smartdoze.rus.RomUpdateHelper;
import com.nearme.romupdate.provider.RomUpdateProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** RUS values are staged, committed, written to smartdoze.xml and read back at start. */
@RunWith(RobolectricTestRunner.class)
public class SmartDozeConfigTest {
    private SmartDozeTestSupport mSupport;

    @Before
    public void setUp() throws Exception {
        mSupport = new SmartDozeTestSupport();
    }

    @After
    public void tearDown() {
        mSupport.tearDown();
    }

    /**
     * Builds the filter-conf XML with the three tuned fields. Values are spliced in as raw text,
     * so a caller can pass unparsable text such as "abc".
     */
    private static String config(String ratio, String minutes, String accuracy) {
        return "<filter-conf><SmartDozeNotificationClickRatio>" + ratio + "</SmartDozeNotificationClickRatio>"
                + "<SmartDozePredictForcastMinutes>" + minutes + "</SmartDozePredictForcastMinutes>"
                + "<SmartDozePredictThresholdAccuracy>" + accuracy + "</SmartDozePredictThresholdAccuracy>"
                + "</filter-conf>";
    }

    @Test
    public void rusValuesAreCommittedToTheFileAndReadBackAtStart() throws Exception {
        mSupport.rus(SmartDozeConfig.SMART_DOZE_SWITCH,
                "<filter-conf><guardelf_smart_doze_support>true</guardelf_smart_doze_support></filter-conf>");
        mSupport.rus(SmartDozeConfig.SMAR_TDOZE_CONFIG, config("0.3", "20", "0.5"));
        SmartDozeService service = mSupport.startService();

        assertTrue(RomUpdateHelper.getInstance(service).isMainSwitchOpen());
        assertEquals(0.3f, SmartDozeConfig.getInstance().mNotificationMinClickRatio, 0f);
        assertEquals(20, SmartDozeConfig.getInstance().mPredictForcastMinutes);
        String file = new String(Files.readAllBytes(SmartDozeTestSupport.CONFIG_FILE.toPath()), "UTF-8");
        assertTrue(file, file.contains("<SmartDozePredictForcastMinutes>20</SmartDozePredictForcastMinutes>"));

        // Stops the first service and deletes every provider row. After this, the ratio and
        // minutes checked below can only come from the file written during the first start.
        mSupport.controller.destroy();
        mSupport.controller = null;
        mSupport.context.getContentResolver().delete(RomUpdateProvider.CONTENT_URI, null, null);
        // Without clearing the singletons, the second start would reuse the in-memory config and
        // prove nothing about reading the file back.
        SmartDozeTestSupport.resetSingletons();
        mSupport.startService();

        // The switch row is gone, so the main switch is expected to be off. The ratio and minutes
        // must still be 0.3 and 20.
        assertFalse(RomUpdateHelper.getInstance(mSupport.context).isMainSwitchOpen());
        assertEquals(0.3f, SmartDozeConfig.getInstance().mNotificationMinClickRatio, 0f);
        assertEquals(20, SmartDozeConfig.getInstance().mPredictForcastMinutes);
    }

    @Test
    public void badOrNonPositiveNumbersKeepTheEarlierValueAndSameValuesWriteNothing() {
        mSupport.rus(SmartDozeConfig.SMAR_TDOZE_CONFIG, config("0.3", "20", "0.5"));
        mSupport.startService();

        // Ratio "abc" does not parse and minutes 0 is not positive, so they keep 0.3 and 20.
        // Accuracy 0.7 is valid and replaces 0.5.
        mSupport.rus(SmartDozeConfig.SMAR_TDOZE_CONFIG, config("abc", "0", "0.7"));
        SmartDozeConfig config = SmartDozeConfig.getInstance();
        assertEquals(0.3f, config.mNotificationMinClickRatio, 0f);
        assertEquals(20, config.mPredictForcastMinutes);
        assertEquals(0.7f, config.mPredictThresholdAccuracy, 0f);

        // The file is deleted and then values equal to the current ones are sent. Any write would
        // recreate the file, so its absence shows that nothing was written.
        assertTrue(SmartDozeTestSupport.CONFIG_FILE.delete());
        mSupport.rus(SmartDozeConfig.SMAR_TDOZE_CONFIG, config("0.3", "20", "0.7"));
        assertFalse(SmartDozeTestSupport.CONFIG_FILE.exists());
    }
}
