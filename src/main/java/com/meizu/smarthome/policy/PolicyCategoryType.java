package com.meizu.smarthome.policy;

/**
 * 政策文本分类
 * pp —— 隐私政策
 * up——用户协议
 * tisl——第三方信息共享清单
 * picl——个人信息收集清单
 * pcpi——未成年人保护用户协议
 */
public class PolicyCategoryType {
    /** 隐私政策 */
    public static final String pp = "pp";
    /** 用户协议 */
    public static final String up = "up";
    /** 第三方信息共享清单 */
    public static final String tisl = "tisl";
    /** 个人信息收集清单 */
    public static final String picl = "picl";
    /** 未成年人保护用户协议 */
    public static final String pcpi = "pcpi";
}
