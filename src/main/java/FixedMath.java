// Fixed-point arithmetic on longs with 24 fractional bits.
public final class FixedMath {


    /**
     * Number of fraction bits: one is 1 << 24 = 16777216, and fromInt(3) is 50331648.
     */
    private static int shift = 24;

    private static int decimals = 8;
    private static long one = 1 << shift;
    private static long fracMask = one - 1;
    /**
     * 10^8, matching the eight fraction digits that parse pads or cuts to.
     */
    private static long scale = 100000000;
    private static long scaledConstant = 52707178;
    private static long[] sinCoefficients = {one, 45605201, 123967790, 336979391, 916004956};


    /**
     * round adds 0.5 away from zero, then division by one truncates toward zero, so 2.5 gives 3
     * and -2.5 gives -3.
     */
    public static long roundToInt(long value) {
        return round(value, 0) / one;
    }

    public static long fromInt(long value) {
        return value << shift;
    }

    /**
     * The sign is parsed separately so that "-0.5" stays negative; an empty string throws from
     * charAt(0).
     */
    public static long parse(String text) {
        String fraction;
        int start = 0;
        if (text.charAt(0) == '-') {
            start = 1;
        }
        int point;
        if ((point = text.indexOf('.')) >= 0) {
            fraction = text.substring(point + 1, text.length());
            while (fraction.length() < decimals) {
                fraction = fraction + "0";
            }
            if (fraction.length() > decimals) {
                fraction = fraction.substring(0, decimals);
            }
        } else {
            point = text.length();
            // With no point, "-1" plus one gives a zero fraction.
            fraction = "-1";
        }
        long whole = 0;
        if (start != point) {
            whole = Long.parseLong(text.substring(start, point));
        }
        // Example "1.5": fraction "50000000" plus one is 50000001, and (50000001 << 24) / 10^8 is
        // 8388608, so the result is 16777216 + 8388608, exactly 1.5.
        long fractionDigits = Long.parseLong(fraction) + 1;
        long result = (whole << shift) + ((fractionDigits << shift) / scale);
        if (start == 1) {
            result = -result;
        }
        return result;
    }

    private static long max(long a, long b) {
        return a >= b ? a : b;
    }

    // Adds 5 / 10^(digits+1) away from zero.
    private static long round(long value, int digits) {
        long pow10 = 10;
        for (int i = 0; i < digits; i++) {
            pow10 *= 10;
        }
        // The divisor fromInt(10^(digits+1)) has no fraction bits, so divide does plain integer
        // division: (5 << 24) / 10 = 8388608, one half.
        long half = divide(fromInt(5), fromInt(pow10));
        if (value < 0) {
            half = -half;
        }
        return value + half;
    }

    public static long multiply(long a, long b) {
        boolean negative = false;
        int bits = shift;
        long mask = fracMask;
        // An integral operand only needs its integer part multiplied in, which keeps full
        // precision.
        if ((a & mask) == 0) {
            return (a >> bits) * b;
        }
        if ((b & mask) == 0) {
            return a * (b >> bits);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            negative = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // reduce precision until the partial products cannot overflow
        while (max(a, b) >= 1L << 63 - bits) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            bits--;
        }

        // Splits each magnitude into integer and fraction parts, so a*b is the integer product
        // plus three cross terms each rescaled by bits; because + binds tighter than <<, the whole
        // sum is shifted by shift - bits to restore 24 fraction bits.
        long product = ((a >> bits) * (b >> bits) << bits)
                + ((a & mask) * (b & mask) >> bits)
                + ((a & ~mask) * (b & mask) >> bits)
                + ((a & mask) * (b & ~mask) >> bits) << shift - bits;
        // A product past the long range wraps negative and is reported as overflow.
        if (product < 0) {
            throw new ArithmeticException("Overflow");
        }
        return negative ? -product : product;
    }

    public static long divide(long dividend, long divisor) {
        boolean negative = false;
        int bits = shift;
        if (divisor == one) {
            return dividend;
        }
        // An integral divisor divides by its integer part directly, truncating toward zero.
        if ((divisor & fracMask) == 0) {
            return dividend / (divisor >> bits);
        }
        if ((dividend < 0 && divisor > 0) || (dividend > 0 && divisor < 0)) {
            negative = true;
        }
        if (dividend < 0) {
            dividend = -dividend;
        }
        if (divisor < 0) {
            divisor = -divisor;
        }
        while (max(dividend, divisor) >= 1L << (63 - bits)) {
            dividend >>= 1;
            divisor >>= 1;
            bits--;
        }

        // The loop above keeps dividend << bits inside a long; example 1.0 / 1.5 is 2^48 /
        // 25165824 = 11184810, about 0.6667.
        long quotient = ((dividend << bits) / divisor) << (shift - bits);
        return negative ? -quotient : quotient;
    }


}
