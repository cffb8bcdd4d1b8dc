package com.talvitro.activation;

import com.util.Base64;

public class ActivationUtil {

	/**
	 * Metoda koja kodira aktivacijske podatke u aktivacijski kod (Base64).
	 * @param activationData Kodni podatci aktivacije.
	 * @return Aktivacijski kod u stringu.
	 */
	public static String encryptActivationCode(ActivationData activationData) {
		byte[] bytes = activationData.getBytes();
		
		return Base64.encode(bytes);
	}
	
	/**
	 * Metoda koja uzima aktivacijski kod u obliku OIB-Poslovni prostor-Naplatni uređaj i dobavlja aktivacijske podatke iz njega.
	 * @param j_activation_code aktivacijski kod
	 * @return Aktivacijski podatci klase ActivationData
	 * @throws Exception Baci iznimku pune deskripcije greske pri aktivaciji.
	 */
	public static ActivationData decryptActivationData(String j_activation_code) throws Exception{
		ActivationData data = ActivationData.decode(j_activation_code);
			
		return data;
	}
}
