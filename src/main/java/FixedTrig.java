// Fixed-point arithmetic on ints with 12 fractional bits.
public class FixedTrig {


    /**
     * 12868 / 4096 = 3.1416, which is pi at this scaling.
     */
    public static int pi = 12868;
    private static int piRaw = 12868;

    private static int shift = 12;
    private static int one = 4096;
    private static int fracMask = one - 1;
    private static int extraShift = 0;
    private static int[] sinCoefficients = {one, 11134, 30266, 82270, 223636};

    public FixedTrig() {
    }

    public static final int getShift() {
        return shift;
    }

    public static final int toInt(int i) {
        return round(i, 0) / one;
    }

    public static final int fromInt(int i) {
        return i << shift;
    }

    public static final int max(int i, int i2) {
        return i >= i2 ? i : i2;
    }

    // Adds 5 / 10^(i2+1) away from zero.
    public static final int round(int i, int i2) {
        int pow10 = 10;
        for (int i3 = 0; i3 < i2; i3++) {
            pow10 *= 10;
        }
        int divide = divide(fromInt(5), fromInt(pow10));
        if (i < 0) {
            divide = -divide;
        }
        return i + divide;
    }

    public static final int multiply(int i, int i2) {
        int i5 = fracMask;
        int i6 = shift;
        int i7;
        int i8;
        if ((i & i5) == 0) {
            return (i >> i6) * i2;
        } else if ((i2 & i5) == 0) {
            return i * (i2 >> i6);
        } else {

            if ((i < 0 && i2 > 0) || (i > 0 && i2 < 0)) {
                i7 = 1;
            } else {
                i7 = 0;
            }

            if (i < 0) {
                i = -i;
            }

            if (i2 < 0) {
                i2 = -i2;
            }

            // reduce precision until the partial products cannot overflow
            i8 = max(i, i2);
            // 1 << (31 - i6) keeps each partial product within 31 bits. Each step drops one
            // fraction bit from both operands, and the final shift restores 12-bit scaling.
            while (i8 >= 1 << (31 - i6)) {

                i = i >> 1;
                i2 >>= 1;
                i5 >>= 1;

                i6--;

                i8 = max(i, i2);
            }

            i8 = (((i >> i6) * (i2 >> i6)) << i6) + ((((i & i5) * (i2 & i5)) >> i6) + (((i & (~i5)) * (i2 & i5)) >> i6)) + (((i & i5) * (i2 & (~i5))) >> i6);
            int i9 = i8 << (shift - i6);

            if (i9 < 0) {
                throw new ArithmeticException("Overflow");
            }

            if (i7 != 0) {
                i9 = -i9;
            }

            return i9;
        }
    }

    public static final int divide(int i, int i2) {
        int negative;
        int i4 = shift;
        if (i2 == one) {
            return i;
        } else if ((i2 & fracMask) == 0) {
            return i / (i2 >> i4);
        } else {
            if ((i < 0 && i2 > 0) || (i > 0 && i2 < 0)) {
                negative = 1;
            } else {
                negative = 0;
            }
            if (i < 0) {
                i = -i;
            }
            if (i2 < 0) {
                i2 = -i2;
            }
            int max = max(i, i2);
            while (max >= 1 << (31 - i4)) {
                i >>= 1;
                i2 >>= 1;
                i4--;
                max = max(i, i2);
            }
            i = ((i << i4) / i2) << (shift - i4);
            if (negative != 0) {
                return -i;
            }
            return i;
        }
    }

    // Angle in fixed-point radians; folds into [-90, 90] degrees and evaluates a polynomial.
    public static final int sin(int i) {
        int i2;
        // Converts radians to degrees: divide(fromInt(180), pi) is 234682, i.e. 57.295 in this
        // format.
        i = multiply(i, divide(fromInt(180), pi));
        i2 = i % fromInt(360);
        // % keeps the dividend's sign, so negative angles are moved up into [0, 360).
        if (i2 < 0) {
            i = fromInt(360) + i2;
        } else {
            i = i2;
        }


        // Reflects into [-90, 90): 150 becomes 30 and 300 becomes -60.
        if (i >= fromInt(90) && i < fromInt(270)) {
            i = fromInt(180) - i;

        } else if (i >= fromInt(270) && i < fromInt(360)) {
            i = -(fromInt(360) - i);

        }


        // Dividing by a plain int keeps the scaling and gives the fraction of a right angle: 45
        // degrees (184320) becomes 2048, i.e. 0.5.
        i = i / 90;


        i2 = multiply(i, i);

        // Odd polynomial in that fraction. At exactly 1.0 the terms sum to 6434 - 2646 + 326 - 18
        // = 4096, so sin of 90 degrees is exactly 1.0. An extraShift of 0 leaves the coefficients
        // unchanged.
        return multiply(multiply(multiply(multiply(-18 >> extraShift, i2) + (326 >> extraShift), i2) - (2646 >> extraShift), i2) + (6434 >> extraShift), i);
    }

    public static final int cos(int i) {
        return sin((pi / 2) - i);
    }
}
