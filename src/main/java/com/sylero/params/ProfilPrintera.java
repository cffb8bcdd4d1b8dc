/*
 * Pairs a display name with an IspisParams; toString returns the name, so an adapter that lists
 * these objects shows the name.
 */
package com.sylero.params;

public class ProfilPrintera {

	private String ime;
	private IspisParams ip;

	public ProfilPrintera(String ime, IspisParams ip) {
		this.ime = ime;
		this.ip = ip;
	}

	public String getIme() {
		return ime;
	}

	public void setIme(String ime) {
		this.ime = ime;
	}

	public IspisParams getIp() {
		return ip;
	}

	public void setIp(IspisParams ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		return ime;
	}
}
