/*
 * Static getters unwrap typed values from ConfigValues entries, and two instance methods cache
 * derived results. isMainProcess compares the application's declared process name with the current
 * process name once, using double-checked locking on a volatile field, and keeps the answer.
 * getIntegerIdSet turns the comma-separated ID_LIST value into integers and keeps the parsed set
 * with the exact string it came from, so it parses again only when that string changes.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class ConfigReader
{

    /**
     * Volatile so the unlocked null check in isMainProcess sees a value fully written by another
     * thread.
     */
    public volatile Boolean cachedMainProcess;
    /**
     * Holds the string that cachedIds was parsed from; getIntegerIdSet compares it with the
     * current value to decide whether to parse again.
     */
    public String cachedIdsSource;
    public Set<Integer> cachedIds;
    public final AnalyticsContext appContext;

    public ConfigReader(AnalyticsContext context) {
        Checks.checkNotNull(context);
        appContext = context;
    }

    public static boolean getBooleanSetting() {
        return ConfigValues.BOOLEAN_SETTING.get().booleanValue();
    }

    public static int getIntSettingA() {
        return ConfigValues.INT_SETTING_A.get().intValue();
    }

    public static long getLongSettingA() {
        return ConfigValues.LONG_SETTING_A.get().longValue();
    }

    public static long getLongSettingB() {
        return ConfigValues.LONG_SETTING_B.get().longValue();
    }

    public static int getIntSettingB() {
        return ConfigValues.INT_SETTING_B.get().intValue();
    }

    public static int getIntSettingC() {
        return ConfigValues.INT_SETTING_C.get().intValue();
    }

    public static String getStringSettingA() {
        return ConfigValues.STRING_SETTING_A.get();
    }

    public static String getStringSettingB() {
        return ConfigValues.STRING_SETTING_B.get();
    }

    public static String getStringSettingC() {
        return ConfigValues.STRING_SETTING_C.get();
    }

    // Lazily decides whether this runs in the application's main process or the analytics process.
    public final boolean isMainProcess() {
        if (cachedMainProcess == null) {
            synchronized (this) {
                if (cachedMainProcess == null) {
                    final ApplicationInfo applicationInfo = appContext.getContext().getApplicationInfo();
                    final String myProcessName = ProcessUtils.getMyProcessName();
                    if (applicationInfo != null) {
                        final String processName = applicationInfo.processName;
                        // A null processName gives FALSE rather than leaving the field null.
                        cachedMainProcess = (processName != null && processName.equals(myProcessName));
                    }
                    // A process named com.google.android.gms.analytics counts as main even when
                    // the comparison above gave FALSE.
                    if ((cachedMainProcess == null || !cachedMainProcess) && "com.google.android.gms.analytics"
                        .equals(myProcessName)) {
                        cachedMainProcess = Boolean.TRUE;
                    }
                    // Still null only when getApplicationInfo returned null and the name did not
                    // match, so the answer defaults to TRUE.
                    if (cachedMainProcess == null) {
                        cachedMainProcess = Boolean.TRUE;
                        appContext.getLogger().logMessage("My process not in the list of running processes");
                    }
                }
            }
        }
        return cachedMainProcess;
    }

    // Parses the comma-separated id list, re-parsing only when the configured value changes.
    public final Set<Integer> getIntegerIdSet() {
        final String idList = ConfigValues.ID_LIST.get();
        final String source;
        if (cachedIds == null || (source = cachedIdsSource) == null || !source.equals(idList)) {
            final String[] split = TextUtils.split(idList, ",");
            final HashSet<Integer> cachedIds = new HashSet<Integer>();
            for (final String s : split) {
                try {
                    // Entries that fail to parse are dropped and duplicates collapse, so "1,x,1"
                    // gives {1}.
                    cachedIds.add(Integer.parseInt(s));
                } catch (final NumberFormatException ex) {}
            }
            cachedIdsSource = idList;
            // The local set shadows the field, so `this` is needed here.
            this.cachedIds = cachedIds;
        }
        return cachedIds;
    }
}
