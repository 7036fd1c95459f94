/*
 * Gson holder for one saved license plate whose setters and getters upper-case the plate and
 * state.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

public class LicensePlateGson {

  @SerializedName("is_default")
  private boolean isDefault;

  @SerializedName("plate")
	private String plate;

  @SerializedName("nickname")
  private String nickname;

  @SerializedName("state")
  private String state;

  public void setState(String value){
    state = value != null ? value.toUpperCase() : value;
  }
  public String getState(){
    // Turns null or "null" into an empty string, upper-cases it and writes the result back to the
    // field before returning it.
    if(state == null || state.compareToIgnoreCase("null") == 0)
      state = "";
    return (state = state.toUpperCase());
  }

  public String getPlate(){
    if(plate != null){
      plate = plate.toUpperCase();
    }
    return plate;
  }

  public void setPlate(String plate) {
    this.plate = plate != null ? plate.toUpperCase() : plate;
  }

  public Boolean isDefault() {
    // Autoboxes the primitive field, so it never returns null.
    return isDefault;
  }

  public String formatted() {
    // Reads the raw fields, not the normalising getters. Example: nickname Work, state CA, plate
    // ABC123 gives "Work (CA ABC123)".
    String result = state + " " + plate;
    if (nickname == null || nickname.isEmpty()) return result;
    return nickname + " (" + result + ")";
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setIsDefault(boolean aDefault) {
    isDefault = aDefault;
  }
}
