/*
 * Wraps a BigDecimal amount. Each arithmetic call returns a new Money computed with 34-digit
 * precision and HALF_UP rounding.
 */
package com.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Money {
	private BigDecimal value = null;
	private MathContext ctx = new MathContext(MathContext.DECIMAL128.getPrecision(), RoundingMode.HALF_UP);
	
	public Money(double d) {
		// Keeps the exact binary value of the double, so new Money(0.1) does not hold exactly 0.1;
		// the String constructor avoids this.
		this.value = new BigDecimal(d);
	}
	
	public Money(float f) {
		this.value = new BigDecimal(f);
	}
	
	public Money(String s) {
		this.value = new BigDecimal(s);
	}
	
	public Money(BigDecimal d) {
		this.value = new BigDecimal(d.toString());
	}
	
	public Money add(Money amount) {
		return new Money(this.value.add(amount.getValue(), this.ctx));
	}
	
	public Money subtract(Money amount) {
		return new Money(this.value.subtract(amount.getValue(), this.ctx));
	}
	
	public Money divide(Money amount) {
		// Throws ArithmeticException when the divisor is zero.
		return new Money(this.value.divide(amount.getValue(), this.ctx));
	}
	
	public Money multiply(Money amount) {
		return new Money(this.value.multiply(amount.getValue(), this.ctx));
	}
	
	public BigDecimal getValue() {
		return this.value;
	}
}
