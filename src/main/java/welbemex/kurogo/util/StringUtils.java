/*
 * String helpers for version comparison, reading a stream in a given charset, filling ___key___
 * templates from raw resources, regex-based trimming and picking a WebView page title.
 */
package welbemex.kurogo.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static final String TAG = "h";

    public static int compareVersions(String lhs, String rhs) {

        // A null side gives 0, which treats the versions as equal.
        if (lhs == null || rhs == null) {

            Log.e(TAG, "problem with version compare? LHS: " + (lhs == null) + " rhs " + (rhs == null));
            return 0;
        }

        return VERSION_COMPARATOR.compare(lhs, rhs);
    }

    public static String readStream(InputStream is, String encoding) {
        // Non-UTF text is read byte for byte (ISO-8859-1), so the bytes can be decoded below.
        boolean nonUtf = !android.text.TextUtils.isEmpty(encoding) && !encoding.toLowerCase().contains("utf");
        // The \A delimiter makes the whole stream one token; an empty stream gives "".
        Scanner scanner = new Scanner(is, nonUtf ? "ISO-8859-1" : "UTF-8").useDelimiter("\\A");
        String data = scanner.hasNext() ? scanner.next() : "";
        try {
            is.close();
            // Non-UTF encodings decode the stream's bytes with the given charset.
            if (nonUtf) {
                // ISO-8859-1 maps each byte to one char and back, so this recovers the raw bytes.
                // An unsupported encoding throws UnsupportedEncodingException, which the catch
                // logs before the ISO-8859-1 text is returned.
                byte[] dataBytes = data.getBytes("ISO-8859-1");
                return new String(dataBytes, 0, dataBytes.length, encoding);
            }
        } catch (IOException e) {
            Log.e(TAG, "issue converting web stream");
        }
        return data;
    }

    public interface StringTransform {
        String transform(String input);
    }

    /**
     * Each line gets a trailing newline, including the last. A read error returns what was read so
     * far.
     */
    private static String readLines(InputStream resourceInputStream, StringTransform transform) {
        InputStreamReader streamReader = new InputStreamReader(resourceInputStream);
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuilder text = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(transform.transform(line));
                text.append("\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                streamReader.close();
                reader.close();
            } catch (IOException ignore) { }
        }

        return text.toString();
    }

    public static String loadTemplate(Context context, int tempRes, final HashMap<String, String> values) {
        // Keys sit between triple underscores, so "Hi ___name___" with name=Ann gives "Hi Ann".
        // Keys missing from values stay as written.
        final Pattern pattern = Pattern.compile("___(.+?)___");

        StringTransform templateTransform = new StringTransform() {
            @Override
            public String transform(String line) {
                if (line.indexOf("___") != -1) {
                    Matcher m = pattern.matcher(line);
                    while (m.find()) {
                        String key = m.group(1);
                        String value = values.get(key);
                        if (value != null)
                            line = line.replace(m.group(0), value);
                    }
                }
                return line;
            }
        };

        return readLines(context.getResources().openRawResource(tempRes), templateTransform);
    }

    public static String trimChars(final String value, final String trimChars) {
        // trimChars goes straight into a regex character class, so characters special there, such
        // as ] or \, must come escaped. For example, trimChars("//a/b//", "/") gives "a/b".
        return value.replaceFirst("^[" + trimChars + "]+", "").replaceFirst("[" + trimChars + "]+$", "");
    }

    public static String trimEnd(final String value, final String trimChars) {
        return value.replaceFirst("[" + trimChars + "]+$", "");
    }

    public static String getPageTitle(WebView instance) {
        String pageTitle = instance.getTitle();
        // A non-null tag overrides the WebView's title and must be a String.
        if (instance.getTag() != null) {
            pageTitle = (String) instance.getTag();
        }
        return !TextUtils.isEmpty(pageTitle) ? pageTitle : "";
    }

    public static final Comparator<String> VERSION_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String left, String right) {
        // strips out any characters from the beginning of the string that are
        // not numbers
        left = left.replaceFirst("^[^0-9]+", "");
        right = right.replaceFirst("^[^0-9]+", "");

        int[] tuples = new int[4];
        int[] lhs_tuples = parseVersion(left);
        int[] rhs_tuples = parseVersion(right);

        // Both operands are tuples.length, so all four parts are compared.
        int n = Math.min(tuples.length, tuples.length);

        for(int i = 0; i < n; ++i) {
            // A higher left version gives -1, so sorting with this comparator puts newer versions
            // first; "v2.1" vs "2.0" strips the v and returns -1.
            if(lhs_tuples[i] > rhs_tuples[i]) {
                return -1;
            } else if(lhs_tuples[i] < rhs_tuples[i]) {
                return 1;
            }
        }
        return 0;

        }
    };

    /**
     * Splits on dots into at most four numbers, leaving absent parts 0. "2.10.3" gives [2,10,3,0],
     * and "1.2b" stops at b and gives [1,2,0,0].
     */
    static int[] parseVersion(String input) {
        int[] tuples = new int[4];
        int tupleIndex = 0;
        int length = input.length();

        for (int i = 0; i < length; ++i) {
            char chr = input.charAt(i);
            if (chr >= '0' && chr <= '9') {
                tuples[tupleIndex] = tuples[tupleIndex] * 10 + Character.getNumericValue(chr);
            } else if (chr == '.') {
                ++tupleIndex;
                if (tupleIndex >= tuples.length) {
                    break;
                }
            } else {
                // any other character ends the version number
                break;
            }
        }
        return tuples;
    }
}
