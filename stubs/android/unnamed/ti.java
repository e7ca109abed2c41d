// Stand-in for Glide's Registry (obfuscated as ti), only passed to a Glide module.
package unnamed;

public class ti {
}
