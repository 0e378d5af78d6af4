package com.fenbetec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One text item of a card: a name, a phone number, one part of an address, and so on. It is kept
 * in Java so that Kotlin sees getType() as a platform type: callers both null-check it and call
 * isUrl() on it directly.
 */
public class ScanItem {

    /**
     * What a scan item holds. Each constant has a fixed int code, which is what the database and
     * backups store, so the codes must never change. New constants take new codes at the end.
     */
    public enum Type {
        OCRElementTypeUnknown(0),
        OCRElementTypeFirstNameLastName(1),
        OCRElementTypeTitle(2),
        OCRElementTypeCompany(3),
        OCRElementTypeDepartment(4),
        OCRElementTypePhoneNumber(5),
        OCRElementTypePhoneHome(6),
        OCRElementTypePhoneWork(7),
        OCRElementTypePhoneCell(8),
        OCRElementTypePhoneFax(9),
        OCRElementTypePhoneOther(10),
        OCRElementTypeEmailAddress(11),
        OCRElementTypeEmailWork(12),
        OCRElementTypeEmailHome(13),
        OCRElementTypeURL(14),
        OCRElementTypeSkype(15),
        OCRElementTypeTwitter(16),
        OCRElementTypeLinkedin(17),
        OCRElementTypeAddress(18),
        OCRElementTypeAddressHome(19),
        OCRElementTypeAddressWork(20),
        OCRElementTypeCity(21),
        OCRElementTypeCityHome(22),
        OCRElementTypeCityWork(23),
        OCRElementTypeState(24),
        OCRElementTypeStateCodeUS(25),
        OCRElementTypeStateHome(26),
        OCRElementTypeStateWork(27),
        OCRElementTypeZipCode(28),
        OCRElementTypeZipCodeHome(29),
        OCRElementTypeZipCodeWork(30),
        OCRElementTypeCountry(31),
        OCRElementTypeCountryHome(32),
        OCRElementTypeCountryWork(33);

        public final int code;

        Type(int code) {
            this.code = code;
        }

        public int getIntType() {
            return code;
        }

        /**
         * Only a web address counts. Skype, Twitter and LinkedIn items are profiles, not URLs.
         */
        public boolean isUrl() {
            return this == OCRElementTypeURL;
        }

        /**
         * The constant with this code, or null when no constant has it (for example a code written
         * by a newer version of the app).
         */
        public static Type fromInt(int code) {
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
    /**
     * The stored code, kept as is so that an unknown code survives a read and a write unchanged.
     */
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
     * address group 0. A null type is stored as OCRElementTypeUnknown.
     */
    public ScanItem(String data, Type type) {
        this(data, type, 0);
    }

    /**
     * Like ScanItem(String, Type), for one part of an address. All parts of one address share the
     * same addressIndex, so the street, city, state, zip code and country can be put back together.
     */
    public ScanItem(String data, Type type, int addressIndex) {
        this(data, null, type == null ? Type.OCRElementTypeUnknown.code : type.code, "", false, 0f, 0, 0, 0, 0,
                addressIndex);
    }

    /**
     * Rebuilds an item from a backup or from a database row.
     *
     * @param type  the Type code; an unknown code is kept, and getType() then returns null
     * @param rects the rectangles as text, one "x y width height" line per rectangle, as written
     *              by BackupManager.deSerializeRectangles and by getRectsText(). Null or "" means
     *              none; a line that does not hold four numbers is skipped.
     */
    public ScanItem(String text, String customLabel, int type, String rects, boolean userSaved, float confidence,
            int block, int line, int column, int position, int addressIndex) {
        this.data = text;
        this.customLabel = customLabel;
        this.intType = type;
        this.rects = Collections.unmodifiableList(parseRects(rects));
        this.userValidated = userSaved;
        this.confidence = confidence;
        this.block = block;
        this.line = line;
        this.column = column;
        this.position = position;
        this.addressIndex = addressIndex;
    }

    /**
     * Splits the text into lines and each line on whitespace. Values are read with
     * Double.parseDouble, so "NaN" and "Infinity" are accepted as Java wrote them.
     */
    private static List<Rect> parseRects(String text) {
        List<Rect> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        for (String rawLine : text.split("\\r?\\n")) {
            String trimmed = rawLine.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length != 4) {
                continue;
            }
            try {
                result.add(new Rect(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                        Double.parseDouble(parts[2]), Double.parseDouble(parts[3])));
            } catch (NumberFormatException e) {
                // A malformed line is skipped; the other rectangles are kept.
            }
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
        return Type.fromInt(intType);
    }

    public int getIntType() {
        return intType;
    }

    /**
     * Never null; empty for an item that was not recognised on the image. The list cannot be
     * changed.
     */
    public List<Rect> getRects() {
        return rects;
    }

    /**
     * The rectangles in the text form the constructor reads: "x y width height\n" per rectangle, in
     * list order, "" when there are none. Numbers are written as Java's Double.toString writes them.
     */
    public String getRectsText() {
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
