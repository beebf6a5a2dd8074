package com.elmelin.prigo;

public final class MathUtil 
{

	//integer power by repeated squaring; the exponent is treated as unsigned
    public static int power(int b, int power) 
    {
        int result = 1;
        // The mask reads a negative exponent as unsigned: -1 becomes 4294967295.
        long p = (0xffffffffL & power);
        long s = b;//square = base at iteration 0 in this loop
        while (p != 0) 
        {
        	// Products wrap as int. For example, power(3,5) uses bits 101, giving 3*81 = 243.
        	if ((p & 1) !=0) result = (int)(result * s);//multiply result by current power of square if bit=1
        	s *= s;//square to next exponent power,2^n
        	p >>>= 1;//move to next exponent bit
        }
        return result;
    }
}
