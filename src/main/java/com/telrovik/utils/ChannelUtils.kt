/*
 * Maps the device brand reported by Build.BRAND to one of a fixed set of app-market channel
 * identifiers, falling back to "appstore" for any brand no branch matches.
 */
package com.telrovik.utils

import android.os.Build

/**
 * 应用渠道识别工具类
 * 根据 Build.BRAND 识别应用市场渠道
 */
object ChannelUtils {
    
    /**
     * 获取当前渠道名称
     * @return 渠道标识符
     */
    fun getChannel(): String {
        // Lowercasing makes matching case-insensitive; a null brand becomes empty, which matches
        // no branch and so yields "appstore".
        val brand = Build.BRAND?.lowercase() ?: ""
        
        // The first matching branch wins; list branches need the exact brand, while contains also
        // accepts longer brand strings.
        return when {
            // 小米渠道
            brand in listOf("xiaomi", "redmi") -> "xiaomi"
            
            // 荣耀渠道
            brand.contains("honor") -> "honor"
            
            // vivo渠道
            brand.contains("vivo") -> "vivo"
            
            // OPPO渠道
            brand in listOf("oppo", "oneplus", "realme") -> "oppo"
            
            // 魅族渠道
            brand.contains("meizu") -> "meizu"
            
            // 三星渠道
            brand.contains("samsung") -> "samsung"
            
            // 华为渠道
            brand.contains("huawei") -> "huawei"
            
            // ZTE渠道
            brand in listOf("nubia", "zte") -> "zte"
            
            // 联想渠道
            brand.contains("lenovo") -> "lenovo"
            
            // 其他渠道
            else -> "appstore"
        }
    }
}
