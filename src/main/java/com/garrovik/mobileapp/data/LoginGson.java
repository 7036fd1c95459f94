/*
 * Gson holder for a login response: token, profile fields, balance, flags and license plates.
 */
package com.garrovik.mobileapp.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LoginGson {
	@SerializedName("token")
    public String token;
	
	@SerializedName("email")
    public String email;
	
	@SerializedName("firstname")
    public String firstname;

	@SerializedName("lastname")
    public String lastname;

	@SerializedName("organization")
    public String organization;

	@SerializedName("phone_number")
    public String phoneNumber;
	
	@SerializedName("balance")
    public int balance;

	/**
	 * This Boolean stays null when the key is absent, while billingZipCodeIsRequired defaults to
	 * false.
	 */
	@SerializedName("wallets_disabled")
	public Boolean wallets_disabled;

  @SerializedName("billing_zip_code_is_required")
  public boolean billingZipCodeIsRequired;

  /**
   * Has no SerializedName, so Gson matches the JSON key by the field name licensePlates.
   */
  public ArrayList<LicensePlateGson> licensePlates;
}
