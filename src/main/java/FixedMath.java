// Fixed-point arithmetic on longs with 24 fractional bits.
public final class FixedMath {


    private static int shift = 24;

    private static int decimals = 8;
    private static long one = 1 << shift;
    private static long fracMask = one - 1;
    private static long scale = 100000000;
    private static long scaledConstant = 52707178;
    private static long[] sinCoefficients = {one, 45605201, 123967790, 336979391, 916004956};


    public static long roundToInt(long j) {
        return round(j, 0) / one;
    }

    public static long fromInt(long j) {
        return j << shift;
    }

    /**
     * Up to 8 fraction digits are kept and longer ones are cut. The added 1 in the last digit
     * lifts the value before the truncating division. Example "1.5": (50000001 << 24) / 10^8 =
     * 8388608, so the result is 25165824, exactly 1.5. Without a point, the fraction "-1" plus 1
     * contributes zero.
     */
    public static long parse(String str) {
        String str2;
        int i = 0;
        if (str.charAt(0) == '-') {
            i = 1;
        }
        int i2;
        if ((i2 = str.indexOf(46)) >= 0) {
            str2 = str.substring(i2 + 1, str.length());
            while (str2.length() < decimals) {
                str2 = new StringBuffer().append(str2).append("0").toString();
            }
            if (str2.length() > decimals) {
                str2 = str2.substring(0, decimals);
            }
        } else {
            i2 = str.length();
            str2 = "-1";
        }
        long j = 0;
        if (i != i2) {
            j = Long.parseLong(str.substring(i, i2));
        }
        long parseLong = Long.parseLong(str2) + 1;
        long j2 = (j << shift) + ((parseLong << shift) / scale);
        if (i == 1) {
            j2 = -j2;
        }
        return j2;
    }

    private static long max(long j, long j2) {
        return j >= j2 ? j : j2;
    }

    // Adds 5 / 10^(i+1) away from zero.
    private static long round(long j, int i) {
        long j2 = 10;
        for (int i2 = 0; i2 < i; i2++) {
            j2 *= 10;
        }
        long j3 = divide(fromInt(5), fromInt(j2));
        if (j < 0) {
            j3 = -j3;
        }
        return j + j3;
    }

    public static long multiply(long j, long j4) {
        int j2 = 0;
        int i = shift;
        long j3 = fracMask;
        // When one operand has no fraction, the product is plain integer scaling with no overflow
        // check.
        if ((j & j3) == 0) {
            return (j >> i) * j4;
        }
        if ((j4 & j3) == 0) {
            return j * (j4 >> i);
        }
        if ((j < 0 && j4 > 0) || (j > 0 && j4 < 0)) {
            j2 = 1;
        }
        if (j < 0) {
            j = -j;
        }
        if (j4 < 0) {
            j4 = -j4;
        }
        // reduce precision until the partial products cannot overflow
        while (max(j, j4) >= 1L << 63 - i) {
            j >>= 1;
            j4 >>= 1;
            j3 >>= 1;
            i--;
        }

        long product = ((j >> i) * (j4 >> i) << i)
                + ((j & j3) * (j4 & j3) >> i)
                + ((j & ~j3) * (j4 & j3) >> i)
                + ((j & j3) * (j4 & ~j3) >> i) << shift - i;
        // Only a product that has turned negative is reported as overflow.
        if (product < 0) {
            throw new ArithmeticException("Overflow");
        }
        return j2 != 0 ? -product : product;
    }

    public static long divide(long j, long j2) {
        boolean z = false;
        int i = shift;
        if (j2 == one) {
            return j;
        }
        // An integral divisor needs only plain division, which keeps the dividend's scaling. A
        // zero divisor throws ArithmeticException here.
        if ((j2 & fracMask) == 0) {
            return j / (j2 >> i);
        }
        if ((j < 0 && j2 > 0) || (j > 0 && j2 < 0)) {
            z = true;
        }
        if (j < 0) {
            j = -j;
        }
        if (j2 < 0) {
            j2 = -j2;
        }
        while (max(j, j2) >= 1L << (63 - i)) {
            j >>= 1;
            j2 >>= 1;
            i--;
        }

        long j3 = ((j << i) / j2) << (shift - i);
        return z ? -j3 : j3;
    }


}
