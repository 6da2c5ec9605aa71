/*
 * Declares the contract that JsonDataSet implements with JSONArray rows: rows of type Row whose
 * cells are named through a column-to-index map. Most reads come in a cursor form, where next()
 * moves to a row and name-only getters read it, and a positional form taking a row index. Typed
 * getters turn a cell into a number, boolean or date, some with a default.
 */
package com.sydato.gamesdk;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Rows Data set with a current column metadata list.
 */
public interface MemoryDataSet<Row> {

    void clear();

    Row remove(int index);

    void remove();

    MemoryDataSet<Row> reverse();

    void reset();

    Row row(int position);

    Map<String, Integer> getColumns();

    String getId(int rowIndex);
    String getId();

    void insert(int index,Row row);

    void add(Row row);

    String get(int pos, String name);

    void modify(String name,Object v);

    void modify(int pos,String name,Object v);

    boolean hasColumn(String name);

    public void setMetaData(Map<String, Integer> columns);

    /**
     * Must have returned true before the name-only getters and getCurrentRow have a row to read.
     */
    public boolean next();

    public String get(String name);

    public int getCount();

    public Row getCurrentRow();

    public String get(String name, String def);

    public int getInt(String name);

    public int getInt(String name, int def);

    public float getFloat(String name);

    public double getDouble(String name);

    public long getLong(String name);

    public boolean getBoolean(String name);

    Date getDate(int pos, String name);

    String getDateStr(int pos, String name);

    String getDateStr(int pos, String name, String fmt);

    double getDouble(int pos, String name);

    float getFloat(int pos, String name);

    int getInt(int pos, String name);

    int getInt(int pos, String name, int def);

    long getLong(int pos, String name);

    boolean getBoolean(int pos, String name);

    String get(int pos, String name, String def);

    public String getLongDateStr(String name);

    String getLongDateStr(int pos, String name, String fmt);

    String getLongDateStr(String name, String fmt);

    void remove(Row row);

    /**
     * JsonDataSet drains set through set's own next(), so set's cursor position decides which rows
     * are added.
     */
    void add(MemoryDataSet<Row> set);

    public int indexOf(String colName,Object colVal);

    public Map<String, String> toRowMap();

    public void shuffle();

    public void sort(Comparator<Row> c);

}
