// Stand-in for Glide's transition options (DrawableTransitionOptions): only names the cross-fade choice.
package unnamed;

public class ImageTransitions {
    private ImageTransitions() { }

    public static ImageTransitions crossFade() {
        return new ImageTransitions();
    }
}
