package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application Context the reader is built from and the process it checks
 * against.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest
{
    private final ConfigReader reader = new ConfigReader(new AnalyticsContext(RuntimeEnvironment.getApplication()));

    @After
    public void restore()
    {
        // ID_LIST is static and shared, so reset it to its default "" to keep the next test from
        // seeing this one's list.
        ConfigValues.ID_LIST.set("");
    }

    @Test
    public void runsInTheApplicationsMainProcess()
    {
        assertTrue(reader.isMainProcess());
    }

    @Test
    public void idListIsParsedOnlyWhenItChangesAndBadNumbersAreSkipped()
    {
        // "x" and "12a" are not whole integers and are dropped, leaving 3, 5 and 7.
        ConfigValues.ID_LIST.set("3,5,x,7,12a");
        Set<Integer> ids = reader.getIntegerIdSet();
        assertEquals(new HashSet<>(Arrays.asList(3, 5, 7)), ids);
        // An unchanged string gives back the very same set, so the parse is cached.
        assertSame(ids, reader.getIntegerIdSet());
        ConfigValues.ID_LIST.set("9");
        Set<Integer> changed = reader.getIntegerIdSet();
        assertNotSame(ids, changed);
        assertEquals(new HashSet<>(Arrays.asList(9)), changed);
    }

    @Test
    public void settingGettersReadTheConfiguredValues()
    {
        // Expected values are the ConfigValues defaults; they hold only while no test changes
        // these settings.
        assertFalse(ConfigReader.getBooleanSetting());
        assertEquals(2000, ConfigReader.getIntSettingA());
        assertEquals(20, ConfigReader.getIntSettingB());
        assertEquals(8192, ConfigReader.getIntSettingC());
        assertEquals(1800000L, ConfigReader.getLongSettingA());
        assertEquals(86400000L, ConfigReader.getLongSettingB());
        assertEquals("", ConfigReader.getStringSettingA());
        assertEquals("", ConfigReader.getStringSettingB());
        assertEquals("", ConfigReader.getStringSettingC());
    }
}
