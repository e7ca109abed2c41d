// Stand-in for Glide's GlideBuilder (obfuscated as oi), only passed to a Glide module.
package unnamed;

public class oi {
}
