// Stand-in for Google Analytics' configuration values read by ConfigReader.
package unnamed;

public class ConfigValues {
    public static final Setting<Boolean> BOOLEAN_SETTING = new Setting<Boolean>(Boolean.FALSE);
    public static final Setting<Integer> INT_SETTING_A = new Setting<Integer>(2000);
    public static final Setting<Integer> INT_SETTING_B = new Setting<Integer>(20);
    public static final Setting<Integer> INT_SETTING_C = new Setting<Integer>(8192);
    public static final Setting<Long> LONG_SETTING_A = new Setting<Long>(1800000L);
    public static final Setting<Long> LONG_SETTING_B = new Setting<Long>(86400000L);
    public static final Setting<String> STRING_SETTING_A = new Setting<String>("");
    public static final Setting<String> STRING_SETTING_B = new Setting<String>("");
    public static final Setting<String> STRING_SETTING_C = new Setting<String>("");
    public static final Setting<String> ID_LIST = new Setting<String>("");

    public static class Setting<T> {
        private T value;

        Setting(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
