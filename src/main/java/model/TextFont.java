/*
 * A mutable holder of one text's font settings; all fields are public and are set together by the
 * constructor.
 */
package model;

/**
 * The font of a text item: colour, size, font name, bold and italic. TextStyle keeps one per text;
 * the editor hands one to and from the text properties screen.
 */
public class TextFont {
    public int color;
    public int size;
    public String name;
    public boolean bold;
    public boolean italic;

    public TextFont(int color, int size, String name, boolean bold, boolean italic) {
        this.color = color;
        this.size = size;
        this.name = name;
        this.bold = bold;
        this.italic = italic;
    }
}
