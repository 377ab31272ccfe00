package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Small helpers: string splitting, random numbers, one-record stores, error log and outlined text.
 */
public class Util {
    public static Random generator = new Random();

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Consecutive separators give empty parts, and a trailing separator adds none. For
        // example, "a,,b," gives {"a", "", "b"}.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }

        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int parseInt(String text) {
        return Integer.parseInt(text.trim());
    }

    // a value between -n and n; 0 for n of 0 or less
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }

        // nextInt may be negative, so the remainder runs from -n to n.
        return generator.nextInt() % (n + 1);
    }

    // each name is a record store holding one record; null when it is missing or empty
    public static byte[] loadRecord(String name) {
        try {
            // false creates no store. A missing store throws, and the method returns null for it.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                // Record ids start at 1, and only the first record is used.
                data = store.getRecord(1);
            }

            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds record 1 and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            logError(e, "Zapis " + name);
        }
    }

    public static void logError(Exception e, String where) {
        System.out.println("Error: " + where + " " + e);
        e.printStackTrace();
    }

    // text centred on x, drawn over an outline of the given width
    public static void drawText(Graphics g, String text, int x, int y, int outlineColor, int outline, int color) {
        g.setColor(outlineColor);
        // outline must be at least 1, because both loops step by it. The outline is drawn nine
        // times around the text.
        for (int dx = -outline; dx <= outline; dx += outline) {
            for (int dy = -outline; dy <= outline; dy += outline) {
                g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
