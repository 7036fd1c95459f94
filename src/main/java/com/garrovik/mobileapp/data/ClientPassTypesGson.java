/*
 * Gson holder for a named client id and its pass types, parsed from the JSON key types.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClientPassTypesGson {
	@SerializedName("id")
    public long id;

	@SerializedName("name")
    public String name;

	@SerializedName("types")
    public ArrayList<PassTypeGson> pass_types;
}
