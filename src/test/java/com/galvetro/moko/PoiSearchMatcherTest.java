/*
 * Checks PoiSearchMatcher.filterPois on four POIs and reads each result back as codes, which equal
 * the English names, in the order filterPois returns them.
 */
package com.galvetro.moko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.galvetro.sdk.data.db.realm.Poi;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The search rule of every POI list: English names match at the start of a word, Chinese names
 * anywhere, blank input matches all.
 */
public class PoiSearchMatcherTest {
    private static Poi poi(String en, String zhTw, String zhCn) {
        // The JSON sets code to the English name as well, so match() results read as English
        // names.
        return new Gson().fromJson("{\"code\":\"" + en + "\",\"name\":{\"en\":\"" + en + "\",\"zh_tw\":\"" + zhTw
                + "\",\"zh_cn\":\"" + zhCn + "\"}}", Poi.class);
    }

    private static final Poi TEAHOUSE = poi("Teahouse", "茶館", "茶馆");
    private static final Poi GREEN_TEA = poi("Green Tea Bar", "綠茶吧", "绿茶吧");
    // A Chinese name equal to the English one does not loosen the English rule.
    private static final Poi BUBBLETEA = poi("Bubbletea", "Bubbletea", "Bubbletea");
    private static final Poi SUSHI = poi("Sakura Sushi", "櫻花壽司", "樱花寿司");
    private static final List<Poi> ALL = Arrays.asList(TEAHOUSE, GREEN_TEA, BUBBLETEA, SUSHI);

    private static List<String> match(CharSequence constraint) {
        List<String> codes = new ArrayList<>();
        for (Poi poi : PoiSearchMatcher.filterPois(constraint, ALL)) {
            codes.add(poi.getCode());
        }
        return codes;
    }

    @Test
    public void englishWordsMatchAtWordStartsInAnyCase() {
        assertEquals(Arrays.asList("Teahouse", "Green Tea Bar"), match("TEA"));
        // Words are OR-ed: Green Tea Bar has no "sushi" and Sakura Sushi has no "green", yet both
        // are kept, and the double space adds no empty word that would match everything.
        assertEquals(Arrays.asList("Green Tea Bar", "Sakura Sushi"), match("green  sushi"));
        // "ushi" sits inside "Sushi" but starts no word.
        assertEquals(Arrays.asList(), match("ushi"));
        assertEquals(Arrays.asList(), match("tea."));
    }

    @Test
    public void chineseNamesMatchAnywhere() {
        assertEquals(Arrays.asList("Teahouse", "Green Tea Bar"), match("茶"));
        // 寿司 occurs only in the simplified name of SUSHI, so zh_cn names are searched too.
        assertEquals(Arrays.asList("Sakura Sushi"), match("寿司"));
    }

    @Test
    public void blankInputMatchesAll() {
        List<Poi> all = PoiSearchMatcher.filterPois("", ALL);
        assertEquals(ALL, all);
        // Blank input gives a new list that equals ALL but is not the same object.
        assertNotSame(ALL, all);
        assertEquals(ALL, PoiSearchMatcher.filterPois(null, ALL));
        assertEquals(ALL, PoiSearchMatcher.filterPois("   ", ALL));
    }
}
