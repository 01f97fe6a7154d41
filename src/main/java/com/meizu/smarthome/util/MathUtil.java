package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Pair;

import java.util.List;

@SuppressLint("LogNotTimber")
public class MathUtil {//数学工具
    private static final String TAG = "SM_MathUtil";//tag

    /**
     * 计算预测出的线性的动态值
     * 2点的值计算出x和y的线性关系
     * @param valueList 多个点的值，key是x，value是y，锁定2个点，ax+b=y
     * @param key x轴的值
     * @return y轴的值
     */
    public static int calcEstimatedValue(List<Pair<Integer,Integer>> valueList,int key){
        if(valueList==null || valueList.size()<=0){//如果数据列表为空，或者没有数据
            return 0;
        }
        Pair<Integer, Integer> point2 = valueList.get(valueList.size() - 1);//这个点作为最新点，作为点2
        if(valueList.size()<2){//如果数据量小于2个
            return point2.second;//则y轴的值，就作为输出值
        }
        int x2 = point2.first;//x轴的值
        int y2 = point2.second;//y轴的值
        Pair<Integer,Integer> point1;//保存上一个点
        // Longer histories reach further back: 2 points for fewer than 15, 3 for fewer than 20,
        // otherwise 4. This spreads the slope over more samples.
        if(valueList.size() < 15){//数据量小于15个
            point1 = valueList.get(valueList.size()-2);//锁定这个点为上一个点1
        }else if(valueList.size() < 20){//数据量在15~20之间
            point1 = valueList.get(valueList.size()-3);//锁定这个点为上一个点1
        }else{//数据量在20个以上
            point1 = valueList.get(valueList.size()-4);//锁定这个点为上一个点1
        }
        int x1 = point1.first;//点1的x轴的值
        int y1= point1.second;//点1的y轴的值
        // Equal x values for the two points make k infinite or NaN. The int cast then gives
        // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        float k = ((float) (y2 - y1)) / ((float) (x2 - x1));//， ax+b=y，这里的a就是k，即计算出k
        // Example: points (0,10) and (10,30) give k=2, so key 15 gives 2*5+10=20.
        float value =  k * (key - x1) + y1;//计算结果，使用的是直线函数
        // Math.round rounds to nearest for negative values too, so -2.3 becomes -2.
        return Math.round(value);//四舍五入，将float转为int
    }

    /**
     * 安全的将字符串转为boolean值
     * @param value 要转的值
     * @param defaultValue 默认值
     * @return 要返回的boolean值
     */
    public static boolean parseBooleanSafe(String value,boolean defaultValue){
        try{
            // Boolean.parseBoolean does not throw. Null or anything other than "true" or "false",
            // ignoring case, yields defaultValue.
            if(value!=null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))){
                return Boolean.parseBoolean(value);
            }
        }catch (Exception e){
            Log.e(TAG,""+e);//打印异常
        }
        return defaultValue;//返回默认值
    }

    /**
     * 安全的将字符串转为int值
     * @param value 要转的值
     * @param defaultValue 默认值
     * @return 要返回的int值
     */
    public static int parseIntSafe(String value,int defaultValue){
        try{
            // Null, empty, non-numeric or out-of-range text throws NumberFormatException and
            // yields defaultValue.
            return Integer.parseInt(value);
        }catch (Exception e){
            Log.e(TAG,""+e);
        }
        return defaultValue;
    }

    /**
     * 安全的将字符串转为long值
     * @param value 要转的值
     * @param defaultValue 默认值
     * @return 要返回的long值
     */
    public static long parseLongSafe(String value,long defaultValue){
        try{
            // Input outside the long range falls back to defaultValue.
            return Long.parseLong(value);
        }catch (Exception e){
            Log.e(TAG,""+e);
        }
        return defaultValue;
    }
}
