/*
 * Describes a table of comma-separated rows kept in one file, and produces both its JSON data and
 * the script fragments a page template needs to show and edit it. The constructor fixes the file,
 * field names, primary field and sort column. dataSource loads the rows, dataToJson sorts and
 * serialises them, and replaceTags fills a page's $( ) placeholders with generated column lists,
 * form labels and command-building script. Edits come back as semicolon-separated commands handled
 * by update, which appends, deletes or replaces whole row texts in the file. Subclasses can
 * override dataSource to supply rows from elsewhere.
 */
package com.raldevio.http.entities;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.FaraUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RowEntity implements Comparable<RowEntity> {
    public final String title;
    public final String fileName;
    public final String primaryField;
    /**
     * Field names in column order. Field i is column i of a row, but index i+1 in the generated
     * table-row lookups, because each JSON object starts with DT_RowId.
     */
    public final String[] fields;
    public final String pageName;
    /**
     * Used by dataToJson and compareTo. A value outside the field range turns sorting off in
     * dataToJson and makes compareTo use column 0.
     */
    public final Integer sortCol;

    public RowEntity(String fileName, String pageName, String title, String primaryField, List<String> fields, Integer sortCol) {
        // A null file name is stored as "", which is why update tests for the empty string.
        this.fileName = fileName==null?"":fileName;
        this.title = title;
        this.pageName = pageName;
        this.fields = fields.toArray(new String[0]);
        this.primaryField = primaryField;
        this.sortCol=sortCol;
    }

    @Override
    public String toString() {
        return FaraUtil.listToString(Arrays.asList(fields));
    }

    /**
     * The command splits on semicolons into the file name written by the generated script, the
     * action, the old row and, for CreateAlike and Update, the new row. The source parameter is
     * not read.
     */
    public void update(String source, String command) {
        String[] action = command.split(";");
        update(action);
    }


    /**
     * Index 0 is ignored. For example, "f;Update;a, b;a, c;" splits into f, Update, "a, b" and "a,
     * c", so row "a, b" is deleted and "a, c" is appended; String.split drops the trailing empty
     * part.
     */
    public void update(String[] data) {
        if(fileName==null || fileName.equals(""))
            return;

        String command = data[1].trim();
        String content =  data[2].trim();

        if(command.equals("Add")) {
            FaraFiles.appendToFile(fileName, content);
        }
        else if (command.equals("CreateAlike")) {
            System.out.println("CreateAlike");
            String newData = data[3].trim();
            FaraFiles.appendToFile(fileName, newData);

        }
        else if (command.equals("Delete")) {
            FaraFiles.deleteRowFromFile(fileName, content);
        }

        else if(command.equals("Update")) {
            String newData = data[3].trim();
            FaraFiles.deleteRowFromFile(fileName, content);
            FaraFiles.appendToFile(fileName,newData);
        }
        else  {
            System.out.println("Unsupported command: "+command);
        }
    }

    public void append(String values) {
        if(fileName==null)
            return;
        FaraFiles.appendToFile(fileName,values);
    }


    public List<String> dataSource() {
        List<String> rows = FaraFiles.loadRows(fileName);
        return rows;
    }

    /**
     * Row ids are positions after sorting, starting at 0, and an empty row still uses up an id.
     */
    public String dataToJson() {
        List<String> rows = dataSource();

        if(sortCol>=0 && sortCol<fields.length) {
            Collections.sort(rows, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    // Raw, untrimmed column text is compared as strings. A row with too few
                    // columns compares as "".
                    String cols1[] = s1.split(",");
                    String cols2[] = s2.split(",");
                    return (cols1.length>sortCol?cols1[sortCol]:"").compareTo(cols2.length>sortCol?cols2[sortCol]:"");
                }
            });
        }



        StringBuilder sb = new StringBuilder("[");
        for (int i=0;i<rows.size();i++) {
            String row = rows.get(i);
            // An empty line gives no object and no comma
            if(sb.length()>1 && row.length()>0)
                sb.append(",");
            sb.append(rowToJson(i,row));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Values pair with fields by position: missing trailing columns become "" and extra columns
     * are dropped. For example, fields A and B with id 2 and row "x, y" give
     * {"DT_RowId":2,"A":"x","B":"y"}.
     */
    public String rowToJson(int id, String row) {
        if (row==null || row.length()<1)
            return "";
        String[] vals = row.split(",");
        StringBuilder sb = new StringBuilder("{\"DT_RowId\":"+id);
        for (int i =0;i<fields.length;i++) {
            String fld = fields[i];
            String val = vals.length>i?vals[i].trim():"";
            // A backslash or quote in a value is escaped, so the JSON stays valid
            val = val.replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append(",\""+fld+"\":\""+val+"\"");
        }
        sb.append("}");
        return sb.toString();
    }

    public String title() {
        return title;
    }

    /**
     * Fewer than two options gives "", so a field becomes a select only when it has at least two
     * choices. Each option serves as both its label and its value.
     */
    public String filter(String... options) {
        if(options==null || options.length<2)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append(", type: 'select', options:[\n");
        for (int i=0;i<options.length;i++) {
            String ops = options[i];
            sb.append("{label: '"+ops+"', value: '"+ops+"'}");
            if(i<options.length-1)
                sb.append(",");
        }
        sb.append("]\n");
        return sb.toString();
    }

    /**
     * Only the field named "Tegund kapals" has choices. Every other field gets an empty array and
     * therefore no select.
     */
    String[] getSelection(String name) {
        List<String> res = new ArrayList<>();
        if(name.equals("Tegund kapals")) {
            res.add("Type 1");
            res.add("Type 2");
        }

        return res.toArray(new String[0]);
    }


    /**
     * With del set, only the primary field is listed, read-only, for the delete form; otherwise
     * every field gets a label. Each entry ends with a comma and a newline.
     */
    public String editFormLabels(boolean del) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<fields.length;i++) {
            String field = fields[i];
            if(!del || field.equals(primaryField)) {
                sb.append("{label: '" + field + ":', name: '" + field + "'");
                if(del)
                    sb.append(", type:'readonly'");
                sb.append(filter(getSelection(field)));
                sb.append("},");
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Builds script that puts the file name and action before the selected row's values, joined by
     * ", " and ended by ";", giving for example f;TurnOn;v1, v2;.
     */
    public String faraLightCols(String action) {
        StringBuilder sb = new StringBuilder();
        sb.append("var command='" + fileName + ";" + action + ";'+");
        for (int i= 0;i< fields.length;i++) {
            sb.append("Object.values(table.row('.selected').data())[" + (i + 1) + "]");

            if(i<fields.length-1)
                sb.append("+', '+");
        }
        sb.append("+';'");
        return sb.toString();

    }

    /**
     * Add sends the form values, Delete the selected row's old values, and Update and CreateAlike
     * the old values followed by the new ones, always after the file name and action. For example,
     * fields "A B" and C with Update end in old_A_B+', '+old_C+';'+A_B+', '+C+';'.
     */
    public String editCols(String action) {

        StringBuilder sb = new StringBuilder();
        for (int i=0;i<fields.length;i++) {

            String fld = fields[i];
            // Spaces become underscores so that a field name can serve as a script variable name.
            String var = fields[i].replace(" ", "_");
            if(action.equals("Add")) {
                sb.append("var " + var + "=editForm.get('" + fld + "');\n");
            }
            else if(action.equals("Delete")) {
                sb.append("var old_" + var + " = Object.values(table.row('.selected').data())[" + (i + 1) + "];\n");
            }
            else if(action.equals("Update") || action.equals("CreateAlike")) {
                sb.append("var " + var + "=editForm.get('" + fld + "');\n");
                sb.append("var old_" + var + " = Object.values(table.row('.selected').data())[" + (i + 1) + "];\n");
            }
        }
        sb.append("var command='" + fileName + ";" + action + ";'+");
        if(action.equals("Update") || action.equals("Delete") || action.equals("CreateAlike")) {

            for (int i = 0; i < fields.length; i++) {
                String var = fields[i].replace(" ", "_");
                String oldvar = "old_" + var;
                sb.append(oldvar);
                if (i < fields.length - 1)
                    sb.append("+', '+");
            }
            if(action.equals("Add"))
                sb.append("+';'");
            else if(action.equals("Update") || action.equals("CreateAlike"))
                sb.append("+';'+");
        }



        if(!action.equals("Delete")) {
            for (int i = 0; i < fields.length; i++) {
                String var = fields[i].replace(" ", "_");
                sb.append(var);
                if (i < fields.length - 1)
                    sb.append("+', '+");
            }
            sb.append("+';'");
        }

        if(action.equals("Delete"))
            sb.append("+';'");
        return sb.toString();
    }


    /**
     * Copies the selected row's values into the edit form, or only the primary field into the
     * delete form. Each value is read at index i+1, past DT_RowId.
     */
    public String setFormData(boolean del) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<fields.length;i++) {
            String fld = fields[i];
            if(!del) {
                sb.append("editForm.set(('"+fld+"'), Object.values(table.row('.selected').data())["+(i+1)+"]);\n");
            } else {
                if(fields[i].equals(primaryField)) {
                    sb.append("deleteForm.set(('" + fld + "'), Object.values(table.row('.selected').data())[" + (i + 1) + "]);\n");
                }
            }
        }
        return sb.toString();
    }


    /**
     * One column definition per field, with the field name as both data key and title, so the keys
     * match the JSON from rowToJson.
     */
    public String tableCols() {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<fields.length;i++) {
            String fld = fields[i];
            sb.append("{'data' : '"+fld+"', 'title':'"+fld+"'}");
            if(i<fields.length-1)
                sb.append(",");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Each placeholder is replaced wherever it occurs, and one missing from the page is simply
     * skipped. The four light commands differ only in the action passed to faraLightCols.
     */
    public String replaceTags(String page) {
        page = page.replace("$(TableTitle)",title());
        page = page.replace("$(AddCols)",editCols("Add"));
        page = page.replace("$(UpdateCols)",editCols("Update"));
        page = page.replace("$(DeleteCols)",editCols("Delete"));
        page = page.replace("$(CreateAlikeCols)",editCols("CreateAlike"));
        
        page = page.replace("$(EditFormLabels)",editFormLabels(false));
        page = page.replace("$(DeleteFormLabels)",editFormLabels(true));
        
        page = page.replace("$(SetFormData)",setFormData(false));
        page = page.replace("$(SetDelFormData)",setFormData(true));
        
        page = page.replace("$(columns)",tableCols());
        page = page.replace("$(pageName)",pageName);

        page = page.replace("$(turnOn)",faraLightCols("TurnOn"));
        page = page.replace("$(turnOff)",faraLightCols("TurnOff"));
        page = page.replace("$(brighter)",faraLightCols("Brighter"));
        page = page.replace("$(dimmer)",faraLightCols("Dimmer"));
        return page;
    }

    /**
     * Compares the two entities' field names at this entity's sort column, not any row data, so
     * the other entity must have at least that many fields.
     */
    @Override
    public int compareTo(RowEntity o) {
        int col = (sortCol>=0 && sortCol<fields.length)?sortCol:0;
        return fields[col].compareTo(o.fields[col]);
    }
}
