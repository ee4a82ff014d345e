/*
 * Rounds a decimal string to as many decimals as a step string has, moves an odd last digit up by
 * one to make it even, and formats the result with three decimals.
 */
package com.mt.retail.platform.weigh;

import com.mt.retail.mtutil.MtLog;

import java.util.Locale;

public class MtRound {
    private static String TAG = "MtRound";

    /**
     * Indexed by the step's decimal count; a step with more than 8 decimals would index past the
     * end.
     */
    static long pow10[] = {1,10,100,1000,10000,100000,1000000,10000000,100000000};

    /**
     * E.g. "1.234" with step "0.01": 2 decimals, 123, odd so 124, returns "1.240".
     */
    public String GetRoundValue(String strValue,String strValueStep) {
        String strResult;

        int iStep = CalcExponent(strValueStep); //after decimal number of point
        int iValue = Double2int(Double.parseDouble(strValue), iStep);
        strResult = DoRound(iValue, iStep);

        MtLog.d("[Round] SetPresetTare: " + strValue + " => " + strResult);
        return strResult;
    }

    /**
     * 计算小数点后连续数字的位数
     * @param StepStr 步长字符串
     * @return 小数位数，无小数点时为0
     */
    private int CalcExponent(String StepStr) {

        int iRet = 0;
        int i = StepStr.indexOf(".");
        if(i < 0) {
            return 0;
        }

        for(int index = StepStr.indexOf(".") + 1;index < StepStr.length();index++) {
            if(Character.isDigit(StepStr.charAt(index))) {
                iRet++;
            } else {
                return iRet;
            }
        }

        return iRet;
    }
    
    private int Double2int(double value, int iStep) {
        // Scales and rounds half away from zero: 1.235 at 2 decimals gives 124, -1.235 gives -124.
        return (value>=0)?(int) (value*pow10[iStep] + 0.5):-(int) (-value*pow10[iStep] + 0.5);
    }
    
    String DoRound(int iValue, int iStep)
    {
        double ldata;

        //奇数加1
        if(iValue%2 != 0) {
            ldata = iValue + 1;
        }
        else{
            ldata = iValue;
        }

        for(long i = 0;i < iStep;i++){
            ldata = ldata/10;
        }

        // The result always has three decimals, whatever the step's decimal count, and a dot
        // whatever the device's language.
        return String.format(Locale.US, "%.3f", ldata) ;
    }

}
