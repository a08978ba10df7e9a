/*
 * Runs a local HTTPS service over a temporary state folder and calls its account, fax,
 * file-conversion, OCR and ad endpoints with plain HttpURLConnection requests. call sends one
 * request, a POST when a body is given, and returns the status with the raw body; json parses that
 * body. basic builds a Basic Authorization header, pdf builds blank PDFs in memory, and registered
 * creates an account. Tests change server state directly through addTokens and setSubscription and
 * read stored faxes and settings from the state folder, so the test and the service share that
 * folder.
 */
package stubs.webservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The maker's-service stand-in over real HTTPS (the trust store the build makes), called the way
 * the app's callers call it (URLs, Authorization header, fields read). These go through the app's
 * own classes (AppUtils.checkLogin, the auth/account classes, DocumentFaxItActivity,
 * DocumentConvertActivity, OcrHelper, AdManager) once those are in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class MakerServiceTest {
    @Rule
    public TemporaryFolder state = new TemporaryFolder();

    public MakerService service;

    @Before
    public void start() throws Exception {
        // A new service over a new folder for each test keeps accounts, tokens and faxes from
        // leaking between tests.
        service = MakerService.start(state.getRoot(), 0);
    }

    @After
    public void stop() {
        service.stop();
    }

    public static String basic(String user, String password) {
        // user:password is encoded as UTF-8 and then Base64, so "a:b" becomes "YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
    }

    /** Status and body of an https call; a body makes it a POST. */
    public Object[] call(String pathAndQuery, String authorization, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://localhost:" + service.getPort() + pathAndQuery).openConnection();
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream, and the method is set to POST
            // explicitly.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        // getInputStream throws for statuses of 400 and above, so error bodies come from the error
        // stream. Index 0 holds a boxed Integer, so assertEquals(200, call(...)[0]) compares two
        // Integers with equals.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new Object[] {status, in.readAllBytes()};
        }
    }

    public JSONObject json(String pathAndQuery, String authorization, byte[] body) throws Exception {
        // The body is parsed whatever the status, so a refusal that carries JSON still gives an
        // object.
        return new JSONObject(new String((byte[]) call(pathAndQuery, authorization, body)[1], UTF_8));
    }

    public static byte[] pdf(PDRectangle... pageSizes) throws Exception {
        // Adds one blank page per size, in the order given; with no sizes the document has no
        // pages.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (PDRectangle size : pageSizes) {
                document.addPage(new PDPage(size));
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    public String registered(String user, String password) throws Exception {
        // The password goes both in the header and as confirm in the form body, and resultcode 0
        // means the account was made. The user name is returned so that a call can be nested
        // inside basic.
        assertEquals(0, json("/api/vanauth/v2/register/", basic(user, password), ("confirm=" + password).getBytes(UTF_8)).getInt("resultcode"));
        return user;
    }

    @Test
    public void registeredAccountSignsInAndWrongPasswordIsRefused() throws Exception {
        registered("ann@example.com", "secret1");

        JSONObject signedIn = json("/api/vanauth/v2/signin/", basic("ann@example.com", "secret1"), null);
        assertEquals(0, signedIn.getInt("resultcode"));
        assertEquals("ann@example.com", signedIn.getString("realname"));
        assertEquals(200, call("/api/vanfax/v2/test/?platformid=1", basic("ann@example.com", "secret1"), null)[0]);

        Object[] refused = call("/api/vanauth/v2/signin/", basic("ann@example.com", "wrong"), null);
        assertEquals(401, refused[0]);
        assertFalse(new JSONObject(new String((byte[]) refused[1], UTF_8)).getString("message").isEmpty());
        // The wrong password must also be refused by the fax test endpoint, not only by sign-in.
        assertEquals(401, call("/api/vanfax/v2/test/?platformid=1", basic("ann@example.com", "wrong"), null)[0]);
        // Registering an existing name again, even with another password, must give resultcode 1.
        assertEquals(1, json("/api/vanauth/v2/register/", basic("ann@example.com", "other1"), null).getInt("resultcode"));
    }

    @Test
    public void providerTokenIsExchangedForAnAccessTokenThatSignsIn() throws Exception {
        String googleToken = "google:bob@example.com:1";
        // Uri.encode escapes the colons and the @ so the provider token arrives as one query
        // value.
        json("/api/vanauth/v2/registeroauthuser/?provider=google&token=" + Uri.encode(googleToken) + "&enableDocumentConversionService=yes", null, null);
        // The provider token itself must work as the password under a fixed user name.
        assertEquals(200, call("/api/vanfax/v2/test/", basic("google_auth", googleToken), null)[0]);

        JSONObject exchanged = json("/api/vanauth/v2/exchangetoken/?provider=google&token=" + Uri.encode(googleToken), null, null);
        String accessToken = exchanged.getString("accessToken");
        assertEquals("bob@example.com", json("/api/vanauth/v2/signin/", basic("evvonix_auth", accessToken), null).getString("realname"));

        String upgraded = json("/api/vanauth/v2/upgradetoken/?token=" + accessToken, null, null).getString("accessToken");
        // Upgrading must retire the old access token: afterwards it gets 401 and only the new
        // token signs in.
        assertEquals(401, call("/api/vanauth/v2/signin/", basic("evvonix_auth", accessToken), null)[0]);
        assertEquals(200, call("/api/vanauth/v2/signin/", basic("evvonix_auth", upgraded), null)[0]);
        // An exchange that names a provider other than the token's own must be refused.
        assertEquals(401, call("/api/vanauth/v2/exchangetoken/?provider=facebook&token=" + Uri.encode(googleToken), null, null)[0]);
    }

    @Test
    public void deleteRequestMarksTheAccountAsBeingDeleted() throws Exception {
        registered("cat@example.com", "secret3");
        // The Uri builder only encodes the parameters; host x is never contacted, and the encoded
        // query becomes the POST body.
        Uri checkUser = Uri.parse("https://x/api/vanauth/v2/checkuser/").buildUpon().appendQueryParameter("return_deleting_info", "yes")
            .appendQueryParameter("username", "cat@example.com").appendQueryParameter("password", "secret3").build();
        byte[] form = checkUser.getEncodedQuery().getBytes(UTF_8);

        JSONObject before = json("/api/vanauth/v2/checkuser/", null, form);
        assertTrue(before.getBoolean("userExists") && before.getBoolean("userActivated") && !before.getBoolean("deleting"));
        // The same form that identifies the account in checkuser also serves requestdelete.
        assertEquals(200, call("/api/vanauth/v2/requestdelete/", null, form)[0]);
        assertTrue(json("/api/vanauth/v2/checkuser/", null, form).getBoolean("deleting"));
        // An unknown name must give userExists false rather than an error status.
        assertFalse(json("/api/vanauth/v2/checkuser/", null, "username=nobody@example.com&password=x".getBytes(UTF_8)).getBoolean("userExists"));
    }

    @Test
    public void faxIsChargedItsPriceAndRefusedWithoutTokens() throws Exception {
        String auth = basic(registered("dan@example.com", "secret4"), "secret4");
        byte[] twoPages = pdf(PDRectangle.A4, PDRectangle.A4);
        // Adding exactly the quoted price for two pages lets one fax through and leaves a balance
        // of 0.
        int price = json("/api/vanfax/v2/getprice/?telno=+44&pages=2&lang=en", auth, null).getInt("tokens");
        assertTrue(price > 0);
        service.addTokens("dan@example.com", price);

        JSONObject confirmation = json("/api/vanfax/v2/confirmationtext/?telno=+442079460000&pages=2&lang=en", auth, null);
        // A non-zero transaction id means the service agreed to send; 0, as below, means it
        // refused.
        int transactionId = confirmation.getInt("transactionid");
        assertNotEquals(0, transactionId);
        // filelength is the byte count of the PDF body, and transactionid ties the upload to the
        // confirmation above.
        JSONObject sent = json("/api/vanfax/v2/fax/?platformid=1&telno=+442079460000&fileformat=pdf&filelength=" + twoPages.length
            + "&transactionid=" + transactionId, auth, twoPages);
        assertEquals(0, sent.getInt("resultcode"));
        assertEquals(0, json("/api/vanfax/v2/gettokens/?temp=1&lang=en", auth, null).getInt("tokens"));
        // The service stores each sent fax under faxes/<transactionid>/fax.pdf inside the state
        // folder.
        assertTrue(Files.exists(state.getRoot().toPath().resolve("faxes/" + transactionId + "/fax.pdf")));

        JSONObject refused = json("/api/vanfax/v2/confirmationtext/?telno=+442079460000&pages=2&lang=en", auth, null);
        // With no tokens left, confirmation returns id 0 with a non-empty explanation.
        assertEquals(0, refused.getInt("transactionid"));
        assertFalse(refused.getString("text").isEmpty());
        // Reusing the earlier transaction id without tokens must give resultcode 1.
        assertEquals(1, json("/api/vanfax/v2/fax/?telno=+442079460000&transactionid=" + transactionId, auth, twoPages).getInt("resultcode"));
    }

    @Test
    public void conversionIsUnpaidUntilASubscriptionIsSet() throws Exception {
        // The header pairs the registered name with a password other than the account's. The
        // assertions expect these endpoints to accept a known name this way and to answer 401 only
        // for an unknown one.
        String auth = basic(registered("eve@example.com", "secret5"), "app-pin");
        JSONObject check = json("/api/vanfileconvert/v1/checksubscription/?platformid=1&lang=en", auth, null);
        assertNotEquals(0, check.getInt("resultcode"));
        assertFalse(check.getString("message").isEmpty());
        assertFalse(json("/api/vanauth/v2/subscription/?username=eve@example.com", null, null).getBoolean("subscribed"));
        JSONObject refused = json("/api/vanfileconvert/v1/convert/?fileformat=pdf&dpi=200", auth, pdf(PDRectangle.A4));
        // Without a subscription, convert answers resultcode 2 instead of converting.
        assertEquals(2, refused.getInt("resultcode"));
        assertEquals(401, call("/api/vanfileconvert/v1/checksubscription/", basic("nobody@example.com", "app-pin"), null)[0]);

        service.setSubscription("eve@example.com", true);
        assertEquals(0, json("/api/vanfileconvert/v1/checksubscription/?platformid=1&lang=en", auth, null).getInt("resultcode"));
        assertTrue(json("/api/vanauth/v2/subscription/?username=eve@example.com", null, null).getBoolean("subscribed"));
    }

    @Test
    public void twoPagePdfConvertsIntoTwoPageImages() throws Exception {
        String auth = basic(registered("fay@example.com", "secret6"), "app-pin");
        service.setSubscription("fay@example.com", true);

        JSONObject converted = json("/api/vanfileconvert/v1/convert/?platformid=1&lang=en&fileformat=pdf&dpi=200",
            auth, pdf(PDRectangle.A4, PDRectangle.A6));
        assertEquals(0, converted.getInt("resultcode"));
        // content holds one file name per page, separated by semicolons.
        String[] pages = converted.getString("content").split(";");
        assertEquals(2, pages.length);
        float[] pageWidths = {PDRectangle.A4.getWidth(), PDRectangle.A6.getWidth()};
        for (int i = 0; i < 2; i++) {
            Object[] jpeg = call("/api/vanfileconvert/v1/getjpeg/?filename=" + pages[i] + "&transactionid=" + converted.getString("transactionid"), auth, null);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) jpeg[1]));
            // A page w points wide at 200 dpi is w × 200 / 72 pixels wide. A4's 595.28 points give
            // about 1654 and A6's 297.64 give about 827, within one pixel.
            assertEquals(pageWidths[i] * 200 / 72, image.getWidth(), 1);
        }
        // A two-byte body declared as docx must also be refused with resultcode 2.
        assertEquals(2, json("/api/vanfileconvert/v1/convert/?fileformat=docx", auth, "PK".getBytes(UTF_8)).getInt("resultcode"));
    }

    @Test
    public void pageOfPrintedTextComesBackAsItsWords() throws Exception {
        String auth = basic(registered("gus@example.com", "secret7"), "app-pin");
        service.setSubscription("gus@example.com", true);
        // A wide white strip with three words in 64-point black sans-serif, written as a JPEG for
        // recognition.
        BufferedImage page = new BufferedImage(1200, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1200, 300);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 64));
        g.drawString("Quick brown foxes", 60, 180);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(page, "jpg", jpg);

        JSONObject converted = json("/api/vanfileconvert/v1/convert/?ocrlang=eng&ReturnOCRText=yes&platformid=1&fileformat=jpg&dpi=200", auth, jpg.toByteArray());
        // With ocrtext=yes, getjpeg returns the recognised text for the named file instead of
        // image bytes.
        Object[] text = call("/api/vanfileconvert/v1/getjpeg/?ocrtext=yes&filename=" + converted.getString("content")
            + "&transactionid=" + converted.getString("transactionid"), auth, null);
        // Case and surrounding whitespace are ignored in the comparison.
        assertEquals("quick brown foxes", new String((byte[]) text[1], UTF_8).trim().toLowerCase(Locale.ROOT));

        JSONArray languages = new JSONArray(new String((byte[]) call("/api/vanfileconvert/v1/getocrlangs/?lang=en", auth, null)[1], UTF_8));
        boolean english = false;
        for (int i = 0; i < languages.length(); i++) {
            // The flag turns true only when one entry pairs code eng with name English, and |=
            // keeps it true once found.
            english |= languages.getJSONObject(i).getString("Code").equals("eng") && languages.getJSONObject(i).getString("Name").equals("English");
        }
        assertTrue(english);
    }

    @Test
    public void adNetworkIsTheServerSetting() throws Exception {
        // The test stops the service, writes the settings file into the same folder and starts a
        // new instance so that the file is read.
        service.stop();
        Files.writeString(state.getRoot().toPath().resolve("settings.properties"), "ad.network=Amazon\nfax.price=1\ntoken.hours=24\n");
        service = MakerService.start(state.getRoot(), 0);
        // adNetwork must echo the ad.network value; the JSON body describes the calling device and
        // app version.
        assertEquals("Amazon", json("/api/vanad/v1/getadnetwork/", null, "{\"osVersion\":\"Android 15\",\"appVersion\":\"TW 1.0\",\"tag\":\"\"}".getBytes(UTF_8)).getString("adNetwork"));
    }
}
