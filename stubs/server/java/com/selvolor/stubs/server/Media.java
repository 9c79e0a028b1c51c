/*
 * Stand-in helper of the watch-server replacement: makes the media the real server would host
 * (album/banner/device images as PNG, songs as silent WAV of the song's length, the app update
 * package) in code, so no binary file ships, and parses multipart/form-data uploads.
 */
package com.selvolor.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * png writes each row as a zero filter byte followed by RGB triples, deflates all rows into one
 * IDAT and frames every chunk with a big-endian length and a CRC32 of its type and data. wav puts
 * 0x80, the silent midpoint of 8-bit PCM, in every sample. multipart reads each part's name and
 * filename from its headers, and stops at the closing delimiter or at the first malformed part.
 */
final class Media {
    private Media() {
    }

    /** A w×h RGB PNG: a colour taken from the name, with a lighter disc in the middle. */
    static byte[] png(String name, int w, int h) {
        // Masking with 0x7f7f7f keeps each channel below 128, and OR-ing 0x404040 keeps it at 64
        // or more, so adding 0x3f3f3f inside the disc never carries into the next channel: a
        // channel at 0x7f, for example, becomes 0xbe.
        int c = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2, dy = y - h / 2;
                int k = dx * dx + dy * dy < (w * h) / 10 ? 0x3f3f3f : 0;
                int p = c + k;
                raw.write(p >> 16 & 255);
                raw.write(p >> 8 & 255);
                raw.write(p & 255);
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(raw.toByteArray());
            d.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            byte[] ihdr = new byte[13];
            be(ihdr, 0, w);
            be(ihdr, 4, h);
            ihdr[8] = 8;
            ihdr[9] = 2;
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        be(len, 0, data.length);
        out.write(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        be(len, 0, (int) crc.getValue());
        out.write(len);
    }

    private static void be(byte[] b, int o, int v) {
        b[o] = (byte) (v >> 24);
        b[o + 1] = (byte) (v >> 16);
        b[o + 2] = (byte) (v >> 8);
        b[o + 3] = (byte) v;
    }

    private static void le(byte[] b, int o, int v, int n) {
        for (int i = 0; i < n; i++) b[o + i] = (byte) (v >> (8 * i));
    }

    /** Silent 8 kHz 8-bit mono WAV lasting the given seconds. */
    static byte[] wav(int seconds) {
        int n = 8000 * Math.max(1, seconds);
        byte[] b = new byte[44 + n];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        le(b, 4, 36 + n, 4);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, b, 8, 8);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);      // PCM
        le(b, 22, 1, 2);      // mono
        le(b, 24, 8000, 4);   // sample rate
        le(b, 28, 8000, 4);   // byte rate
        le(b, 32, 1, 2);      // block align
        le(b, 34, 8, 2);      // bits
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, b, 36, 4);
        le(b, 40, n, 4);
        for (int i = 44; i < b.length; i++) b[i] = (byte) 0x80;
        return b;
    }

    /** The update package offered by appCheck: a zip of fixed pseudo-random content (not installable). */
    static byte[] apk(String versionName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            ZipEntry entry = new ZipEntry("AndroidManifest.xml");
            entry.setTime(0);   // the same bytes at each download
            zip.putNextEntry(entry);
            byte[] fill = new byte[256 * 1024];
            new Random(versionName.hashCode()).nextBytes(fill);
            zip.write(fill);
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parts of a multipart/form-data body: name → {file name or null, bytes}. */
    static Map<String, Object[]> multipart(byte[] body, String contentType) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) return parts;
        String boundary = contentType.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attr(head, "name"), file = attr(head, "filename");
            int end = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            if (name != null) parts.put(name, new Object[]{file, data});
            pos = next;
        }
        return parts;
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        i += key.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = from; i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
