// Stand-in for the file browser's selection-mode constants (com.aditya.filebrowser.Constants.SELECTION_MODES).
package unnamed;

public class FileChooserOptions {
    public enum SelectionMode { SINGLE_SELECTION, MULTIPLE_SELECTION }
}
