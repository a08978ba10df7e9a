/*
 * Builds single-colour JPEGs in a temporary folder, hands them to PdfWriter, then reopens the
 * written PDF with PDFBox to check page count, page size, creator, text and the colours rendered
 * at chosen points. The first two tests use the path constructor, which takes a list of picture
 * paths, and pass a matching list of PdfPage templates to write. The third uses the print
 * constructor with PrintAttributes, calls writePage once per page into an open stream and then
 * calls close. Colour checks go through colorAt and near, so they allow for JPEG and rendering
 * drift rather than demanding exact pixels.
 */
package pdfwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.print.PrintAttributes;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** PDFs written from pictures made here, read back and rendered with PDFBox. */
@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {

    /**
     * A fresh folder per test holds both the pictures and the PDFs, so no test sees another's
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A portrait (or landscape) JPEG in one colour. */
    String picture(String name, Color color, int width, int height) throws Exception {
        // TYPE_INT_RGB has no alpha channel, which ImageIO's JPEG writer needs.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File file = new File(folder.getRoot(), name);
        ImageIO.write(image, "jpg", file);
        // An absolute path is the form in which both PdfWriter constructors and writePage receive
        // pictures here.
        return file.getAbsolutePath();
    }

    /** The colour of the rendered page at (x, y), both as fractions of the page. */
    static Color colorAt(BufferedImage page, double x, double y) {
        // x and y must stay below 1.0, because a fraction of 1.0 lands one pixel past the edge and
        // getRGB throws. renderImage draws at 72 dpi, so an A4 page is about 595 pixels wide and x
        // = 0.5 reads column 297.
        return new Color(page.getRGB((int) (page.getWidth() * x), (int) (page.getHeight() * y)));
    }

    /**
     * Each channel may differ by up to 39, so pure red read back as (250, 3, 2) after JPEG
     * compression still counts as red.
     */
    static boolean near(Color expected, Color actual) {
        return Math.abs(expected.getRed() - actual.getRed()) < 40 && Math.abs(expected.getGreen() - actual.getGreen()) < 40
                && Math.abs(expected.getBlue() - actual.getBlue()) < 40;
    }

    @Test
    public void writesEachPictureOnItsOwnPage() throws Exception {
        String out = new File(folder.getRoot(), "doc.pdf").getAbsolutePath();
        // A single PdfPage from a portrait one-picture template is passed twice, so one instance
        // serves both pages.
        PdfPage page = new PdfPage(RuntimeEnvironment.getApplication(), "single-page-portrait-1.twpdf");
        new PdfWriter(out, "ScanWritr", "", Arrays.asList(picture("a.jpg", Color.RED, 300, 420), picture("b.jpg", Color.BLUE, 300, 420)))
                .write(Arrays.asList(page, page));

        try (PDDocument pdf = Loader.loadPDF(new File(out))) {
            assertEquals(2, pdf.getNumberOfPages());
            // 595 is the A4 width in points (210 mm at 72 points per inch is 595.28, rounded).
            assertEquals(595, Math.round(pdf.getPage(0).getMediaBox().getWidth()));
            assertEquals("ScanWritr", pdf.getDocumentInformation().getCreator());
            PDFRenderer renderer = new PDFRenderer(pdf);
            assertTrue(near(Color.RED, colorAt(renderer.renderImage(0), 0.5, 0.5)));
            assertTrue(near(Color.BLUE, colorAt(renderer.renderImage(1), 0.5, 0.5)));
            // A point 2% in from the top-left corner must stay white, so the picture must not
            // reach the page edge.
            assertTrue(near(Color.WHITE, colorAt(renderer.renderImage(1), 0.02, 0.02)));
        }
    }

    @Test
    public void landscapeTemplatePutsPicturesSideBySideAndTheWideOneSpansTheSheet() throws Exception {
        String out = new File(folder.getRoot(), "album.pdf").getAbsolutePath();
        Application app = RuntimeEnvironment.getApplication();
        // There are four pictures but three templates; the first template holds two portraits and
        // each of the others holds one landscape picture.
        new PdfWriter(out, "ScanWritr", "", Arrays.asList(picture("a.jpg", Color.RED, 300, 420),
                picture("b.jpg", Color.BLUE, 300, 420), picture("c.jpg", Color.GREEN, 420, 300), picture("d.jpg", Color.GREEN, 420, 300)))
                .write(Arrays.asList(new PdfPage(app, "two-portraitphotos-landscape-2.twpdf"),
                        new PdfPage(app, "landscapephoto-portrait-w-1.twpdf"), new PdfPage(app, "landscapephoto-portrait-1.twpdf")));

        try (PDDocument pdf = Loader.loadPDF(new File(out))) {
            assertEquals(3, pdf.getNumberOfPages());
            // 842 is the long side of A4, so the first page is expected to be laid out landscape.
            assertEquals(842, Math.round(pdf.getPage(0).getMediaBox().getWidth()));
            PDFRenderer renderer = new PDFRenderer(pdf);
            BufferedImage first = renderer.renderImage(0);
            assertTrue(near(Color.RED, colorAt(first, 0.25, 0.5)));
            assertTrue(near(Color.BLUE, colorAt(first, 0.75, 0.5)));
            // The template whose name ends in -w must run its picture to within 1% of the left
            // edge, while the plain one on page 3 leaves that strip white.
            assertTrue(near(Color.GREEN, colorAt(renderer.renderImage(1), 0.01, 0.5)));
            assertTrue(near(Color.WHITE, colorAt(renderer.renderImage(2), 0.01, 0.5)));
            // No template adds text, so the whole document strips to whitespace only.
            assertEquals("", new PDFTextStripper().getText(pdf).trim());
        }
    }

    @Test
    public void printPagesTakeTheMediaSizeAndShowTextOrPicture() throws Exception {
        File out = new File(folder.getRoot(), "print.pdf");
        // Letter is 8.5 inches wide, so 8.5 × 72 = 612 points are expected below. Margins are
        // given in mils, so 500 means half an inch on each side.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500)).build();
        PdfWriter writer = new PdfWriter(RuntimeEnvironment.getApplication(), attributes);
        try (FileOutputStream output = new FileOutputStream(out)) {
            // The same writePage call takes literal text here and a picture path next. The
            // non-ASCII letters check that the text reaches the PDF's text layer intact.
            writer.writePage("Invoice (copy)\nTotal: 12,50 \u00e6\u00f8\u00e5", output);
            writer.writePage(picture("a.jpg", Color.RED, 300, 420), output);
            // close runs inside the try while output is still open. The file is loaded only after
            // both have closed.
            writer.close();
        }

        try (PDDocument pdf = Loader.loadPDF(out)) {
            assertEquals(2, pdf.getNumberOfPages());
            assertEquals(612, Math.round(pdf.getPage(0).getMediaBox().getWidth()));
            PDFTextStripper text = new PDFTextStripper();
            text.setEndPage(1);
            // Only page 1 is stripped, and carriage returns are removed so the result does not
            // depend on the stripper's line separator.
            assertEquals("Invoice (copy)\nTotal: 12,50 \u00e6\u00f8\u00e5", text.getText(pdf).trim().replace("\r", ""));
            assertTrue(near(Color.RED, colorAt(new PDFRenderer(pdf).renderImage(1), 0.5, 0.5)));
        }
    }
}
