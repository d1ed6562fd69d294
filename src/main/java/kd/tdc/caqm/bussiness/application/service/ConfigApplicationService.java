/*
 * Builds application-cache keys for configuration rows and writes values into the application
 * cache.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.servicehelper.cache.AppCache;

/**
 * 模块配置服务：配置行 caqm_config（key、value），值缓存在应用缓存中
 */
public class ConfigApplicationService {
    /** 模块配置 */
    public static final String ENTITY_CONFIG = "caqm_config";

    /**
     * 配置行的 key 对应的缓存键：以配置实体编码为前缀
     */
    public String getRealKey(String storedKey) {
        // The prefix keeps config keys apart from other cache entries; for example, key "a"
        // becomes "caqm_config.a".
        return ENTITY_CONFIG + "." + storedKey;
    }

    /**
     * 刷新应用缓存
     */
    public void putInAppCache(String realKey, String value) {
        AppCache.put(realKey, value);
    }
}
