// Stand-in of the host platform: runs another operation, with no plug-in of this module.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.threads.ThreadPools;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * Returns the {@link kd.bos.entity.operate.OperationResult}. Work the caller gave the thread pools
     * ends first, so it reads the bills as they were before this operation (a plug-in hands its
     * messages to a pool and then runs terminate_flow, which ends the processes those messages name).
     */
    public static Object executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                        OperateOption option) {
        ThreadPools.awaitAll();
        return OperationEngine.execute(operationKey, entityNumber, null, pkIds, option);
    }
}
