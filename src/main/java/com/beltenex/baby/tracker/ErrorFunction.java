package com.beltenex.baby.tracker;

/**
 * Numerical approximations of the error function and the standard normal CDF.
 */
public class ErrorFunction
{

    // polynomial approximation of the error function
    public static double erf(double z) {
        // erf is odd, so the approximation works on |z| and the sign is restored at the end. At z
        // = 0, t = 1 and the coefficients nearly cancel, giving about 0.
        double t = 1.0 / (1.0 + 0.5 * Math.abs(z));

        // use Horner's method
        double ans = 1 - t * Math.exp( -z*z   -   1.26551223 +
            t * ( 1.00002368 +
                t * ( 0.37409196 +
                    t * ( 0.09678418 +
                        t * (-0.18628806 +
                            t * ( 0.27886807 +
                                t * (-1.13520398 +
                                    t * ( 1.48851587 +
                                        t * (-0.82215223 +
                                            t * ( 0.17087277))))))))));
        if (z >= 0) return  ans;
        else        return -ans;
    }

    // shorter polynomial approximation of the error function
    public static double erf2(double z) {
        // At z = 0 the three coefficients sum to 1.0, so the result is exactly 0.
        double t = 1.0 / (1.0 + 0.47047 * Math.abs(z));
        double poly = t * (0.3480242 + t * (-0.0958798 + t * (0.7478556)));
        double ans = 1.0 - poly * Math.exp(-z*z);
        if (z >= 0) return  ans;
        else        return -ans;
    }


    // cumulative distribution function of the standard normal distribution
    public static double Phi(double z) { return 0.5 * (1.0 + erf(z / Math.sqrt(2.0))); }

    /**
     * Our main method for testing.
     */
    public static void main(String[] args) {
        Double.parseDouble(args[0]);

        System.out.println("MyMath library");
        System.out.println();
    }
}
