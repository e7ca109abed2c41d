// Stand-in for Glide's Glide type (obfuscated as ni), only passed to a Glide module.
package unnamed;

public class ni {
}
