// Stand-in for Glide's Registry, only passed to a Glide module.
package com.bumptech.glide;

public class Registry {
}
