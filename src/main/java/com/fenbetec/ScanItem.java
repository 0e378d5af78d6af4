/*
 * Holds one recognised or entered text item of a card, with its type code, image rectangles,
 * layout position, confidence and address group, all in final fields. The type is kept as a raw
 * int and turned into a Type only when asked, so a code that no constant has is kept and can be
 * written back. Rectangles arrive as text, are parsed once in the constructor, and getRectsText
 * writes them back in the same format.
 */
package com.fenbetec;

import java.util.ArrayList;
import java.util.List;

/**
 * One text item of a card: a name, a phone number, one part of an address, and so on.
 */
public class ScanItem {

    /**
     * What a scan item holds. Each constant has a fixed int code, which is what the database and
     * backups store, so the codes must never change. New constants take new codes.
     */
    public enum Type {
        OCRElementTypeFirstNameLastName(1),
        OCRElementTypeTitle(2),
        OCRElementTypeCompany(3),
        OCRElementTypePhoneNumber(5),
        OCRElementTypePhoneWork(7),
        OCRElementTypePhoneCell(8),
        OCRElementTypePhoneFax(9),
        OCRElementTypePhoneOther(10),
        OCRElementTypeEmailWork(12),
        OCRElementTypeURL(14),
        OCRElementTypeSkype(15),
        OCRElementTypeTwitter(16),
        OCRElementTypeLinkedin(17),
        OCRElementTypeAddress(18),
        OCRElementTypeCity(21),
        OCRElementTypeState(24),
        OCRElementTypeZipCode(28),
        OCRElementTypeCountry(31);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * The constant with this code, or null when no constant has it.
         */
        public static Type fromInt(int code) {
            // A linear scan of the constants. The codes have gaps, so fromInt(5) gives
            // OCRElementTypePhoneNumber while fromInt(4) gives null.
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    private final String data;
    private final String customLabel;
    private final int intType;
    private final List<Rect> rects;
    private final boolean userValidated;
    private final float confidence;
    private final int block;
    private final int line;
    private final int column;
    private final int position;
    private final int addressIndex;

    /**
     * An item entered rather than recognised: no rectangles, no label, confidence 0, not validated,
     * address group 0.
     */
    public ScanItem(String data, Type type) {
        this(data, type, 0);
    }

    /**
     * Like ScanItem(String, Type), for one part of an address. All parts of one address share the
     * same addressIndex, so the street, city, state, zip code and country can be put back together.
     */
    public ScanItem(String data, Type type, int addressIndex) {
        // Passes a null label and empty rectangle text, which parseRects turns into an empty list.
        // The type must not be null, since its code is read here.
        this(data, null, type.code, "", false, 0f, 0, 0, 0, 0, addressIndex);
    }

    /**
     * Rebuilds an item from a backup or from a database row.
     *
     * @param type  the Type code; getType() returns null for a code no constant has
     * @param rects the rectangles as text, one "x y width height" line per rectangle, as
     *              BackupManager.deSerializeRectangles and getRectsText() write them
     */
    public ScanItem(String text, String customLabel, int type, String rects, boolean userSaved, float confidence,
            int block, int line, int column, int position, int addressIndex) {
        this.data = text;
        this.customLabel = customLabel;
        this.intType = type;
        // The text is parsed once here, so bad rectangle text throws from the constructor rather
        // than later.
        this.rects = parseRects(rects);
        this.userValidated = userSaved;
        this.confidence = confidence;
        this.block = block;
        this.line = line;
        this.column = column;
        this.position = position;
        this.addressIndex = addressIndex;
    }

    /**
     * Reads one rectangle per non-blank line from its first four whitespace-separated numbers and
     * ignores any further tokens. For example, "10 20 30 40\n\n" gives one Rect(10, 20, 30, 40). A
     * line with fewer than four tokens throws ArrayIndexOutOfBoundsException, and a token that is
     * not a number throws NumberFormatException. Null text gives an empty list.
     */
    private static List<Rect> parseRects(String text) {
        List<Rect> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Trimming before the split keeps leading spaces from producing an empty first token.
            String[] parts = line.trim().split("\\s+");
            result.add(new Rect(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
        }
        return result;
    }

    public String getData() {
        return data;
    }

    /**
     * Null when the stored code matches no constant.
     */
    public Type getType() {
        // Converted on each call from the stored int, so an unknown code stays readable through
        // getIntType.
        return Type.fromInt(intType);
    }

    public int getIntType() {
        return intType;
    }

    /**
     * Never null; empty for an item that was not recognised on the image.
     */
    public List<Rect> getRects() {
        // Returns the item's own list, not a copy, so changes made through it change the item.
        return rects;
    }

    /**
     * The rectangles in the text form the constructor reads: "x y width height\n" per rectangle, in
     * list order, "" when there are none.
     */
    public String getRectsText() {
        // Doubles are appended with Java's default formatting, so Rect(10, 20, 30, 40) becomes
        // "10.0 20.0 30.0 40.0\n", which parseRects reads back to the same values.
        StringBuilder text = new StringBuilder();
        for (Rect rect : rects) {
            text.append(rect.getX());
            text.append(" ");
            text.append(rect.getY());
            text.append(" ");
            text.append(rect.getWidth());
            text.append(" ");
            text.append(rect.getHeight());
            text.append("\n");
        }
        return text.toString();
    }

    public float getConfidence() {
        return confidence;
    }

    public int getBlock() {
        return block;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The label the user gave the item, or null when there is none.
     */
    public String getCustomLabel() {
        return customLabel;
    }

    /**
     * True when the user confirmed or saved the item (backed up as "userSaved").
     */
    public boolean isUserValidated() {
        return userValidated;
    }

    /**
     * Which address the item belongs to, when it is an address part. 0 otherwise.
     */
    public int getAddressIndex() {
        return addressIndex;
    }
}
