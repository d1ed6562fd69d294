package kd.tdc.caqm.bussiness.utils;

import java.util.Arrays;

/**
 * 通用工具
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * 把 id 文本转为 Long
     *
     * @param s id 文本（去掉首尾空白后转换）
     * @return 与 s 同序的 id
     */
    public static Long[] StringToLong(String[] s) {
        return Arrays.stream(s).map(String::trim).map(Long::valueOf).toArray(Long[]::new);
    }
}
