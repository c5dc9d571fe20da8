/*
 * Wraps a people count as a double, rounded half-up to six decimal places each time a value is
 * built or set. Arithmetic returns new People objects and leaves both operands unchanged.
 * toParsedString formats the count through Common.parsePeople.
 */
package com.torromex.rupee.model;

import com.torromex.rupee.Common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class People {
	private static final String CDR_VALUE = "people_value";
	private double value;

	public People() {
		value = 0.0;
	}

	/**
	 * A null source gives 0.
	 */
	public People(People people) {
		this();

		if (people == null) {
			return;
		}

		value = round(people.value);
	}

	public People(double value) {
		this.value = round(value);
	}

	public double getValue() {
		return value;
	}

	public void setValue(People people) {
		value = round(people.value);
	}

	public void setValue(double value) {
		this.value = round(value);
	}

	/**
	 * Every result goes through the rounding constructor, so each product or sum is rounded again.
	 */
	public People multiply(People people) {
		return new People(value * people.value);
	}

	public People multiply(int value) {
		return new People(this.value * value);
	}

	public People multiply(long value) {
		return new People(this.value * value);
	}

	public People multiply(double value) {
		return new People(this.value * value);
	}

	public People sum(People people) {
		return new People(value + people.value);
	}

	public People sum(int value) {
		return new People(this.value + value);
	}

	public People sum(double value) {
		return new People(this.value + value);
	}

	/**
	 * Puts the multiplier in brackets before the value when parsePeople reports a positive one;
	 * the value is printed with no decimals in the default locale.
	 */
	public String toParsedString() {

		com.torromex.rupee.Common.PeopleStructure peopleStructure = com.torromex.rupee.Common.parsePeople(this, false);

		if (peopleStructure.getMultiplier() > 0) {
			return String.format(Locale.getDefault(), "[%d] %.0f", peopleStructure.getMultiplier(), peopleStructure.getValue());
		} else {
			return String.format(Locale.getDefault(), "%.0f", peopleStructure.getValue());
		}
	}

	/**
	 * NaN becomes 0. Going through Double.toString rounds the decimal form that is shown, not the
	 * exact binary expansion: 0.1234565 becomes 0.123457.
	 */
	private double round(double value) {
		if (Double.isNaN(value)) {
			return 0;
		}
		BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
		bigDecimal = bigDecimal.setScale(6, RoundingMode.HALF_UP);
		return bigDecimal.doubleValue();
	}
}
