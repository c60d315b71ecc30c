/*
 * Part of the backend replacement (see Backend): builds the book files that the app downloads (a
 * small EPUB per volume, sample or episode, made from the data: an OCF zip with mimetype,
 * container.xml, OPF, nav and toc, XHTML pages with text and plain placeholder PNG images), the
 * placeholder images, and serves them only to a member who may read them.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static backend.Backend.Refusal;
import static backend.Backend.Req;
import static backend.Backend.flag;
import static backend.Backend.hash;
import static backend.Backend.num;
import static backend.Backend.o;
import static backend.Backend.str;

final class Books {

    private final Backend b;

    Books(Backend backend) {
        this.b = backend;
    }

    void register() {
        b.on("book/*", this::serve);
    }

    /** The key that a download link carries: it names the member that the link was issued to. */
    static String key(JsonObject m, String id) {
        return hash("key:" + num(m, "id") + ":" + id);
    }

    /**
     * The licence that the app keeps for a book that the member may read: a 16-byte key in hex, as
     * the app stores it. The files' zip entries are not encrypted, so the app's reader never
     * decrypts with it.
     */
    static String license(JsonObject m, String id) {
        return hash("license:" + num(m, "id") + ":" + id);
    }

    /** A download link for the member: book/<id>.epub, or book/<id>/<page>.png for one page. */
    String link(JsonObject m, String id, int page) {
        return b.url() + "book/" + id + (page == 0 ? ".epub" : "/" + page + ".png") + "?key=" + key(m, id);
    }

    /** Whether the member may read the file: any member a sample, else a bought volume (a rental within its term) or an open episode. */
    boolean readable(JsonObject m, String id) {
        MainApi api = b.api;
        if (api.indiesBook(id) != null) {
            return true;
        }
        JsonObject book = api.book(id.replace("-sample", ""));
        if (book == null) {
            return false;
        }
        if (id.endsWith("-sample")) {
            return true;
        }
        return flag(api.product(str(book, "product")), "periodic") ? api.unlocked(m, book) : api.bought(m, id) && !api.termPassed(m, id);
    }

    private Object serve(Req r) throws IOException {
        String rest = r.path.substring("book/".length());
        String id = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest.replaceFirst("\\.epub$", "");
        JsonObject member = null;
        for (com.google.gson.JsonElement m : b.db.getAsJsonArray("members")) {
            if (key(m.getAsJsonObject(), id).equals(r.s("key"))) {
                member = m.getAsJsonObject();
            }
        }
        if (member == null || !readable(member, id)) {
            JsonObject error = o("error_code", MainApi.NOT_PURCHASED, "message", "this book is not bought");
            throw new Refusal(403, o("result", o("error", error), "error", error));
        }
        if (rest.contains("/")) {
            return new Backend.Blob("image/png", png(600, 850, color(id + rest)));
        }
        return new Backend.Blob("application/epub+zip", epub(b.api.book(id.replace("-sample", "")), id.endsWith("-sample")));
    }

    /** The EPUB of a book (a sample holds its first two pages). */
    byte[] epub(JsonObject book, boolean sample) throws IOException {
        JsonObject p = b.api.product(str(book, "product"));
        boolean comic = !flag(p, "novel");
        String title = str(p, "name") + " " + num(book, "volume") + (sample ? " (sample)" : "");
        int pages = sample ? Math.min(2, num(book, "pages")) : num(book, "pages");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            StringBuilder ncx = new StringBuilder();
            for (int i = 1; i <= pages; i++) {
                manifest.append("<item id=\"p").append(i).append("\" href=\"page").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>")
                        .append("<item id=\"i").append(i).append("\" href=\"images/").append(i).append(".png\" media-type=\"image/png\"/>");
                spine.append("<itemref idref=\"p").append(i).append("\"/>");
                nav.append("<li><a href=\"page").append(i).append(".xhtml\">Page ").append(i).append("</a></li>");
                ncx.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>Page ").append(i)
                        .append("</text></navLabel><content src=\"page").append(i).append(".xhtml\"/></navPoint>");
                put(zip, "OEBPS/page" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>" + xml(title) + "</title></head><body><h1>" + xml(title) + " - " + i + "</h1>"
                        + "<p>" + xml(str(p, "explanation")) + "</p><img src=\"images/" + i + ".png\" alt=\"page " + i + "\"/></body></html>");
                zip.putNextEntry(new ZipEntry("OEBPS/images/" + i + ".png"));
                zip.write(png(comic ? 600 : 300, comic ? 850 : 200, color(str(book, "id") + "/" + i)));
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + xml(str(book, "id")) + "</dc:identifier>"
                    + "<dc:title>" + xml(title) + "</dc:title><dc:language>" + xml(str(b.db.getAsJsonObject("service"), "region_language")) + "</dc:language>"
                    + "<dc:creator>" + xml(str(b.find("authors", str(p, "author")), "name")) + "</dc:creator>"
                    + (comic ? "<meta property=\"rendition:layout\">pre-paginated</meta>" : "") + "</metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest>"
                    + "<spine toc=\"ncx\"" + (comic ? " page-progression-direction=\"rtl\"" : "") + ">" + spine + "</spine></package>");
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                    + "<head><title>" + xml(title) + "</title></head><body><nav epub:type=\"toc\"><ol>" + nav + "</ol></nav></body></html>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                    + "<head><meta name=\"dtb:uid\" content=\"" + xml(str(book, "id")) + "\"/></head><docTitle><text>" + xml(title) + "</text></docTitle>"
                    + "<navMap>" + ncx + "</navMap></ncx>");
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A colour of its own for each name, dark enough for white text to read on it. */
    static int color(String name) {
        int h = name.hashCode();
        return ((h & 0x7f) + 0x20) << 16 | ((h >> 8 & 0x7f) + 0x20) << 8 | (h >> 16 & 0x7f) + 0x20;
    }

    /** A plain PNG of one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        width = Math.max(1, Math.min(width, 2000));
        height = Math.max(1, Math.min(height, 2000));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream pixels = new DeflaterOutputStream(raw, new Deflater(9))) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                pixels.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int length = data.length;
        out.write(new byte[]{(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /** The bytes of the first file part of a multipart/form-data body. */
    static byte[] multipartFile(Req r) {
        String type = r.header("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new Refusal(400, Backend.status("400", 400, "a multipart body is needed"));
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", body.indexOf(new String(boundary, StandardCharsets.ISO_8859_1))) + 4;
        int end = body.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        if (start < 4 || end < 0) {
            throw new Refusal(400, Backend.status("400", 400, "no file in the multipart body"));
        }
        return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
