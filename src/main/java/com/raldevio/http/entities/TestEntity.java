/*
 * Reads three-column records from a fixed CSV file, skips comment lines, and numbers the remaining
 * lines in file order as DT_RowId. buildFromFile parses and sorts the records by that id, and
 * toJson serialises the list with the shared Gson instance. fromJson and fromJsonArray convert
 * JSON back into records.
 */
package com.raldevio.http.entities;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.FaraJson;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestEntity implements Comparable<TestEntity> {
    public final static String FILENAME = "./charger/registry/RegTest.csv";

    /**
     * Counts from 0 over non-comment lines. compareTo orders by this value, so it must not be null
     * when a list is sorted.
     */
    public final Integer DT_RowId;
    public final String name;
    public final String home;
    public final String occupation;

    public TestEntity() {
        this(null,null,null,null);
    }

    public TestEntity(Integer id, String name, String home, String occupation) {
        this.DT_RowId=id;
        this.name=name;
        this.home=home;
        this.occupation=occupation;
    }

    public static List<String> columns() {
        ArrayList<String> al = new ArrayList<>();
        al.add("Name");
        al.add("Home");
        al.add("Occupation");
        return al;
    }

    @Override
    public int compareTo(TestEntity o) {
        int res = DT_RowId.compareTo(o.DT_RowId);
        return res;
    }

    @Override
    public String toString() {
        return name+", "+home+", "+occupation;
    }


    /**
     * Missing columns become "" and columns past the third are ignored; for example, "a, b" gives
     * name a, home b and occupation "".
     */
    public static TestEntity buildFromLine(int id, String line) {

        String[] cols = line.split(",");
        String name ="";
        String home ="";
        String occupation="";
        if(cols.length>0)
            name = cols[0].trim();
        if(cols.length>1)
            home = cols[1].trim();
        if(cols.length>2)
            occupation = cols[2].trim();


        return new TestEntity(id,name,home,occupation);
    }


    public static String toJson() {
        List<TestEntity> ch = buildFromFile();
        String chargers = FaraJson.gson.toJson(ch);
        return chargers;
    }


    public static TestEntity fromJson(String json) {
        return FaraJson.gson.fromJson(json, TestEntity.class);
    }

    /**
     * Null input, or text Gson reads as null, becomes an empty JsonArray, so the result is an
     * empty list rather than null.
     */
    public static List<TestEntity> fromJsonArray(String json) {

        Gson gson = FaraJson.gson;
        JsonArray jsonArray = json == null ? null : gson.fromJson(json, JsonArray.class);
        if (jsonArray == null)
            jsonArray = new JsonArray();


        Type listType = new TypeToken<List<TestEntity>>() {}.getType();
        List<TestEntity> chargers = gson.fromJson(jsonArray, listType);
        return chargers;
    }
    public static List<TestEntity> buildFromFile()
    {
        ArrayList<TestEntity> al = new ArrayList<>();
        List<String> lines = FaraFiles.loadRows(FILENAME);

        int id = 0;
        for (String l : lines) {
            // Lines starting with # or // are skipped before an id is taken, so ids count only
            // data lines.
            if(l.startsWith("#") || l.startsWith("//"))
                continue;

            al.add(buildFromLine(id++,l));
        }

        // Ids are assigned in file order, so sorting by id keeps file order.
        Collections.sort(al);
        return  al;
    }
}
