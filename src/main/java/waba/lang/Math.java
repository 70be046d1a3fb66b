package waba.lang;

import waba.sys.Convert;

/**
 * Math is used to provide some math services that are not part of
 * the regular math functions (sqrt, sin, cos, etc.)
 */
public final class Math
{
    /**
     * Truncates a double to two decimal places
     */
    public static double round(double value)
    {
        // m is 100. The int cast truncates toward zero, so 3.14159 gives 314 / 100 = 3.14 and
        // -1.239 gives -123 / 100 = -1.23.
        double m = (int)java.lang.Math.pow(10, 2);
        return ((int)(value * m)) / m;
    }
    
    /**
     * Calculates a modulo 10 for the given string
     *
     * @return The modulo check value (0..9)
     */
    public static int modulo10(String text)
    {
        // Weights alternate 2, 1, 2, ... from the rightmost digit, and a product above 9 is
        // replaced by its digit sum. For "79": 9*2 = 18 becomes 9, plus 7*1 gives 16, so the check
        // digit is 10 - 6 = 4.
        int i = text.length()-1;
        int peso = 2, soma=0, r=0;
        
        for (;i >= 0;i--)
        {
            r = Convert.toInt(text.substring(i,i+1)) * peso;
            if (r > 9)
                r = (r % 10) + 1;
            soma += r;
            peso = 3 - peso;
        }
        // A sum that is already a multiple of 10 yields 0, and so does an empty text, since its
        // sum is 0.
        r = 10 - (soma % 10);        
        return ((r==10)? 0 : r);
    }
    
    /**
     * Given two geocoordinates (lat/lon), calculates the distance between then, using
     * the radius of the earth as the sphere's radius.
     *
     * @param l_latInicial Latitude of first point.
     * @param l_lonInicial Longitude of first point.
     * @param l_latFinal Latitude of second point.
     * @param l_lonFinal Longitude of second point.
     * @param earthRadius The radius of the earth, in the same unit you want the result be.
     * @return The distance between the two geocoordinates.
     */
    public static native double geoDistance(double l_latInicial, double l_lonInicial, double l_latFinal, double l_lonFinal, double earthRadius);

}
