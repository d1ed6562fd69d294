/*
 * Runs after the save transaction and pushes each saved configuration row's value into the
 * application cache. The value is stored under the key getRealKey derives from the row's key, so
 * cache readers see the new values once the save has finished.
 */
package kd.tdc.caqm.opplugin.web.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ConfigApplicationService;

/**
 * 配置保存后，将配置值写入缓存
 *
 */
public class CaqmConfigSaveOp extends HRDataBaseOp {

    private final ConfigApplicationService CONFIG_SERVICE = (ConfigApplicationService) ServiceFactory.getService(ConfigApplicationService.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String key = dataEntity.getString("key");
            // The cache entry goes under the derived key, not the row's own key.
            String realKey = CONFIG_SERVICE.getRealKey(key);
            // 刷新缓存
            CONFIG_SERVICE.putInAppCache(realKey, dataEntity.getString("value"));
        }
    }

}
