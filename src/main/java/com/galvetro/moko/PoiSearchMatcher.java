/*
 * Filters POIs by free search text against their names. An English name matches when one of its
 * words starts with any search word. A simplified or traditional Chinese name matches when it
 * contains any search word. Both rules ignore case and take the search words literally.
 */
package com.galvetro.moko;

import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Translatable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PoiSearchMatcher {
    public static ArrayList<Poi> filterPois(CharSequence constraint, List<Poi> pois) {

        ArrayList<Poi> filteredPois = new ArrayList<>();

        // No text means no filtering: a new list holding every POI is returned.
        if (constraint == null || constraint.length() == 0) {
            filteredPois.addAll(pois);

            return filteredPois;
        }

        Pattern wordPattern = buildWordPattern(constraint.toString());
        Pattern containsPattern = buildPhrasePattern(constraint.toString());

        for (Poi poi : pois) {
            Translatable name = poi.getName();

            String nameEn = name.getEn();
            String nameZhCN = name.getZhCn();
            // A Chinese name equal to the English one is dropped, so that POI is judged by the
            // word rule alone.
            if (nameZhCN != null && nameZhCN.contentEquals(nameEn)) {
                nameZhCN = null;
            }

            String nameZhTW = name.getZhTw();
            if (nameZhTW != null && nameZhTW.contentEquals(nameEn)) {
                nameZhTW = null;
            }

            boolean shouldInclude = wordPattern.matcher(nameEn).find();

            if (nameZhCN != null) {
                shouldInclude = shouldInclude || containsPattern.matcher(nameZhCN).find();
            }

            if (nameZhTW != null) {
                shouldInclude = shouldInclude || containsPattern.matcher(nameZhTW).find();
            }

            if (shouldInclude) {
                filteredPois.add(poi);
            }
        }

        return filteredPois;
    }

    /**
     * For "coffee bar" this builds \b\Qcoffee\E|\b\Qbar\E. That matches "Coffeehouse" and "Bar
     * Rouge" but not "Sidebar", because "bar" there does not start a word.
     */
    private static Pattern buildWordPattern(String searchString) {
        String regex = quoteWords(searchString, "|\\b");

        // Text made only of spaces, such as "  ", gives no words; ".+" then matches any non-empty
        // name.
        if (regex.length() == 0) {
            regex = ".+";
        }
        else {
            regex = "\\b" + regex;
        }

        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Uses the same words without word boundaries, so "bar" would match inside "Sidebar".
     */
    private static Pattern buildPhrasePattern(String searchPhrase) {
        String regex = quoteWords(searchPhrase, "|");

        if (regex.length() == 0) {
            regex = ".+";
        }

        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    // Quotes each whitespace-separated word so the search text is matched literally
    private static String quoteWords(String searchString, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String word : searchString.trim().split("\\s+")) {
            if (word.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(Pattern.quote(word));
        }
        return builder.toString();
    }

}
