/*
 * Exercises JsonDataSet, a cursor over a JSON array whose first row names the columns and whose
 * later rows hold data. ROWS mixes numbers, numeric strings, empty strings and boolean spellings,
 * so the typed getters' conversions and defaults show in the asserts. Other tests cover date
 * parsing, per-row tags, and row edits that keep the cursor and tags in step.
 */
package com.sydato.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonDataSetTest {
    /**
     * The second data row has empty age, born and at cells and vip as 'FALSE'. The third has a
     * slash-separated date.
     */
    private static final String ROWS = "[['id','name','age','vip','born','at'],"
            + "['1','Tom',27,1,'2020-01-02 03:04:05',86400000],"
            + "['2','Ann','','FALSE','','0'],"
            + "['3','Bob',31,'true','2021/05/06 07:08:09','']]";

    @Test
    public void mainPrintsTheRows() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            JsonDataSet.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main must print exactly one line: a name and an age, then a newline.
        assertEquals("Tom,27\n", buf.toString("UTF-8"));
    }

    @Test
    public void cursorWalksRowsWithTypedGetters() throws Exception {
        JsonDataSet ds = new JsonDataSet(ROWS);
        assertEquals(3, ds.getCount());
        // next must run before the name-based getters, which read the current row. getId returns
        // the id column as text.
        assertTrue(ds.next());
        assertEquals("Tom", ds.get("name"));
        assertEquals(27, ds.getInt("age"));
        assertEquals(27.0, ds.getDouble("age"), 0);
        assertTrue(ds.getBoolean("vip"));
        assertEquals("1", ds.getId());
        assertEquals("Tom", ds.toRowMap().get("name"));
        assertTrue(ds.next());
        // An empty cell gives 0 from getInt, but the passed default from getInt(col, def) and
        // get(col, def).
        assertEquals(0, ds.getInt("age"));
        assertEquals(5, ds.getInt("age", 5));
        assertEquals("x", ds.get("age", "x"));
        // vip reads as true for 1 and 'true', and as false for 'FALSE' and a JSON false. The index
        // forms read a row by position without moving the cursor.
        assertFalse(ds.getBoolean("vip"));
        assertFalse(ds.getBoolean(1, "vip"));
        assertTrue(ds.getBoolean(2, "vip"));
        assertFalse(new JsonDataSet("[['b'],[false]]").getBoolean(0, "b"));
        assertEquals(31L, ds.getLong(2, "age"));
        assertTrue(ds.next());
        // Past the last row, next keeps returning false. reset puts the cursor before the first
        // row again.
        assertFalse(ds.next());
        assertFalse(ds.next());
        ds.reset();
        assertTrue(ds.next());
        assertEquals("1", ds.getId());
        // indexOf compares cell text, so the number 31 matches "31". -1 means no row matched.
        assertEquals(1, ds.indexOf("name", "Ann"));
        assertEquals(-1, ds.indexOf("name", "Zed"));
        assertEquals(2, ds.indexOf("age", "31"));
        // An unknown column name throws, and an array without a header row is refused at
        // construction.
        try {
            ds.getString("none");
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            new JsonDataSet("[]");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void datesParseAndFormat() throws Exception {
        JsonDataSet ds = new JsonDataSet(ROWS);
        ds.next();
        // born parses with the DATE_DB_YMDHMS pattern, while getDateStr keeps only the date part,
        // even for the slash-separated cell.
        Date born = ds.getDate("born");
        assertEquals(Util.DATE_DB_YMDHMS.parse("2020-01-02 03:04:05"), born);
        assertEquals("2020-01-02", ds.getDateStr("born"));
        assertEquals("2021-05-06", ds.getDateStr(2, "born"));
        // getLongDateStr reads the cell as epoch milliseconds, so 86400000 is one day after the
        // epoch, formatted in the local zone with the given pattern.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH").format(new Date(86400000L)),
                ds.getLongDateStr("at", "yyyy-MM-dd HH"));
        ds.next();
        // Empty cells give null from getDate and "" from every string form, including the
        // row-object and epoch versions.
        assertNull(ds.getDate("born"));
        assertEquals("", ds.getDateStr("born"));
        assertEquals("", ds.getDateStr(1, "born"));
        assertEquals("", ds.getDateStr(ds.row(1), "born"));
        assertEquals("", ds.getLongDateStr("at"));
        assertEquals("", ds.getLongDateStr(2, "at", "yyyy"));
    }

    @Test
    public void tagsFollowPositionsAndBlockReverse() throws Exception {
        JsonDataSet ds = new JsonDataSet(ROWS);
        // Tags belong to row positions: row 1 now has seen=true, while row 0 falls back to the
        // default.
        ds.saveTag(1, "seen", true);
        assertEquals(true, ds.getTag(1, "seen", false));
        assertEquals("d", ds.getTag(0, "seen", "d"));
        // reverse throws while row 1 carries a tag.
        try {
            ds.reverse();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // Saving null removes the tag, so the default comes back.
        ds.saveTag(1, "seen", null);
        assertEquals(false, ds.getTag(1, "seen", false));
        ds.saveTag(0, "k", 1);
        // Removing row 0 shifts the rest up: position 0 now holds the former row 1, which has no k
        // tag.
        ds.remove(0);
        assertEquals(null, ds.getTag(0, "k", null));
        assertEquals("Ann", ds.getString(0, "name"));
    }

    @Test
    public void rowsAreInsertedRemovedAndReordered() throws Exception {
        JsonDataSet ds = new JsonDataSet(ROWS);
        // insert at 0 and add at the end give five rows, the inserted one first.
        ds.insert(0, new JSONArray("['0','Zoe',9,0,'','']"));
        ds.add(new JSONArray("['4','Al',5,0,'','']"));
        assertEquals("Zoe", ds.get(0, "name"));
        ds.next();
        ds.next();
        // The cursor is on the second row, the former first data row. remove deletes it, and the
        // next call to next reaches the row that followed it.
        ds.remove();
        assertTrue(ds.next());
        assertEquals("Ann", ds.get("name"));
        // The comparator orders rows by column 1, the name.
        ds.sort((a, b) -> a.optString(1).compareTo(b.optString(1)));
        assertEquals("[Al, Ann, Bob, Zoe]", names(ds));
        ds.reverse();
        assertEquals("[Zoe, Bob, Ann, Al]", names(ds));
        ds.shuffle();
        assertEquals(4, ds.getCount());
        JsonDataSet other = new JsonDataSet("[['id'],['x'],['y']]");
        other.next();
        // With other's cursor on its first row, the add grows ds by one row and leaves other's
        // cursor exhausted.
        ds.add((MemoryDataSet<JSONArray>) other);
        assertEquals(5, ds.getCount());
        assertFalse(other.next());
        ds.clear();
        assertEquals(0, ds.getCount());
    }

    /**
     * Rewinds and walks every row, so it leaves ds's cursor past the end.
     */
    private static String names(JsonDataSet ds) {
        StringBuilder sb = new StringBuilder();
        ds.reset();
        while (ds.next()) {
            sb.append(sb.length() == 0 ? "[" : ", ").append(ds.get("name"));
        }
        return sb.append("]").toString();
    }
}
