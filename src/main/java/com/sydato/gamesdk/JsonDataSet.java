/*
 * Holds a table of rows decoded from one JSON array whose first element lists the column names and
 * whose later elements are the rows, each a JSONArray addressed by column position. Column names
 * are mapped once to indexes in columns, and every getter turns a name into an index and reads the
 * cell with opt. Rows are read through a cursor, where next() loads row and the name-only getters
 * read it, or directly by position or by a passed-in row. Inserting, adding one row, removing by
 * index, clearing and reversing reset the cursor to -1, so iteration restarts with next().
 * Per-position tags sit beside the rows, and reverse and sort refuse to run while any exist.
 */
package com.sydato.gamesdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonDataSet implements MemoryDataSet<JSONArray> {

    protected int maxRs = 10000;

    /** cursor I used to travel this dataset. */
    protected int cursor = -1;

    /**
     * Data rows in order, header excluded; every position argument indexes this list.
     */
    protected ArrayList<JSONArray> items;

    /**
     * Tags per row position, each a key/value map; saveTag drops a map once it is empty, so a
     * non-empty rowTags means tags really exist.
     */
    private HashMap<Integer, HashMap<String, Object>> rowTags;

    /**
     * metadata
     */
    protected Map<String, Integer> columns;

    /**
     * Row loaded by next(); null before the first next() and after remove().
     */
    protected JSONArray row;
    /**
     * Formatter cache shared by the date methods: getDateStr keys it by column name, while
     * getLongDateStr keys it by pattern.
     */
    private HashMap<String, SimpleDateFormat> dsMap;

    /**
     * Element 0 must be the header array; an empty or non-array input makes getJSONArray throw
     * JSONException, rethrown as RuntimeException. For [["name","age"],["Tom",27]], columns
     * becomes name->0, age->1 and items holds one row.
     */
    public JsonDataSet(JSONArray arrayset) {
        try {
            JSONArray arr = arrayset.getJSONArray(0);
            readMetaData(arr);

            int sz = arrayset.length() - 1;
            if (sz < 0) {
                throw new RuntimeException("Invalid json data format.");
            }
            items = new ArrayList<JSONArray>(sz);
            for (int i = 1; i <= sz; i++) {
                items.add(arrayset.getJSONArray(i));
            }
        } catch (JSONException e) {

            throw new RuntimeException("Unwellformed dataSet data array format.");
        }
    }

    private static String EMPTY = "[[]]";

    public JsonDataSet() throws JSONException {
        this(new JSONArray(EMPTY));
    }

    /**
     * metaSource is the whole set as JSON text, header and rows, not only the header.
     */
    public JsonDataSet(String metaSource) throws JSONException {
        this(new JSONArray(metaSource));
    }


    public void trace() {
        System.out.println("----DS------");
        System.out.println("cursor:" + cursor);
        System.out.println("count:" + getCount());
        if (items != null) {
            System.out.println("size:" + items.size());
        }
    }

    /**
     * Returns the live map, so changing it changes how every getter resolves names.
     */
    @Override
    public Map<String, Integer> getColumns() {
        return columns;
    }

    @Override
    public JSONArray getCurrentRow() {
        return row;
    }

    private void ensureRowTags() {
        if (rowTags == null) {
            rowTags = new HashMap<>();
        }
    }

    /**
     * Maps each header entry's text to its position; a repeated name keeps the later position.
     */
    protected void readMetaData(JSONArray md) {

        int len = md.length();
        columns = new HashMap<>(len);
        for (int i = 0; i < len; i++) {
            columns.put(md.optString(i), i);
        }
    }

    /**
     * Only allowed while there are no rows, since existing rows are laid out for the old indexes;
     * the map is stored as given.
     */
    public void setMetaData(Map<String, Integer> columns) {
        if (getCount() > 0) {
            throw new RuntimeException("Make sure this set is empty before set metadata.");
        }
        this.columns = columns;
    }

    public JSONArray getRow(int pos) {
        return items.get(pos);
    }

    /**
     * Each call moves the cursor one step even past the end, and row keeps the last loaded row
     * once this returns false; call reset() before iterating again.
     */
    public boolean next() {
        cursor++;
        boolean re = true;
        if (cursor >= items.size()) {
            re = false;
        } else {
            row = items.get(cursor);
        }
        return re;
    }

    /**
     * Uses optString, so a missing cell reads as empty text; an unknown name fails when its null
     * index is unboxed.
     */
    public String get(String name) {
        return row.optString(columns.get(name));
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Unlike get(name), an unknown column gets a RuntimeException naming it; a missing cell
     * returns empty text and anything else its toString, so 27 becomes "27".
     */
    public String getString(String name) {
        Integer col = columns.get(name);
        if (col == null) {
            throw new RuntimeException("No such column `" + name + "`.");
        }
        Object o = row.opt(col);
        return o == null ? "" : o.toString();
    }

    public JSONArray row() {
        return row;
    }

    /**
     * Falls back to def only when opt returns null, not for values Util.isEmpty would count as
     * empty.
     */
    public Object getObject(int pos, String name, String def) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return o != null ? o : def;
    }

    public String getString(int pos, String name) {
        Integer col = columns.get(name);
        if (col == null) {
            throw new RuntimeException("No such column `" + name + "`.");
        }
        JSONArray row = items.get(pos);
        Object o = row.opt(col);
        return o == null ? "" : o.toString();
    }

    /**
     * Cells Util.isEmpty judges empty give 0; other text must parse as an int, so "3.5" throws
     * NumberFormatException.
     */
    public int getInt(int pos, String name) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Integer.parseInt(o.toString());
    }

    public String get(int pos, String name, String def) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return !Util.isEmpty(o) ? o.toString() : def;
    }

    public int getInt(int pos, String name, int def) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return !Util.isEmpty(o) ? Integer.parseInt(o.toString()) : def;
    }

    public float getFloat(int pos, String name) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Float.parseFloat(o.toString());
    }

    public double getDouble(int pos, String name) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Double.parseDouble(o.toString());
    }

    /**
     * An Integer cell is true when nonzero; other cells are false only for the texts "0", "false"
     * and "FALSE", so "no" or "False" read as true, unlike getBoolean(name).
     */
    public boolean getBoolean(int pos, String name) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? false
                : o instanceof Integer ? ((Integer) o != 0)
                : !("0".equals(o.toString())) && !"false".equals(o.toString()) && !"FALSE".equals(o.toString());
    }

    public long getLong(int pos, String name) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));

        return Util.isEmpty(o) ? 0 : Long.parseLong(o.toString());
    }

    /**
     * The formatter is cached under the column name, so fmt only takes effect on the first call
     * for that column; an empty cell gives empty text.
     */
    public String getDateStr(int pos, String name, String fmt) {
        if (dsMap == null) {
            dsMap = new HashMap<>();
        }
        SimpleDateFormat df = dsMap.get(name);
        if (Util.isEmpty(df)) {
            df = new SimpleDateFormat(fmt);
            dsMap.put(name, df);
        }
        Date d = getDate(pos, name);
        return d == null ? "" : df.format(d);
    }

    public String getDateStr(int pos, String name) {
        return getDateStr(pos, name, "yyyy-MM-dd");
    }

    /**
     * Parses the cell text with Date.parse, which throws IllegalArgumentException on text it
     * cannot read; getDate(name) uses Util.DATE_DB_YMDHMS instead.
     */
    public Date getDate(int pos, String name) {
        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? null : new Date(Date.parse(getString(pos, name)));
    }

    public Object getObject(String name) {
        return row.opt(columns.get(name));
    }

    public Object getObject(String name, Object def) {
        Object o = row.opt(columns.get(name));
        return o != null ? o : def;
    }

    /**
     * Same rules as getInt(pos, name) but on the current row, so next() must have loaded one.
     */
    public int getInt(String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Integer.parseInt(o.toString());
    }

    public String get(String name, String def) {
        Object o = row.opt(columns.get(name));
        return !Util.isEmpty(o) ? o.toString() : def;
    }

    public int getInt(String name, int def) {
        Object o = row.opt(columns.get(name));
        return !Util.isEmpty(o) ? Integer.parseInt(o.toString()) : def;
    }

    public float getFloat(String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Float.parseFloat(o.toString());
    }

    public double getDouble(String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Double.parseDouble(o.toString());
    }

    /**
     * Non-Integer cells go through Boolean.parseBoolean, so only "true" in any case is true; the
     * text "1" reads as false here.
     */
    public boolean getBoolean(String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? false
                : o instanceof Integer ? ((Integer) o != 0) : Boolean.parseBoolean(o.toString());
    }

    public long getLong(String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Long.parseLong(o.toString());
    }

    public String getDateStr(String name, String fmt) {
        if (dsMap == null) {
            dsMap = new HashMap<>();
        }
        SimpleDateFormat df = dsMap.get(name);
        if (Util.isEmpty(df)) {
            df = new SimpleDateFormat(fmt);
            dsMap.put(name, df);
        }
        Date d = getDate(name);
        return d == null ? "" : df.format(d);
    }

    public String getDateStr(String name) {
        return getDateStr(name, "yyyy-MM-dd");
    }

    /**
     * A parse failure is rethrown as RuntimeException with the column name as its message.
     */
    public Date getDate(String name) {
        Object o = row.opt(columns.get(name));
        try {
            return Util.isEmpty(o) ? null : Util.DATE_DB_YMDHMS.parse(getString(name));
        } catch (ParseException e) {
            throw new RuntimeException(name, e);
        }
    }

    /**
     * Reads the cell as epoch milliseconds; 0 or an empty cell gives empty text.
     */
    @Override
    public String getLongDateStr(String name, String fmt) {
        long v = getLong(name);
        if (v == 0) {
            return "";
        } else {
            if (dsMap == null) {
                dsMap = new HashMap<>();
            }
            SimpleDateFormat df = dsMap.get(fmt);
            if (df == null) {
                df = new SimpleDateFormat(fmt);
                dsMap.put(fmt, df);
            }
            return df.format(new Date(v));
        }
    }

    @Override
    public String getLongDateStr(String name) {
        return getLongDateStr(name, "yyyy-MM-dd");
    }

    @Override
    public String getLongDateStr(int pos, String name, String fmt) {
        long v = getLong(pos, name);
        if (v == 0) {
            return "";
        } else {
            if (dsMap == null) {
                dsMap = new HashMap<>();
            }
            SimpleDateFormat df = dsMap.get(fmt);
            if (df == null) {
                df = new SimpleDateFormat(fmt);
                dsMap.put(fmt, df);
            }
            return df.format(new Date(v));
        }
    }

    /**
     * The row-argument getters read any row laid out by this set's columns and leave the cursor
     * alone.
     */
    public String getString(JSONArray row, String name) {
        Integer col = columns.get(name);
        if (col == null) {
            throw new RuntimeException("No such column `" + name + "`.");
        }
        Object o = row.opt(col);
        return o == null ? "" : o.toString();
    }

    public int getInt(JSONArray row, String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Integer.parseInt(o.toString());
    }

    public String get(JSONArray row, String name, String def) {
        Object o = row.opt(columns.get(name));
        return !Util.isEmpty(o) ? o.toString() : def;
    }

    public int getInt(JSONArray row, String name, int def) {
        Object o = row.opt(columns.get(name));
        return !Util.isEmpty(o) ? Integer.parseInt(o.toString()) : def;
    }

    public float getFloat(JSONArray row, String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Float.parseFloat(o.toString());
    }

    public double getDouble(JSONArray row, String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? 0 : Double.parseDouble(o.toString());
    }

    public boolean getBoolean(JSONArray row, String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? false
                : o instanceof Integer ? ((Integer) o != 0) : Boolean.parseBoolean(o.toString());
    }

    public long getLong(JSONArray row, String name) {
        Object o = row.opt(columns.get(name));

        return Util.isEmpty(o) ? 0 : Long.parseLong(o.toString());
    }

    public String getDateStr(JSONArray row, String name, String fmt) {
        if (dsMap == null) {
            dsMap = new HashMap<>();
        }
        SimpleDateFormat df = dsMap.get(name);
        if (df == null) {
            df = new SimpleDateFormat(fmt);
            dsMap.put(name, df);
        }
        Date d = getDate(row, name);
        return d == null ? "" : df.format(d);
    }

    public String getDateStr(JSONArray row, String name) {
        return getDateStr(row, name, "yyyy-MM-dd");
    }

    /**
     * Parses with Date.parse, as the positional form does.
     */
    public Date getDate(JSONArray row, String name) {
        Object o = row.opt(columns.get(name));
        return Util.isEmpty(o) ? null : new Date(Date.parse(getString(row, name)));
    }


    public static JsonDataSet from(JSONArray array) {

        return new JsonDataSet(array);
    }

    /**
     * Copies only rows after ds's current cursor and leaves ds past its end, so reset ds first to
     * copy them all; rows are shared by reference, columns are not compared, and this set's cursor
     * is not reset.
     */
    public void add(JsonDataSet ds) {

        while (ds.next()) {
            items.add(ds.getCurrentRow());
        }
    }

    /**
     * Columns are kept; rows, tags and the cursor position are dropped.
     */
    @Override
    public void clear() {
        reset();
        items.clear();
        if(rowTags!=null) {
            rowTags.clear();
        }
    }

    /**
     * Also drops the tag map stored for that position.
     */
    @Override
    public JSONArray remove(int index) {
        reset();
        if(rowTags!=null&&rowTags.containsKey(index)){
            rowTags.remove(index);
        }
        return items.remove(index);
    }

    /**
     * Steps the cursor back so the following next() lands on the row that moved into the freed
     * slot: removing at cursor 2 sets it to 1, and next() reads the former row 3. Current-row
     * getters fail until then, as row is null.
     */
    @Override
    public void remove() {
        if (cursor >= 0) {
            items.remove(cursor);
            cursor--;
            row = null;
        }
    }

    /**
     * Demo: org.json accepts the single-quoted strings, and this prints Tom,27.
     */
    public static void main(String[] args) throws JSONException {
        JsonDataSet ds = new JsonDataSet("[['name','age'],['Tom',27]]");
        while (ds.next()) {
            System.out.println(ds.getString("name") + "," + ds.getString("age"));
        }
    }

    /**
     * Tags are keyed by position, so reordering would attach them to other rows. Reverses in place
     * and returns this.
     */
    @Override
    public JsonDataSet reverse() {
        if(rowTags!=null&&rowTags.size()>0){
            throw new UnsupportedOperationException();
        }
        reset();
        if(items!=null){
            Collections.reverse(items);
        }
        return this;
    }

    @Override
    public void reset() {
        cursor = -1;
    }

    @Override
    public JSONArray row(int position) {
        return items.get(position);
    }

    protected static String ID_NAME = "id";

    /**
     * Throws when the set has no id column or when JSONArray.getString rejects the cell, for
     * example when it is missing.
     */
    @Override
    public String getId(int rowIndex) {
        JSONArray r = row(rowIndex);
        Integer idx = columns.get(ID_NAME);
        if (idx == null) {
            throw new RuntimeException("id column is not contained in this row.");
        }
        try {
            return r.getString(idx);
        } catch (JSONException e) {
            throw new RuntimeException("id column is not contained in this row.");
        }
    }

    @Override
    public String getId() {
        Integer idx = columns.get(ID_NAME);
        if (idx == null) {
            throw new RuntimeException("id column is not contained in this row.");
        }
        try {
            return row.getString(idx);
        } catch (JSONException e) {
            throw new RuntimeException("id column is not contained in this row.");
        }
    }

    /**
     * Resets the cursor so iteration restarts from the first row.
     */
    @Override
    public void insert(int index, JSONArray row) {

        items.add(index, row);
        reset();
    }

    @Override
    public void add(JSONArray row) {

        items.add(row);
        reset();
    }

    /**
     * Casts the cell to String, so a numeric cell throws ClassCastException; a missing cell gives
     * empty text.
     */
    @Override
    public String get(int pos, String name) {

        JSONArray row = items.get(pos);
        Object o = row.opt(columns.get(name));
        if (o == null) o = "";
        return (String) o;
    }

    /**
     * Writes into the current row in place, so every set sharing that JSONArray sees it; put
     * errors are wrapped in RuntimeException.
     */
    @Override
    public void modify(String name, Object v) {

        try {
            row.put(columns.get(name), v);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void modify(int pos, String name, Object v) {
        JSONArray arr = items.get(pos);
        try {
            arr.put(columns.get(name), v);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public boolean hasColumn(String name) {
        return columns.containsKey(name);
    }

    /**
     * A row not in the set gives -1, and remove(-1) then throws IndexOutOfBoundsException.
     */
    @Override
    public void remove(JSONArray row) {
        int pos = items.indexOf(row);
        remove(pos);

    }

    /**
     * Goes through add(row), which resets this cursor after every row; only set's rows after its
     * current cursor are read.
     */
    @Override
    public void add(MemoryDataSet<JSONArray> set) {
        while (set.next()){
            this.add(set.getCurrentRow());
        }
    }

    /**
     * Compares the text returned by getString(int, String) to colVal, so colVal must be a String
     * to match. Returns the first matching position, or -1.
     */
    @Override
    public int indexOf(String colName, Object colVal) {
        // getString never returns null, so a null colVal never matches; an unknown column throws
        // on the first row, while an empty set returns -1 unchecked.
        for(int i =0,len=items.size();i<len;i++){
            String v = getString(i,colName);
            if(v==colVal||(v!=null&&v.equals(colVal))){
                return i;
            }
        }
        return -1;
    }


    /**
     * A null value deletes the key and drops the position's map once empty, keeping rowTags empty
     * when no tags remain so reverse and sort work again.
     */
    public void saveTag(int pos,String k,Object v){
        ensureRowTags();
        HashMap<String,Object> m = rowTags.get(pos);
        if(m==null){
            m = new HashMap<>(8);
            rowTags.put(pos,m);
        }
        if(v==null){
            m.remove(k);
            if(m.size()==0){
                rowTags.remove(pos);
            }
        }else{
            m.put(k,v);

        }

    }

    public Object getTag(int pos,String k,Object def){
        if(rowTags==null||!rowTags.containsKey(pos)){
            return def;
        }
        Object v = rowTags.get(pos).get(k);
        return v!=null?v:def;
    }

    /**
     * When the set is non-empty a current row must be loaded by next(); an empty set gives
     * Collections.emptyMap(), which cannot be modified. Missing cells map to empty text.
     */
    @Override
    public Map<String, String> toRowMap() {
        Map<String, String> map;
        if (getCount() > 0) {
            map = new HashMap<>();
            Set<String> keys = columns.keySet();
            for (String col : keys) {
                map.put(col, get(col));
            }
        } else {
            map = Collections.emptyMap();
        }

        return map;
    }

    /**
     * Reorders in place; the cursor is not reset, so row still holds the row loaded before.
     */
    @Override
    public void shuffle() {
        Collections.shuffle(items);

    }

    /**
     * Refused while any row tags exist, as in reverse().
     */
    @Override
    public void sort(Comparator<JSONArray> c) {
        if(rowTags!=null&&rowTags.size()>0){
            throw new UnsupportedOperationException();
        }
        Collections.sort(items,c);

    }

}
