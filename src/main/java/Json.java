/*
 * Parses JSON text into Java values with a recursive-descent parser over a shared cursor, pos.
 * read calls value, which picks string, object, array, literal or number from the next character;
 * each of these advances pos. read then rejects any leftover non-space text. Results are String,
 * Boolean, null, Long, Double, LinkedHashMap and ArrayList. quote produces the string form that
 * string parses back.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
  private final String text;
  private int pos;

  private Json(String text) { this.text = text; }

  static Object read(String source) {
    Json parser = new Json(source);
    Object value = parser.value();
    parser.ws();
    // For example, "[1] x" parses the array but then fails here.
    if (parser.pos != source.length()) throw new IllegalArgumentException("Trailing JSON");
    return value;
  }

  private void ws() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
  }

  private char next() {
    if (pos >= text.length()) throw new IllegalArgumentException("Unexpected end of JSON");
    return text.charAt(pos++);
  }

  /**
   * Skips whitespace first and consumes the character only on a match.
   */
  private boolean take(char value) {
    ws();
    if (pos < text.length() && text.charAt(pos) == value) {
      pos++;
      return true;
    }
    return false;
  }

  private Object value() {
    ws();
    if (pos >= text.length()) throw new IllegalArgumentException("Missing JSON value");
    char current = text.charAt(pos);
    if (current == '"') return string();
    if (current == '{') return object();
    if (current == '[') return array();
    // Literals match by prefix, so "truex" returns true here and is rejected later as trailing
    // text.
    if (text.startsWith("true", pos)) { pos += 4; return true; }
    if (text.startsWith("false", pos)) { pos += 5; return false; }
    if (text.startsWith("null", pos)) { pos += 4; return null; }
    int start = pos;
    if (current == '-') pos++;
    while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
    // This rejects input with no digits, such as a lone "-".
    if (pos == start || (pos == start + 1 && current == '-'))
      throw new IllegalArgumentException("Invalid JSON");
    // A dot or exponent switches to Double, so "1.5e3" gives 1500.0. Otherwise "42" gives 42L, and
    // an out-of-range integer makes Long.parseLong throw NumberFormatException.
    if (pos < text.length() && (text.charAt(pos) == '.' || text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
      while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0) pos++;
      return Double.parseDouble(text.substring(start, pos));
    }
    return Long.parseLong(text.substring(start, pos));
  }

  private String string() {
    if (next() != '"') throw new IllegalArgumentException();
    StringBuilder value = new StringBuilder();
    while (true) {
      char current = next();
      if (current == '"') return value.toString();
      if (current < 0x20) throw new IllegalArgumentException("Invalid string");
      if (current != '\\') { value.append(current); continue; }
      current = next();
      switch (current) {
        case '"', '\\', '/' -> value.append(current);
        case 'b' -> value.append('\b');
        case 'f' -> value.append('\f');
        case 'n' -> value.append('\n');
        case 'r' -> value.append('\r');
        case 't' -> value.append('\t');
        case 'u' -> {
          if (pos + 4 > text.length()) throw new IllegalArgumentException();
          // Non-hex digits make parseInt throw. A surrogate pair is appended as two separate
          // chars.
          value.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
          pos += 4;
        }
        default -> throw new IllegalArgumentException("Invalid escape");
      }
    }
  }

  private Map<String, Object> object() {
    next();
    Map<String, Object> values = new LinkedHashMap<>();
    if (take('}')) return values;
    do {
      ws();
      String key = string();
      // A duplicate key fails here instead of replacing the earlier value.
      if (!take(':') || values.containsKey(key)) throw new IllegalArgumentException("Invalid object");
      values.put(key, value());
    } while (take(','));
    if (!take('}')) throw new IllegalArgumentException("Invalid object");
    return values;
  }

  private List<Object> array() {
    next();
    List<Object> values = new ArrayList<>();
    if (take(']')) return values;
    // A trailing comma fails: in "[1,]" the call to value meets ']' with no digits.
    do values.add(value()); while (take(','));
    if (!take(']')) throw new IllegalArgumentException("Invalid array");
    return values;
  }

  static String quote(String source) {
    StringBuilder value = new StringBuilder("\"");
    for (char character : source.toCharArray()) switch (character) {
      case '"' -> value.append("\\\"");
      case '\\' -> value.append("\\\\");
      case '\n' -> value.append("\\n");
      case '\r' -> value.append("\\r");
      case '\t' -> value.append("\\t");
      default -> {
        if (character < 0x20) value.append(String.format("\\u%04x", (int) character));
        else value.append(character);
      }
    }
    return value.append('"').toString();
  }
}
