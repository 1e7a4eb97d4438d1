/*
 * Holds two final values whose equality and hash both depend on both components, so a pair can
 * serve as a map key or set element.
 */
package com.qihoo.utils;

public class Pair<F, S> {

	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public boolean equals(Object otherObj) {
		if (otherObj == this) {
			return true;
		}

		if (!(otherObj instanceof Pair)) {
			return false;
		}

		Pair other;

		try {
			other = (Pair) otherObj;
		} catch (ClassCastException e) {
			return false;
		}

		return (this.first.equals(other.first) && this.second
				.equals(other.second));
	}

	public int hashCode() {
		int PRIME = 31;
		int result = 17;
		// The hash is 31*(31*17+h1)+h2; e.g. h1=1 and h2=2 give 31*528+2 = 16370, and equal pairs
		// yield equal hashes.
		result = PRIME * result + this.first.hashCode();
		result = PRIME * result + this.second.hashCode();

		return result;
	}

	public static <A, B> Pair<A, B> create(A a, B b) {
		return new Pair(a, b);
	}
}
