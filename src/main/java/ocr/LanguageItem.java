/*
 * Holds a language's display name and code. The code alone identifies the language.
 */
package ocr;

/**
 * A object with a Name and a Code for a language
 */
public class LanguageItem {
    public String name;
    public String code;
    
    public LanguageItem(String name, String code) {
        this.name = name;
        this.code = code;
    }
    
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LanguageItem) {
            LanguageItem other = (LanguageItem) obj;
            // Equality compares codes only, so items with the same code but different names are
            // equal.
            return this.code.equals(other.code);
        }
        return false;
    }
}
