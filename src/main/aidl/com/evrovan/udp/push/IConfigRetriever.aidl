package com.evrovan.udp.push;

// 其他接入PushSDK的app通过PushService.onBind读取本app的配置
interface IConfigRetriever {
    String getPackageName();
    int getConfigInt1(String preferenceName, String key, int defaultValue);
    long getConfigLong1(String preferenceName, String key, long defaultValue);
    float getConfigFloat1(String preferenceName, String key, float defaultValue);
    boolean getConfigBoolean1(String preferenceName, String key, boolean defaultValue);
    String getConfigString1(String preferenceName, String key);
    int getConfigInt2(String parentPreferenceName, String preferenceName, String key, int defaultValue);
    long getConfigLong2(String parentPreferenceName, String preferenceName, String key, long defaultValue);
    float getConfigFloat2(String parentPreferenceName, String preferenceName, String key, float defaultValue);
    boolean getConfigBoolean2(String parentPreferenceName, String preferenceName, String key, boolean defaultValue);
    String getConfigString2(String parentPreferenceName, String preferenceName, String key);
}
