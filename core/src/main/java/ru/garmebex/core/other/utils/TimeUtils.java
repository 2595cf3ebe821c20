/*
 * Checks schedules against a tick count or the current local time. isTimeInterval fires on ticks
 * that are multiples of a number. isTimeCron splits a pattern into four fields, parses each into a
 * list of allowed values, and requires the current value to be in every list, where an empty list
 * allows any value.
 */
package ru.garmebex.core.other.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class TimeUtils {

    

    /**
     * Non-numeric text parses to 0, and 0 never fires. With 5, ticks 0, 5 and 10 match.
     */
    public static boolean isTimeInterval(String value, long currentTact) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        long interval = NumberUtils.toLong(value);
        return interval != 0 && currentTact % interval == 0;
    }

    /**
     * The fields are day of week (from Date.getDay, 0 for Sunday), hour, minute and second, in the
     * default time zone. Fewer than four fields never match, and extra fields are ignored.
     */
    public static boolean isTimeCron(String value) {
         boolean result = false;
        if (StringUtils.isBlank(value)) {
            return result;
        }
        Date date = new Date();
        String[] arr = StringUtils.split(value);
        if (arr != null && arr.length >= 4) { 
            List<Integer> lstDay = parse(arr[0]);
            List<Integer> lstHour = parse(arr[1]);
            List<Integer> lstMinute = parse(arr[2]);
            List<Integer> lstSeconds = parse(arr[3]);
            if ( compare(lstDay, date.getDay())
                    && compare(lstHour, date.getHours())
                    && compare(lstMinute, date.getMinutes())
                    && compare(lstSeconds, date.getSeconds())) {
                result = true;
            }
        }
        return result;
    }
    
    private static List<Integer> parse(String str) {
        List<Integer> lstResult= new ArrayList<>();
        if (str == null || str.isEmpty() || str.equals("*")){
            return lstResult;
        }
        str = str.trim();
        String arrStr[] = {str};
        if (str.contains(";")){
            arrStr = str.split(";");
        }
        for (String mainStr: arrStr){
            // Items are separated by ;, as in 1;3. A range may carry a step: 0-30/10 gives 0, 10,
            // 20 and 30. A step below 1 adds nothing, and an unparsable step keeps 1.
            if (mainStr.contains("-")){
                int iStep= 1;
                String strTmp = mainStr;
                if (strTmp.contains("/")){
                    String arrStrTmp[] = strTmp.split("/");
                    try{
                        iStep = Integer.parseInt(arrStrTmp[1]);
                    } catch (NumberFormatException e){};     
                    strTmp = arrStrTmp[0];
                }
                String arrStrTmp[] = strTmp.split("-");
                try{
                    int tmpIStart = Integer.parseInt(arrStrTmp[0]);
                    int tmpIStop = Integer.parseInt(arrStrTmp[1]);
                    for (int i=tmpIStart; iStep > 0 && i<=tmpIStop; i=i+iStep){
                        lstResult.add(i);
                    }
                } catch (NumberFormatException e){
                }
            }else{
                try{
                    lstResult.add(Integer.parseInt(mainStr));
                } catch (NumberFormatException e){
                }                
            }
        }
        return lstResult;
    }
    
    private static boolean compare(List<Integer> lstVar, int iVar) {
        boolean result= false;
        if (lstVar.size()>0){
            for (int i: lstVar){
                if (iVar == i){
                    result=true;
                    break;
                }
            }
        }else{
            result=true;
        }
        return result;
    }
    
    
}
