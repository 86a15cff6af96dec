/*
 * Plain Gson model with an id, a name, and start and end values kept as unparsed strings.
 */
package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import ru.sytario.common.data.DataObject;

public class Guide extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("start")
    public String start;
    @SerializedName("end")
    public String end;
}
