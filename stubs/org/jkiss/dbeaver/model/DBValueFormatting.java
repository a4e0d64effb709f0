/* Stand-in for the host tool's API (not the real host): just the members this plug-in uses. */
package org.jkiss.dbeaver.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HexFormat;

import org.jkiss.dbeaver.model.data.DBDBinaryFormatter;
import org.jkiss.dbeaver.model.data.DBDDataFormatter;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.utils.CommonUtils;

/**
 * Value display helpers of the host.
 */
public class DBValueFormatting {

    public static final String NULL_DISPLAY = "[NULL]";
    public static final String PREF_BINARY_ENCODING = "content.binary.encoding";

    /**
     * Null shows as [NULL] in the UI and as empty text when edited or written natively.
     */
    public static String getDefaultValueDisplayString(Object value, DBDDisplayFormat format) {
        if (value == null) {
            return format == DBDDisplayFormat.UI ? NULL_DISPLAY : "";
        }
        if (value instanceof byte[] bytes) {
            return HexFormat.of().formatHex(bytes);
        }
        return value.toString();
    }

    /**
     * The number as a plain literal; floating values use exponent notation only when scientific.
     */
    public static String convertNumberToNativeString(Number value, boolean scientific) {
        if (value instanceof BigDecimal decimal) {
            return scientific ? decimal.toString() : decimal.toPlainString();
        }
        if ((value instanceof Double || value instanceof Float) && !scientific) {
            double d = value.doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            }
        }
        return value.toString();
    }

    /**
     * Parses text as a number: a Long when integral, else a Double (a BigInteger / BigDecimal when
     * too big for them). Bad text throws when validateValue, else it is returned as it is.
     */
    public static Object convertStringToNumber(String text, Class<?> hintType, DBDDataFormatter formatter, boolean validateValue)
        throws DBCException {
        if (CommonUtils.isEmpty(text)) {
            return null;
        }
        // hintType and formatter are ignored in this stub; the host parses by the hint type and
        // otherwise through the formatter.
        String value = text.trim();
        try {
            if (value.matches("[+-]?\\d+")) {
                BigInteger integer = new BigInteger(value);
                return integer.bitLength() < Long.SIZE ? integer.longValue() : integer;
            }
            BigDecimal number = new BigDecimal(value);
            double d = number.doubleValue();
            return Double.isInfinite(d) ? number : d;
        } catch (NumberFormatException e) {
            if (validateValue) {
                throw new DBCException("Bad numeric value '" + text + "'", e);
            }
            return text;
        }
    }

    /**
     * The charset binary values are shown in (preference content.binary.encoding, else UTF-8).
     */
    public static String getDefaultBinaryFileEncoding(DBPDataSource dataSource) {
        String encoding = dataSource == null ? null : dataSource.getContainer().getPreferenceStore().getString(PREF_BINARY_ENCODING);
        return CommonUtils.isEmpty(encoding) ? "UTF-8" : encoding;
    }

    /**
     * Binary values are shown as hex digits.
     */
    public static DBDBinaryFormatter getBinaryPresentation(DBPDataSource dataSource) {
        // Always hex in this stub; the host picks the presentation from the data source's
        // preferences.
        return HEX_FORMATTER;
    }

    private static final DBDBinaryFormatter HEX_FORMATTER = (bytes, offset, length) -> HexFormat.of().formatHex(bytes, offset, offset + length);
}
