package ocr;

/**
 * For ui callbacks
 */
public interface OcrListener {
    /**
     * Anything that needs to be set up before loading languages
     */
    void onLoadStart();

    /**
     * Cleanup after loading languages
     */
    void onLoadEnd();

    /**
     * A language selection has been made
     */
    void onLanguagesChosen(String selection);
}
