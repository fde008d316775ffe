/*
 * Loads up to 140 strings from /lang/strings.txt at class load, one per line, and serves them by
 * index. The file is read in 1024-byte chunks and each byte becomes one char, so only single-byte
 * text is kept as is.
 */
package net.norvalix.boulderdash;

import java.io.EOFException;
import java.io.InputStream;

public final class StringTable {

    private static StringTable instance = new StringTable();
    private String[] strings;

    private StringTable() {
        strings = new String[140];
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/lang/strings.txt");
            byte[] buf = new byte[1024];
            int count = 0;
            int read = 0;
            for (int i = 0; i < 140; i += 1) {
                StringBuffer line = new StringBuffer();
                while (true) {
                    // Refills the buffer once every byte read has been used. If the file ends
                    // before 140 lines, loading stops and the later entries stay null.
                    if (count == read) {
                        read = is.read(buf);
                        count = 0;
                        if (read < 0) {
                            throw new EOFException();
                        }
                    }
                    char c = (char) (buf[count++] & 0xFF);
                    // Control bytes other than newline, such as carriage return, are dropped, so
                    // CRLF line ends also work.
                    if (c >= 32) {
                        line.append(c);
                    } else if ('\n' == c) {
                        // a line reading "NULL" stands for a missing string
                        String s = line.toString();
                        if ("NULL".equals(s)) {
                            s = null;
                        }
                        strings[i] = s;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    public static StringTable getInstance() {
        return instance;
    }

    /**
     * Returns null for a NULL or unread line. An index outside 0 to 139 throws.
     */
    public String get(int index) {
        return strings[index];
    }
}
