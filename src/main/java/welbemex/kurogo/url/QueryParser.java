package welbemex.kurogo.url;

import android.net.UrlQuerySanitizer;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query sanitizer that keeps parameters without a value and decodes '+' and '%' escapes.
 *
 */
public final class QueryParser extends UrlQuerySanitizer { 

    private static final Pattern PATTERN = Pattern.compile("[+%]");

    @Override
    public final void parseQuery(String queryString) {

        // Entries from an earlier parse are removed, so one parser can be reused.
        clear();

        // Note that we may get empty tokens -- we must ignore those
        StringTokenizer tokenizer = new StringTokenizer(queryString, "&");

        while (tokenizer.hasMoreElements()) {
            String attr = tokenizer.nextToken();

            if (attr.length() > 0) { // ignore empties
                int firstEquals = attr.indexOf('=');
                String name;
                String value;

                // A token without '=' is stored under its unescaped name with a null value. KgoUrl
                // reads that null as a valueless key.
                if (firstEquals < 0) {
                    name = attr;
                    String key = unescape(name);
                    addSanitizedEntry(key, null);

                } else {
                    name = attr.substring(0, firstEquals);
                    value = attr.substring(firstEquals + 1);
                    // Pairs that have '=' go through the parent class, which applies the sanitizer
                    // set by the caller.
                    parseEntry(name, value);
                }
            }
        }
    }


    @Override
    public final String unescape(String query) {

        Matcher matcher = PATTERN.matcher(query);

        // When there is no '+' or '%', the input string itself is returned without copying.
        if (!matcher.find()) {
            return query;
        }

        int firstEscape = matcher.start();
        int length = query.length();

        // Initialize StringBuilder to the input length
        StringBuilder sb = new StringBuilder(length);

        // Copy leading chars
        sb.append(query.substring(0, firstEscape));

        for (int i = firstEscape; i < length; i++) {

            char c = query.charAt(i);

            switch (c) {

                case '+':
                    sb.append(' ');
                    break;

                case '%':

                    // Starting at a % sequence.  Peek ahead.
                    if (i + 2 < length) {

                        char d1 = query.charAt(i + 1);
                        char d2 = query.charAt(i + 2);

                        if (isHexDigit(d1) && isHexDigit(d2)) {
                            // Each escape gives a single char from one byte. For example, "%41"
                            // gives 'A'. Multi-byte UTF-8 sequences therefore come out as separate
                            // chars.
                            c = (char) ((decodeHexDigit(d1) << 4) + decodeHexDigit(d2));
                            i += 2;
                        }
                    }

                    // else we have a dangling % or an illegal % sequence, so
                    // we'll treat it as a card-carrying normal character and
                    // fall through...

                default:
                    // Non-escape char, or something wrong with the % encoding.
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }

}
