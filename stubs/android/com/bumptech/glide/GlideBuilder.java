// Stand-in for Glide's GlideBuilder, only passed to a Glide module.
package com.bumptech.glide;

public class GlideBuilder {
}
