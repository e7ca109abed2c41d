// Stand-in for Glide's AppGlideModule (obfuscated as mq): the hooks a generated Glide module overrides.
package unnamed;

import android.content.Context;

public abstract class mq {
    public void b(Context context, ni glide, ti registry) { }

    public void a(Context context, oi builder) { }

    public boolean c() {
        return true;
    }
}
