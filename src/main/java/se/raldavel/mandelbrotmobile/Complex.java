/*
 * Mutable pair of doubles holding the real and imaginary parts of a complex number.
 */
package se.raldavel.mandelbrotmobile;

class Complex {
	public Complex(double r, double i) {
		real = r;
		imag = i;
	}

	public Complex() {
	}

	public double real, imag;
};
