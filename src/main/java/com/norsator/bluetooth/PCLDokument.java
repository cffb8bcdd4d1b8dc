/*
 * Accumulates PCL printer text in a string buffer and prepends the current symbol-set command only
 * when getDokument is called, so a setSymbolset call takes effect whenever it runs before that.
 * getText returns the body without the symbol set.
 */
package com.norsator.bluetooth;

public  class PCLDokument
{
	private String buffer;
	private String symbolset;
	
	public PCLDokument()
	{
		buffer = "";		
		symbolset = PCLKonstante.CMD_SYMBOLSET_DOS852;
	}
	
	public void dodajLiniju(String s)
	{
		buffer += s+"\r\n";
	}
	
	public void dodajRaw(String s)
	{
		buffer += s;
	}

	/**
	 * The weight is clamped to the range -7 to 7, so an argument of 10 appends ESC(s7B.
	 */
	public void setWeight(int weight)
	{
		if(weight < -7)
			weight = -7;
		else if(weight > 7)
			weight = 7;
		buffer += PCLKonstante.ESCAPE+"(s" + Integer.toString(weight) + "B";
	}
	
	public void setFormFeed()
	{
		buffer += "\f";
	}
	
	public String getDokument()
	{
		return symbolset+buffer;	
	}
	
	public String getSymbolset()
	{
		return symbolset;
	}

	public void setSymbolset(String symbolset)
	{
		this.symbolset = symbolset;
	}

	public String getText()
	{
		return buffer;
	}
}
