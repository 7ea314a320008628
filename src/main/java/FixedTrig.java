// Fixed-point arithmetic on ints with 12 fractional bits.
public class FixedTrig {


    /**
     * 12868 / 4096 is about 3.1416, pi in this 12-bit format.
     */
    public static int pi = 12868;
    private static int piRaw = 12868;

    private static int shift = 12;
    private static int one = 4096;
    private static int fracMask = one - 1;
    /**
     * Zero, so the shifts applied to the sin coefficients leave them unchanged.
     */
    private static int extraShift = 0;
    private static int[] sinCoefficients = {one, 11134, 30266, 82270, 223636};

    public FixedTrig() {
    }

    public static final int getShift() {
        return shift;
    }

    /**
     * Rounds half away from zero: round adds 0.5 with the value's sign, then division by one
     * truncates.
     */
    public static final int toInt(int value) {
        return round(value, 0) / one;
    }

    public static final int fromInt(int value) {
        return value << shift;
    }

    public static final int max(int a, int b) {
        return a >= b ? a : b;
    }

    // Adds 5 / 10^(digits+1) away from zero.
    public static final int round(int value, int digits) {
        int pow10 = 10;
        for (int i = 0; i < digits; i++) {
            pow10 *= 10;
        }
        // The divisor fromInt(10) has no fraction bits, so divide returns fromInt(5) / 10 = 2048,
        // one half, for digits 0.
        int half = divide(fromInt(5), fromInt(pow10));
        if (value < 0) {
            half = -half;
        }
        return value + half;
    }

    public static final int multiply(int a, int b) {
        int mask = fracMask;
        int bits = shift;
        boolean negative;
        // Example: multiply(fromInt(3), 2048) is 3 * 2048 = 6144, which is 1.5.
        if ((a & mask) == 0) {
            return (a >> bits) * b;
        } else if ((b & mask) == 0) {
            return a * (b >> bits);
        } else {

            if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
                negative = true;
            } else {
                negative = false;
            }

            if (a < 0) {
                a = -a;
            }

            if (b < 0) {
                b = -b;
            }

            // reduce precision until the partial products cannot overflow
            // 1 << (31 - bits) keeps each partial product within 31 bits. Each step drops one
            // fraction bit from both operands, and the final shift restores 12-bit scaling.
            while (max(a, b) >= 1 << (31 - bits)) {

                a >>= 1;
                b >>= 1;
                mask >>= 1;

                bits--;
            }

            // The integer parts' product plus three cross terms, each rescaled by bits, gives a*b
            // with bits fraction bits.
            int product = (((a >> bits) * (b >> bits)) << bits) + ((((a & mask) * (b & mask)) >> bits) + (((a & (~mask)) * (b & mask)) >> bits)) + (((a & mask) * (b & (~mask))) >> bits);
            int result = product << (shift - bits);

            // Both magnitudes were made positive, so a negative result means the product passed
            // the int range.
            if (result < 0) {
                throw new ArithmeticException("Overflow");
            }

            if (negative) {
                result = -result;
            }

            return result;
        }
    }

    public static final int divide(int dividend, int divisor) {
        boolean negative;
        int bits = shift;
        if (divisor == one) {
            return dividend;
        } else if ((divisor & fracMask) == 0) {
            return dividend / (divisor >> bits);
        } else {
            if ((dividend < 0 && divisor > 0) || (dividend > 0 && divisor < 0)) {
                negative = true;
            } else {
                negative = false;
            }
            if (dividend < 0) {
                dividend = -dividend;
            }
            if (divisor < 0) {
                divisor = -divisor;
            }
            // Halves both operands until dividend << bits fits in an int.
            while (max(dividend, divisor) >= 1 << (31 - bits)) {
                dividend >>= 1;
                divisor >>= 1;
                bits--;
            }
            dividend = ((dividend << bits) / divisor) << (shift - bits);
            if (negative) {
                return -dividend;
            }
            return dividend;
        }
    }

    // Angle in fixed-point radians; folds into [-90, 90] degrees and evaluates a polynomial.
    public static final int sin(int angle) {
        // Converts radians to degrees: divide(fromInt(180), pi) comes out as 234682, about 57.29
        // in this format.
        angle = multiply(angle, divide(fromInt(180), pi));
        // Java's % keeps the dividend's sign, so a negative remainder is moved up by 360: -30
        // degrees becomes 330.
        int remainder = angle % fromInt(360);
        if (remainder < 0) {
            angle = fromInt(360) + remainder;
        } else {
            angle = remainder;
        }


        // Uses the symmetry of sine: 120 becomes 60, and 330 becomes -30.
        if (angle >= fromInt(90) && angle < fromInt(270)) {
            angle = fromInt(180) - angle;

        } else if (angle >= fromInt(270) && angle < fromInt(360)) {
            angle = -(fromInt(360) - angle);

        }


        // Plain int division keeps the 12-bit scale and maps the folded degrees onto -1 to 1;
        // fromInt(90) becomes 4096.
        angle = angle / 90;


        int square = multiply(angle, angle);

        // Horner form of an odd polynomial in that value, with its square computed once above.
        return multiply(multiply(multiply(multiply(-18 >> extraShift, square) + (326 >> extraShift), square) - (2646 >> extraShift), square) + (6434 >> extraShift), angle);
    }

    /**
     * Uses sin(pi/2 - angle); pi / 2 is 6434.
     */
    public static final int cos(int angle) {
        return sin((pi / 2) - angle);
    }
}
