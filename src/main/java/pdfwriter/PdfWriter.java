/*
 * Builds the PDF by hand, writing each object to the stream as soon as it is made and noting its
 * byte offset for the cross-reference table at the end. Numbers 1 to 4 are reserved for the
 * catalog, page tree, font and info. The font is written first and the other three only at the
 * end, once every page is known; images, content streams and pages take the numbers in between.
 * Every path calls begin, then addPage any number of times, then finish, all on the shared out,
 * position, offsets and pageIds.
 */
package pdfwriter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.print.PrintAttributes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a PDF file (PDF 1.4) from the pages' pictures and, for printing, from text.
 * <ul>
 * <li>Export: {@code new PdfWriter(out, creator, password, inputPaths).write(pages)} lays the
 * pictures, in order, into the slots of the given pages (see {@link PdfPage}).</li>
 * <li>Printing: {@code new PdfWriter(context, attributes)}, then {@link #writePage} once per page
 * onto the print job's stream and {@link #close()} to end the file; the page size and margins
 * come from the print attributes.</li>
 * </ul>
 * JPEG pictures are embedded as they are; other pictures are decoded and stored as JPEG. Text is
 * set in Helvetica (WinAnsi: Latin-1 letters, others become '?'). The callers pass no password
 * (""), so the file is not encrypted. Errors are thrown as UncheckedIOException.
 */
public class PdfWriter {

    /** Helvetica's glyph widths (1/1000 em) for the characters 32 to 126. */
    private static final short[] HELVETICA_WIDTHS = {
            278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
            556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
            1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
            667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
            333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
            556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};
    private static final float FONT_SIZE = 11;
    private static final float MIN_FONT_SIZE = 4;
    private static final int CATALOG = 1, PAGES = 2, FONT = 3, INFO = 4;

    public String outputPath;
    public String creator;
    public String password;
    public List<String> inputPaths;
    public PdfPage printPage;

    private OutputStream out;
    /**
     * Counts the bytes written since begin, and each object's offset is read from it, so every
     * byte sent to out must be added here, as emit and addStream do.
     */
    private long position;
    /**
     * The index is the object number and the value that object's byte offset; entry 0 is the
     * table's free entry.
     */
    private final List<Long> offsets = new ArrayList<Long>();
    private final List<Integer> pageIds = new ArrayList<Integer>();
    /**
     * Set when a print page fails, so that close does not end a file that is already broken.
     */
    private boolean failed;

    public PdfWriter(String outputPath, String creator, String password, List<String> inputPaths) {
        this.outputPath = outputPath;
        this.creator = creator;
        this.password = password;
        this.inputPaths = inputPaths;
    }

    public PdfWriter(Context context, PrintAttributes attributes) {
        PrintAttributes.MediaSize size = attributes.getMediaSize();
        PrintAttributes.Margins margins = attributes.getMinMargins();
        // The print attributes may carry no minimum margins, and the page then uses the whole
        // sheet.
        if (margins == null) {
            margins = PrintAttributes.Margins.NO_MARGINS;
        }
        printPage = new PdfPage(points(size.getWidthMils()), points(size.getHeightMils()),
                points(margins.getLeftMils()), points(margins.getTopMils()),
                points(margins.getRightMils()), points(margins.getBottomMils()));
    }

    /** Writes the whole file: each page takes the next pictures of inputPaths, one per slot. */
    public void write(List<PdfPage> pages) {
        // Rejected before the output file is opened, so no file is created.
        if (pages.isEmpty()) {
            throw new UncheckedIOException(new IOException("a PDF needs at least one page"));
        }
        try (OutputStream file = new FileOutputStream(outputPath)) {
            begin(file);
            int next = 0;
            for (PdfPage page : pages) {
                List<String> pictures = new ArrayList<String>();
                // Pictures are handed out in order: five pictures over two 3-slot pages give 3 and
                // 2. Once the pictures run out, later pages stay blank, and pictures past the last
                // slot are left out.
                for (int i = 0; i < page.slotCount && next < inputPaths.size(); i++) {
                    pictures.add(inputPaths.get(next++));
                }
                addPage(page, pictures, null);
            }
            finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Adds one page of the print job to output, which must be the same stream on every call:
     * text that names a picture file shows that picture inside the margins, any other text is
     * set in lines from the top, in a smaller size when it would not fit.
     */
    public void writePage(String text, FileOutputStream output) {
        try {
            // The first call starts the file on output; later calls keep writing to the stream
            // from that first call.
            if (out == null) {
                begin(output);
            }
            List<String> pictures = new ArrayList<String>();
            if (text != null && new File(text).isFile() && isPicture(text)) {
                pictures.add(text);
                text = null;
            }
            addPage(printPage, pictures, text);
        } catch (IOException e) {
            failed = true;
            throw new UncheckedIOException(e);
        }
    }

    /** Ends the print job's file; a writer that failed or wrote no page leaves the stream alone. */
    public void close() {
        try {
            if (out != null && !failed) {
                finish();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Clearing out makes a second close do nothing, and a later writePage then begins a
            // new file; finish flushes the stream, but it is never closed here.
            out = null;
        }
    }

    private static float points(int mils) {
        // Mils are thousandths of an inch and a point is 1/72 inch, so 8268 mils, the width of A4,
        // give 595.3 points.
        return mils * 72f / 1000f;
    }

    private void begin(OutputStream stream) throws IOException {
        out = stream;
        position = 0;
        offsets.clear();
        pageIds.clear();
        for (int i = 0; i <= INFO; i++) {
            offsets.add(0L);
        }
        emit("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        object(FONT, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
    }

    private void addPage(PdfPage page, List<String> pictures, String text) throws IOException {
        StringBuilder content = new StringBuilder();
        StringBuilder xObjects = new StringBuilder();
        for (int i = 0; i < pictures.size(); i++) {
            int[] size = new int[3];
            int image = addImage(pictures.get(i), size);
            float[] slot = page.slot(i);
            // Fits the picture into its slot, keeping its proportions, and centres it. A 2000 x
            // 1000 picture in a 523.28 x 244.63 slot gets scale min(0.262, 0.245) = 0.245, becomes
            // 489.26 x 244.63 and moves right by 17.01.
            float scale = Math.min(slot[2] / size[0], slot[3] / size[1]);
            float w = size[0] * scale;
            float h = size[1] * scale;
            // cm stretches the image's unit square to w x h at the slot position; Locale.US keeps
            // the decimal point that PDF syntax needs.
            content.append(String.format(Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im%d Do Q\n",
                    w, h, slot[0] + (slot[2] - w) / 2, slot[1] + (slot[3] - h) / 2, i));
            xObjects.append(" /Im").append(i).append(' ').append(image).append(" 0 R");
        }
        if (text != null) {
            appendText(content, page, text);
        }
        int contents = addStream("", content.toString().getBytes(StandardCharsets.ISO_8859_1));
        int id = offsets.size();
        object(id, String.format(Locale.US,
                "<< /Type /Page /Parent %d 0 R /MediaBox [0 0 %.2f %.2f] /Resources << /Font << /F1 %d 0 R >> /XObject <<%s >> >> /Contents %d 0 R >>",
                PAGES, page.width, page.height, FONT, xObjects, contents));
        pageIds.add(id);
    }

    private void appendText(StringBuilder content, PdfPage page, String text) {
        float width = page.width - page.marginLeft - page.marginRight;
        float height = page.height - page.marginTop - page.marginBottom;
        float size = FONT_SIZE;
        List<String> lines = wrap(text, width, size);
        // Shrinks the text until its lines fit inside the margins: at 11 points the lines are 13.2
        // apart, so 769.89 points hold 58 lines. At 4 points, text that still does not fit runs
        // past the bottom margin.
        while (lines.size() * size * 1.2f > height && size > MIN_FONT_SIZE) {
            size -= 0.5f;
            lines = wrap(text, width, size);
        }
        content.append(String.format(Locale.US, "BT /F1 %.1f Tf %.2f TL %.2f %.2f Td\n", size, size * 1.2f,
                page.marginLeft, page.height - page.marginTop - size));
        for (String line : lines) {
            content.append('(').append(escape(line)).append(") Tj T*\n");
        }
        content.append("ET\n");
    }

    /** The text's lines, each broken at spaces (or inside a word longer than the line) to fit width. */
    private static List<String> wrap(String text, float width, float size) {
        List<String> lines = new ArrayList<String>();
        // The -1 limit keeps empty pieces, so blank lines and repeated spaces survive the split.
        for (String paragraph : text.replace("\r", "").split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (textWidth(candidate, size) <= width) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(line);
                }
                line = word;
                // A word wider than the line is cut into the longest leading pieces that fit. end
                // never goes below 1, so each piece holds at least one character and the loop ends
                // even when a single character is wider than the line.
                while (line.length() > 1 && textWidth(line, size) > width) {
                    int end = line.length() - 1;
                    while (end > 1 && textWidth(line.substring(0, end), size) > width) {
                        end--;
                    }
                    lines.add(line.substring(0, end));
                    line = line.substring(end);
                }
            }
            lines.add(line);
        }
        return lines;
    }

    private static float textWidth(String text, float size) {
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters outside 32 to 126 count as 556, so é at 11 points counts 556 x 11 / 1000
            // = 6.116 points.
            width += c >= 32 && c <= 126 ? HELVETICA_WIDTHS[c - 32] : 556;
        }
        return width * size / 1000f;
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Parentheses and backslashes would end or escape a PDF string, so each gets a
            // backslash before it; characters outside 32 to 255 become '?'.
            if (c == '(' || c == ')' || c == '\\') {
                escaped.append('\\');
            }
            escaped.append(c < 32 || c > 255 ? '?' : c);
        }
        return escaped.toString();
    }

    /** Whether the file is a picture: a JPEG, or anything else BitmapFactory can read. */
    private static boolean isPicture(String path) throws IOException {
        // Reads the whole file for the JPEG check. BitmapFactory sets outWidth to -1 when it
        // cannot decode the file.
        if (jpegSize(Files.readAllBytes(new File(path).toPath())) != null) {
            return true;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0;
    }

    /** Width, height and colour components from a JPEG's frame header, or null if data is no JPEG. */
    private static int[] jpegSize(byte[] data) {
        if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
            return null;
        }
        int i = 2;
        // Keeping i + 9 below the length keeps the frame header reads in bounds; data that ends
        // before a frame header gives null.
        while (i + 9 < data.length) {
            if ((data[i] & 0xff) != 0xff) {
                return null;
            }
            int marker = data[i + 1] & 0xff;
            if (marker == 0xff) {
                i++;
                continue;
            }
            // C0 to CF are start-of-frame markers, except C4, C8 and CC. After the marker come a
            // 2-byte length, 1 precision byte, a 2-byte height, a 2-byte width and the component
            // count.
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                int height = ((data[i + 5] & 0xff) << 8) | (data[i + 6] & 0xff);
                int width = ((data[i + 7] & 0xff) << 8) | (data[i + 8] & 0xff);
                return new int[]{width, height, data[i + 9] & 0xff};
            }
            // Any other segment is skipped by its length, which counts its own two bytes.
            i += 2 + (((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff));
        }
        return null;
    }

    /** Writes the picture as an image object, its {width, height, components} into size. */
    private int addImage(String path, int[] size) throws IOException {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        int[] jpeg = jpegSize(data);
        // A picture that is no JPEG is decoded and re-encoded as a JPEG at quality 90, always with
        // 3 components, because DCTDecode reads only JPEG data.
        if (jpeg == null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, encoded);
            jpeg = new int[]{bitmap.getWidth(), bitmap.getHeight(), 3};
            bitmap.recycle();
            data = encoded.toByteArray();
        }
        System.arraycopy(jpeg, 0, size, 0, 3);
        String colours = size[2] == 1 ? "/DeviceGray" : size[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        return addStream(String.format(Locale.US,
                " /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace %s /BitsPerComponent 8 /Filter /DCTDecode",
                size[0], size[1], colours), data);
    }

    private int addStream(String dictionary, byte[] data) throws IOException {
        // The stream's number and offset are taken before anything is written, and /Length is the
        // exact byte count. The data goes straight to out, so position is moved by hand.
        int id = offsets.size();
        offsets.add(position);
        emit(id + " 0 obj\n<<" + dictionary + " /Length " + data.length + " >>\nstream\n");
        out.write(data);
        position += data.length;
        emit("\nendstream\nendobj\n");
        return id;
    }

    private void object(int id, String body) throws IOException {
        while (offsets.size() <= id) {
            offsets.add(0L);
        }
        offsets.set(id, position);
        emit(id + " 0 obj\n" + body + "\nendobj\n");
    }

    private void finish() throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int id : pageIds) {
            kids.append(id).append(" 0 R ");
        }
        // The page tree, catalog and info take their reserved numbers only now, after every page,
        // so Kids and Count list all the pages.
        object(PAGES, "<< /Type /Pages /Kids [" + kids + "] /Count " + pageIds.size() + " >>");
        object(CATALOG, "<< /Type /Catalog /Pages " + PAGES + " 0 R >>");
        object(INFO, "<<" + (creator != null ? " /Creator (" + escape(creator) + ")" : "") + " >>");
        long xref = position;
        // Each table entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation,
        // a space, n or f, a space and a newline. Object 0 is the head of the free list, with
        // generation 65535.
        StringBuilder table = new StringBuilder("xref\n0 " + offsets.size() + "\n0000000000 65535 f \n");
        for (int i = 1; i < offsets.size(); i++) {
            table.append(String.format(Locale.US, "%010d 00000 n \n", offsets.get(i)));
        }
        emit(table + "trailer\n<< /Size " + offsets.size() + " /Root " + CATALOG + " 0 R /Info " + INFO
                + " 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.flush();
    }

    private void emit(String text) throws IOException {
        // ISO-8859-1 gives one byte per character, so position stays equal to the bytes written;
        // characters above 255 become '?'.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes);
        position += bytes.length;
    }
}
