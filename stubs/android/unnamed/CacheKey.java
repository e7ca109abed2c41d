// Stand-in for Glide's signature key (ObjectKey): keeps the key it is given.
package unnamed;

public class CacheKey {
    private final String key;

    public CacheKey(String key) {
        this.key = key;
    }
}
