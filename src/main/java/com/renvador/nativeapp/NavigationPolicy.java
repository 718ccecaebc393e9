/*
 * Static URL checks used before a link is opened in the app or handed to another app. Every check
 * goes through one parser, which returns null for null, empty, over-long or malformed input and
 * for any control character or backslash. trusted accepts only https links to two fixed hosts, on
 * the default port and without user info. document narrows that to paths ending in a listed file
 * extension. external normalises http, https, mailto and tel links and returns null for everything
 * else. filename turns any text into a file name.
 */
package com.renvador.nativeapp;

import java.net.URI;
import java.util.Locale;

final class NavigationPolicy {
    private NavigationPolicy() {}

    private static URI parse(String value) {
        // Input is capped at 16,384 characters; a null result means rejection to every caller.
        if (value == null || value.isEmpty() || value.length() > 16_384) return null;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (Character.isISOControl(current) || current == '\\') return null;
        }
        // java.net.URI throws URISyntaxException for malformed input; it is turned into null here.
        try { return new URI(value); }
        catch (Exception exception) { return null; }
    }

    static boolean trusted(String url) {
        URI uri = parse(url);
        // getPort is -1 when the URL names no port, so both the bare host and an explicit :443
        // pass; any user@ part fails.
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && ("studyhub.example".equalsIgnoreCase(uri.getHost()) || "www.studyhub.example".equalsIgnoreCase(uri.getHost()))
                && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    static String external(String url) {
        URI uri = parse(url);
        // A relative reference has no scheme and is rejected here.
        if (uri == null || uri.getScheme() == null) return null;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme) || "http".equals(scheme)) {
            if (uri.getHost() == null || uri.getHost().isEmpty()
                    || uri.getRawUserInfo() != null
                    || uri.getPort() < -1 || uri.getPort() > 65_535) return null;
            // toASCIIString percent-encodes any non-ASCII characters, so the returned string is
            // plain ASCII.
            return uri.toASCIIString();
        }
        if ("mailto".equals(scheme) || "tel".equals(scheme)) {
            // The raw part keeps percent escapes intact, so a target such as "123%0d" is still
            // seen in encoded form by the check below.
            String target = uri.getRawSchemeSpecificPart();
            if (target == null || target.isEmpty()) return null;
            // Reject encoded line breaks that could inject extra headers.
            String lowerTarget = target.toLowerCase(Locale.ROOT);
            if (lowerTarget.contains("%0a") || lowerTarget.contains("%0d")) return null;
            return uri.toASCIIString();
        }
        return null;
    }

    static boolean document(String url) {
        if (!trusted(url)) return false;
        // parse cannot return null here because trusted has already passed. getPath excludes the
        // query, so "/notes.pdf?x=1" still matches pdf.
        String path = parse(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT)
                .matches(".*\\.(pdf|doc|docx|ppt|pptx|xls|xlsx|odt|ods|odp|rtf|txt|epub|zip)$");
    }

    /**
     * Example: "a/b:c.pdf" becomes "a_b_c.pdf", "..notes" becomes "notes", and text that is empty
     * after cleanup, or a null value, gets the fixed fallback name.
     */
    static String filename(String value) {
        if (value == null) return "StudyHub-resource";
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length() && result.length() < 120; index++) {
            char current = value.charAt(index);
            // Character.FORMAT covers invisible characters such as zero-width joiners and
            // bidirectional overrides.
            if (Character.isISOControl(current)
                    || Character.getType(current) == Character.FORMAT
                    || "/\\:*?\"<>|".indexOf(current) >= 0) result.append('_');
            else result.append(current);
        }
        // Trimming happens after the 120-character cut; leading dots are removed so the name never
        // starts with a dot.
        String clean = result.toString().trim();
        while (clean.startsWith(".")) clean = clean.substring(1);
        return clean.isEmpty() ? "StudyHub-resource" : clean;
    }
}
