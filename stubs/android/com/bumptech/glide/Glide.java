// Stand-in for Glide's Glide type, only passed to a Glide module.
package com.bumptech.glide;

public class Glide {
}
